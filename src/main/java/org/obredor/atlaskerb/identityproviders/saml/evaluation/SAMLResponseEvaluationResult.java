/*
 * Extends the shared federated result with the outcome of SAML response validation. The code it
 * reports checks validation first, then whether the configured username attribute was found, and
 * otherwise defers to the base class. This order makes a validation failure win even when the
 * username attribute is also missing.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import java.util.List;

import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.samllib.validation.SamlResponseValidationResult;

public class SAMLResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {
    private final SamlResponseValidationResult samlResult;

    public SAMLResponseEvaluationResult(SamlIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos,
            SamlResponseValidationResult samlResult, IdpConfiguration.UsernameAttribute usernameAttribute,
            String customUsernameAttributeName, IdpConfiguration.UserLookupAttribute userLookupAttribute,
            IdpConfiguration.UserLookupTransform userLookupTransform)
    {
        super(idpConfiguration, attributeInfos, usernameAttribute, customUsernameAttributeName);
        this.samlResult = samlResult;
    }

    @Override
    public ResponseEvaluationCode getCode() {
        // Any entry in the validation result list marks the response as failed, whatever else it
        // contains.
        if (!samlResult.getResults().isEmpty()) {
            return ResponseEvaluationCode.FAILED_SAML_VALIDATION;
        }

        if (!isConfiguredUsernameAttributeFound()) {
            return ResponseEvaluationCode.MISSING_USERNAME_ATTRIBUTE;
        }

        return super.getCode();
    }
}
