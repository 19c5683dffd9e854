/*
 * Builds the JSON reply and HTTP status for identity provider setup actions: parsed SAML metadata,
 * persisted SAML or OIDC configurations, validation failures and failed metadata imports. Each
 * static factory packs a success flag, a message and a data map into one immutable result. Callers
 * read the status with getHttpCode and the body with toJsonObjectString. Null values and an empty
 * data map are held as empty Options, so the serialized body leaves those keys out.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.API;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.OidcConfigurationWithBucket;
import org.obredor.atlaskerb.identityproviders.SamlConfigurationWithBucket;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.FingerprintSSLSocketFactory;

public class IdpActionResult {
    private final Option<Boolean> success;
    private final Option<String> message;
    /**
     * Empty both when no map was given and when the map has no entries, so such results carry no
     * data key.
     */
    private final Option<? extends Map<String, ?>> data;
    /**
     * Not part of the JSON body. The factories use 200 for success and for the two handled
     * metadata import failures, 400 for validation errors and 500 for other throwables.
     */
    private final int httpCode;


    /**
     * Package-private: outside this package, results come only from the static factories. A null
     * success or message becomes an empty Option.
     */
    IdpActionResult(Boolean success, String message, Map<String, ?> data, int httpCode) {
        this.success = Option.of(success);
        this.message = Option.of(message);
        this.data = Option.of(data).filter(dataMap -> !dataMap.isEmpty());
        this.httpCode = httpCode;
    }

    /**
     * Turns each signing certificate's raw bytes into a JSON object, and a null certificate
     * collection gives an empty array. If parsing a certificate or reading any of its fields
     * throws, that certificate becomes an empty JSON object rather than failing the whole result.
     * The array therefore keeps one entry per certificate, in order.
     */
    public static IdpActionResult fromSamlMetadataParserWrapper(SamlMetadataParserWrapper metadata) {
        JSONArray saml_certificates = new JSONArray(
                Option.of(metadata.getSigningCerts()).map(List::ofAll).getOrElse(List::empty)
                        .map(cert -> Try.of(() -> CertTool.parse(cert))
                                .mapTry(x509 -> HashMap.of(
                                        "base_64_cert", new String(Base64.getEncoder().encode(cert), StandardCharsets.UTF_8),
                                        "sha1_fingerprint", CertTool.fingerPrint(cert),
                                        "sha256_fingerprint", CertTool.sha256FingerPrint(cert),
                                        "sig_alg_name", x509.getSigAlgName(),
                                        "not_after", x509.getNotAfter(),
                                        "not_before", x509.getNotBefore(),
                                        "subject_name", x509.getSubjectDN().getName()
                                ))
                                .getOrElse(HashMap::empty)

                        )
                        .map(HashMap::toJavaMap)
                        .map(JSONObject::new)
                        .toJavaList()
        );

        return new IdpActionResult(
                true,
                "Metadata successfully parsed",
                HashMap.of(
                        "certificates", saml_certificates,
                        "location", metadata.getIdpLocation(),
                        "single_logout_service_url", metadata.getSingleLogoutServiceUrl(),
                        "use_post_binding", metadata.isUsePostBinding()
                ),
                200
        );

    }

    /**
     * A failed Try becomes a 500 result through fromThrowable. A successful one reports the saved
     * configuration's identifiers and the service provider's test and login URLs. The id key is
     * given twice with the same value, and the map keeps one entry for it.
     */
    public static IdpActionResult fromSamlIdpConfigWithBucketTry(Try<SamlConfigurationWithBucket> idpConfigurationWithBucketTry) {
        return idpConfigurationWithBucketTry.fold(
                IdpActionResult::fromThrowable,
                samlConfigurationWithBucket -> {
                    return new IdpActionResult(
                            true,
                            samlConfigurationWithBucket.getSamlIdpConfiguration().getName() + " successfully persisted.",
                            HashMap.ofEntries(
                                    API.Tuple("id", samlConfigurationWithBucket.getSamlIdpConfiguration().getId()),
                                    API.Tuple("name", samlConfigurationWithBucket.getSamlIdpConfiguration().getName()),
                                    API.Tuple("kind", samlConfigurationWithBucket.getSamlIdpConfiguration().getKind().toString()),
                                    API.Tuple("protocol", samlConfigurationWithBucket.getSamlIdpConfiguration().getProtocol().toString()),
                                    API.Tuple("id", samlConfigurationWithBucket.getSamlIdpConfiguration().getId()),
                                    API.Tuple("non_admin_test_url", samlConfigurationWithBucket.getServiceProviderNonAdminTestURL()),
                                    API.Tuple("service_provider_login_url",samlConfigurationWithBucket.getServiceProviderLoginURL())
                            ),
                            200
                    );
                }
        );
    }

    /**
     * Same shape as the SAML variant but without a login URL; the repeated id key again yields one
     * entry.
     */
    public static IdpActionResult fromOidcIdpConfigWithBucketTry(Try<OidcConfigurationWithBucket> oidcConfigurationWithBucketTry) {
        return oidcConfigurationWithBucketTry.fold(
                IdpActionResult::fromThrowable,
                oidcConfigurationWithBucket -> {
                    return new IdpActionResult(
                            true,
                            oidcConfigurationWithBucket.getOidcIdpConfiguration().getName() + " successfully persisted.",
                            HashMap.ofEntries(
                                    API.Tuple("id", oidcConfigurationWithBucket.getOidcIdpConfiguration().getId()),
                                    API.Tuple("name", oidcConfigurationWithBucket.getOidcIdpConfiguration().getName()),
                                    API.Tuple("kind", oidcConfigurationWithBucket.getOidcIdpConfiguration().getKind().toString()),
                                    API.Tuple("protocol", oidcConfigurationWithBucket.getOidcIdpConfiguration().getProtocol().toString()),
                                    API.Tuple("non_admin_test_url", oidcConfigurationWithBucket.getServiceProviderNonAdminTestURL()),
                                    API.Tuple("id", oidcConfigurationWithBucket.getOidcIdpConfiguration().getId())
                            ),
                            200
                    );
                }
        );
    }

    /**
     * The data is null, so the body holds only success and the message. With a null message the
     * body is just {"success":false}.
     */
    public static IdpActionResult fromThrowable(Throwable throwable) {
        return new IdpActionResult(
                false,
                throwable.getMessage(),
                null,
                500
        );
    }

    /**
     * Each validation error contributes one key-value pair from asShortNameTuple, and errors
     * giving the same key keep only one entry. An empty sequence gives an empty map, which the
     * constructor drops, so the body has no data key.
     */
    public static IdpActionResult fromValidationErrors(Seq<IdpValidationError> idpValidationErrorSeq) {
        return new IdpActionResult(
                false,
                "Action failed one or more validations.",
                HashMap.ofEntries(idpValidationErrorSeq.map(IdpValidationError::asShortNameTuple)),
                400
        );
    }

    /**
     * Checks the cause before the exception itself, so a fingerprint mismatch wrapped in an
     * SSLException is reported as a mismatch, with the server's certificates, and not as a plain
     * SSL failure. Both handled cases return status 200 with success false; anything else becomes
     * a 500 through fromThrowable.
     */
    public static IdpActionResult fromThrowableMetadataImport(Throwable throwable, String url) {
        if (throwable.getCause() instanceof FingerprintSSLSocketFactory.FingerPrintException) {
            FingerprintSSLSocketFactory.FingerPrintException fingerPrintException = (FingerprintSSLSocketFactory.FingerPrintException) throwable.getCause();
            X509Certificate[] certs = fingerPrintException.getX509Certificates();

            // Copied into an ArrayList because the list from Arrays.asList does not support
            // removeIf.
            java.util.List<X509Certificate> certList = new ArrayList<>(Arrays.asList(certs));
            // In a chain, leave out certificates whose issuer equals their subject
            if (certList.size() > 1) {
                // Issuer and subject are compared by the hash codes of their distinguished names.
                // Example: a chain of leaf, intermediate and self-signed root keeps two entries,
                // while a lone self-signed certificate is kept because of the size check.
                certList.removeIf(cert -> cert.getIssuerDN().hashCode() == cert.getSubjectDN().hashCode());
            }

            // Same JSON shape as in fromSamlMetadataParserWrapper, but starting from parsed
            // certificates and encoding them first. A certificate whose encoding or fingerprinting
            // throws becomes an empty object.
            JSONArray saml_certificates = new JSONArray(
                    Option.of(certList).map(List::ofAll).getOrElse(List::empty)
                            .map(x509 -> Try.of(x509::getEncoded)
                                    .mapTry(cert -> HashMap.of(
                                            "base_64_cert", new String(Base64.getEncoder().encode(cert), StandardCharsets.UTF_8),
                                            "sha1_fingerprint", CertTool.fingerPrint(cert),
                                            "sha256_fingerprint", CertTool.sha256FingerPrint(cert),
                                            "sig_alg_name", x509.getSigAlgName(),
                                            "not_after", x509.getNotAfter(),
                                            "not_before", x509.getNotBefore(),
                                            "subject_name", x509.getSubjectDN().getName()
                                    ))
                                    .getOrElse(HashMap::empty)
                            )
                            .map(HashMap::toJavaMap)
                            .map(JSONObject::new)
                            .toJavaList()
            );


            return new IdpActionResult(
                    false,
                    "The provided fingerprint did not match the fingerprint in the certificate.",
                    HashMap.ofEntries(
                            API.Tuple("error_message", fingerPrintException.getMessage()),
                            API.Tuple("internal_error_code", "fingerprint_does_not_match"),
                            API.Tuple("metadata_url", url),
                            API.Tuple("certificates", saml_certificates)),
                    200);

        } else if (throwable instanceof SSLException) {
            // Reached only when the cause is not a fingerprint exception and the exception itself
            // is an SSLException. No certificates are attached, and the internal code marks that a
            // fingerprint is needed.
            return new IdpActionResult(
                    false,
                    "SSLException: Certificate at SAML Metadata URL could not be verified. " + throwable.getMessage(),
                    HashMap.ofEntries(
                            API.Tuple("error_message", throwable.getMessage()),
                            API.Tuple("internal_error_code", "fingerprint_needed")
                    ),
                    200);
        } else {
            return fromThrowable(throwable);
        }
    }

    /**
     * Drops the empty Options and unwraps the rest, so a key appears only when its value is set.
     * Example: fromThrowable with message "timeout" serializes to success false and message
     * "timeout", with no data key. The vavr data map is converted to a java.util.Map before
     * JSONObject reads it.
     */
    public String toJsonObjectString() {
        return new JSONObject(
                HashMap.ofEntries(
                        API.Tuple("success", success),
                        API.Tuple("message", message),
                        API.Tuple("data", data.map(Map::toJavaMap))
                )

                        .filterValues(Option::isDefined)
                        .mapValues(Option::get)
                        .toJavaMap()
        )
                .toString(0);
    }

    public int getHttpCode() {
        return httpCode;
    }

}
