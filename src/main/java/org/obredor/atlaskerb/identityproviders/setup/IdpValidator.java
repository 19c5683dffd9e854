/*
 * Holds the field checks shared by the OIDC and SAML validators. Each check turns one raw request
 * value into a Vavr Validation, holding either the accepted value or a single IdpValidationError,
 * so callers can combine several checks.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

abstract class IdpValidator {

    /**
     * A null id and an id rejected by IdpConfManager.isValidIdpId both give IDP_ID. An accepted id
     * comes back unchanged.
     */
    Validation<IdpValidationError, String> validateIdpId(String id) {
        return Option.of(id)
                .filter(IdpConfManager::isValidIdpId)
                .transform(maybeId -> {
                    if (maybeId.isDefined())
                        return Validation.valid(maybeId.get());
                    else return Validation.invalid(IdpValidationError.IDP_ID);
                });
    }

    /**
     * The match is exact and case-sensitive, so "okta" is rejected where "OKTA" is accepted. A
     * null kind makes valueOf throw, which the Try catches and turns into KIND.
     */
    Validation<IdpValidationError, IdpConfiguration.Kind> validateKind(String kind) {
        return Try
                .of(() -> IdpConfiguration.Kind.valueOf(kind))
                .transform(tryKind -> {
                    if(tryKind.isSuccess()) return Validation.valid(tryKind.get());
                    else return Validation.invalid(IdpValidationError.KIND);
                });
    }

    /**
     * Only emptiness after trimming is checked. The trimmed value is returned, so "  Acme  "
     * becomes "Acme", while null or "   " gives DISPLAY_NAME.
     */
    Validation<IdpValidationError, String> validateName(String name) {
        return Option.of(name)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .transform(maybeName -> {
                    if (maybeName.isDefined()) {
                        return Validation.valid(maybeName.get());
                    } else {
                        return Validation.invalid(IdpValidationError.DISPLAY_NAME);
                    }
                });

    }
}
