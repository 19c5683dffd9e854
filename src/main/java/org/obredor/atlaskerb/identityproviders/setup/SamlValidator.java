/*
 * Checks a JSON draft for a SAML identity provider entered field by field and, when all checks
 * pass, turns it into an IdpConfigurationBuilder.Saml. validateAndCreateSamlConfig reads six draft
 * fields, and Validation.combine gathers every failing check at once. Only a fully valid
 * combination reaches samlCreateWithExplicitData, whose builder call runs inside Try, so a build
 * error stays separate from field errors. The result sits in a one-element list of strategies: the
 * valid one is returned, otherwise the merged errors are.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Traversable;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.net.URI;
import java.util.Base64;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@SuppressWarnings({"WeakerAccess"})
@Component
public class SamlValidator extends IdpValidator {

    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(getClass());


    @Inject
    public SamlValidator(final Bucket bucket) {
        this.hostApp = bucket.getHostApp();
    }

    public Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Saml>> validateAndCreateSamlConfig(final JSONObject samlDraft) {
        // A null draft is read as an empty object, so each field below comes out null instead of
        // failing on a null reference.
        final JSONObject safeDraft = Option.of(samlDraft).getOrElse(JSONObject::new);

        final String kind = safeDraft.optString("kind", null);
        final String name = safeDraft.optString("display_name", null);
        final String location = safeDraft.optString("location", null);
        final JSONArray signingCerts = safeDraft.optJSONArray("certificates");
        final String id = safeDraft.optString("idp_id", null);
        final String metadataUrl = safeDraft.optString("metadata_url", null);

        // The order of the six checks must match samlCreateWithExplicitData's parameters, because
        // ap passes the valid values positionally.
        final List<Validation<Seq<IdpValidationError>, Try<IdpConfigurationBuilder.Saml>>> validatedBuildStrategies = List.of(
                Validation.combine(
                        validateIdpId(id),
                        validateKind(kind),
                        validateName(name),
                        validateLocation(location),
                        validateSigningCerts(signingCerts),
                        validateMetadataUrl(metadataUrl)
                ).ap(this::samlCreateWithExplicitData)
        );

        return validatedBuildStrategies // Get the first working strategy
                .filter(Validation::isValid)
                .getOrElse(Validation.invalid(validatedBuildStrategies
                        .filter(Validation::isInvalid)
                        .map(Validation::getError)
                        .fold(List.empty(), Seq::appendAll)
                        .append(IdpValidationError.MISSING_VALUES)
                        .distinct()
                ));
    }

    private Validation<IdpValidationError, String> validateMetadataUrl(final String metadataUrl) {
        return Option.of(metadataUrl)
                .filter(StringUtils::isNotBlank) // Handled separately
                .transform(maybeMetadataUrl -> {
                    if (maybeMetadataUrl.isEmpty()) {
                        return Validation.valid("");
                    }
                    return Try.of(() -> new URI(maybeMetadataUrl.get())).isSuccess() ?
                            Validation.valid(maybeMetadataUrl.get()) :
                            Validation.invalid(IdpValidationError.SAML_METADATA_URL);
                });
    }

    private Validation<IdpValidationError, String> validateLocation(final String location) {
        // Unlike the metadata URL, the location is required: null or blank fails, and so does any
        // text that java.net.URI rejects. The value is kept untrimmed.
        return Option.of(location)
                .filter(StringUtils::isNotBlank)
                .filter(loc -> Try.of(() -> new URI(location)).isSuccess())
                .transform(maybeLocation -> maybeLocation.isDefined() ?
                        Validation.valid(maybeLocation.get()) :
                        Validation.invalid(IdpValidationError.SAML_LOCATION));
    }

    // An empty or missing certificate array is rejected. An invalid Base64 certificate string
    // also gives SAML_CERTIFICATES.
    private Validation<IdpValidationError, java.util.List<byte[]>> validateSigningCerts(final JSONArray signingCerts) {
        // Each entry is turned into a string and decoded with the basic Base64 decoder, which
        // rejects line breaks and header lines, so PEM-style text fails. One bad entry fails the
        // whole list because the Try wraps every decode.
        return Option.of(signingCerts)
                .map(List::ofAll)
                .filter(Traversable::nonEmpty)
                .flatMap(certList -> Try.of(() -> certList.map(Object::toString).map(cert -> Base64.getDecoder().decode(cert))).toOption())
                .map(Value::toJavaList)
                .transform(maybeSigningCerts -> maybeSigningCerts.isDefined() ?
                        Validation.valid(maybeSigningCerts.get()) :
                        Validation.invalid(IdpValidationError.SAML_CERTIFICATES));
    }

    private Validation<IdpValidationError, String> validateTlsFingerprint(final String tlsFingerprint) {
        return Option.of(tlsFingerprint)
                .filter(StringUtils::isNotBlank)
                .transform(maybeTlsFingerprint -> maybeTlsFingerprint.isDefined() ?
                        Validation.valid(maybeTlsFingerprint.get()) :
                        Validation.invalid(IdpValidationError.SAML_TLS_FINGERPRINT));
    }

    private Try<IdpConfigurationBuilder.Saml> samlCreateWithExplicitData(final String id,
                                                                         final IdpConfiguration.Kind kind,
                                                                         final String name,
                                                                         final String location,
                                                                         final java.util.List<byte[]> signingCerts,
                                                                         final String metadataUrl
    ) {
        // metadataUrl is "" here when the draft had none. Builder exceptions become a Failure
        // inside a valid Validation.
        return Try.of(() -> IdpConfigurationBuilder.Saml.saml(id, kind)
                .setName(name)
                .setIdpUrl(location)
                .setSigningCerts(signingCerts)
                .setMetadataURL(metadataUrl)
                .setJitDirectoryIfPresent(hostApp.getDefaultJitDirectory())
        );
    }

}
