/*
 * Scheduled job that re-downloads SAML metadata for every SAML identity provider with auto-refresh
 * enabled and saves the SSO location, binding, logout URL and signing certificates it finds. Each
 * provider goes through its own Try chain: URL, connection, optional TLS fingerprint check, parse,
 * then save. A failure is logged and reported as a Left for that provider only, and a success as a
 * Right. runJob turns the overall result into a JobRunnerResponse carrying a one-line summary.
 */
package org.obredor.atlaskerb.saml.cert;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.FingerprintSSLSocketFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.MetadataParser;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateCertMetadataJobRunner implements JobRunner {

    /**
     * Class.toString() adds a "class " prefix, so the key reads "class
     * org.obredor.atlaskerb.saml.cert.UpdateCertMetadataJobRunner.job".
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UpdateCertMetadataJobRunner.class + ".job");
    private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobRunner.class);

    private final IdpConfManager idpConfManager;

    @Inject
    public UpdateCertMetadataJobRunner(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    /**
     * The outer Try fails only when loading or listing the providers throws. Otherwise each
     * element is Left(idp) if that provider's refresh failed and Right(idp) if it was saved.
     */
    public Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshSamlCertificatesFromMetadata() {

        // A single parser is shared by every provider handled in this run.
        MetadataParser metadataParser = new MetadataParser();

        return Try.of(idpConfManager::getIdentityProviders)
                .mapTry(List::ofAll)
                .mapTry(idps ->
                    idps.filter(idpConfiguration -> idpConfiguration instanceof SamlIdpConfiguration)
                            .map(SamlIdpConfiguration.class::cast)
                            .filter(SamlIdpConfiguration::isAutoRefreshMetadataEnabled)
                            .map(idp -> {

                                // A missing fingerprint is passed on as an empty string.
                                String fingerprint = Option.of(idp.getTlsFingerprint()).getOrElse("");

                                // The URL is kept in its own Try so the failure log can show it,
                                // or "" if reading it failed.
                                Try<String> maybeMetadataURLSaved = Try.<String>of(idp::getMetadataUrl);

                                // Each step runs only if the previous one succeeded. A URL whose
                                // connection is not an HttpURLConnection, such as file:, fails at
                                // the cast with ClassCastException and ends as a Left.
                                Try<EntityDescriptor> maybeUpdateSamlMetadata = maybeMetadataURLSaved
                                        .<URI>mapTry(URI::new)
                                        .<URL>mapTry(URI::toURL)
                                        .<URLConnection>mapTry(URL::openConnection)
                                        .<HttpURLConnection>mapTry(HttpURLConnection.class::cast)
                                        .<HttpURLConnection>flatMapTry(
                                                connection -> checkHttpURLConnectionSSL(fingerprint, connection)
                                        )
                                        .<InputStream>mapTry(URLConnection::getInputStream)
                                        .<EntityDescriptor>mapTry(metadataParser::parse)
                                        .andThenTry(metadata -> {
                                            // These extractions run only on a successfully parsed
                                            // EntityDescriptor. Any exception they throw fails
                                            // this provider's Try.
                                            IDPSSODescriptor idpDesc = metadataParser.getIDPDescriptorForSaml(metadata);

                                            java.util.List<byte[]> signingCerts = metadataParser.getSigningCerts(idpDesc);
                                            MetadataParser.IdpSsoLocation idpLocation = metadataParser.getIdpSsoLocation(idpDesc);
                                            String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpDesc);

                                            IdpConfigurationBuilder.Saml builder = IdpConfigurationBuilder.of(idp);
                                            // Only these four fields are set from the fetched
                                            // metadata before the configuration is saved.
                                            builder.setIdpUrl(idpLocation.getLocation());
                                            builder.setUsePostBinding(idpLocation.usePostBinding());
                                            builder.setIdpSingleLogoutServiceURL(idpSingleLogoutServiceURL);
                                            builder.setSigningCerts(signingCerts);

                                            // Runs inside andThenTry, so an exception thrown here
                                            // fails only this IdP's Try and yields a Left result.
                                            idpConfManager.updateIdpConfiguration(builder.build());

                                            // Reached only after the update call returned without
                                            // throwing.
                                            log.debug(String.format("Successfully updated SAML metadata for %s (%s)",
                                                    idp.getName(),
                                                    idp.getId()
                                            ));
                                        })
                                        .onFailure(e -> {
                                            // The warning includes the error code, the provider's
                                            // name and id, and the requested URL.
                                            log.warn(
                                                ErrorUtils.createErrorMessage(
                                                        "KSSO-2N243PO7IF",
                                                        String.format(
                                                            "Failed to automatically update metadata for IdP %s (%s), requesting metadata URL %s",
                                                            idp.getName(),
                                                            idp.getId(),
                                                            maybeMetadataURLSaved.getOrElse("")
                                                        )
                                                ),
                                                e
                                            );
                                        });

                                // Both branches wrap the same idp, so only the side records the
                                // outcome. bimap casts both sides so the Either has the declared
                                // element types.
                                return maybeUpdateSamlMetadata.fold(
                                        throwable -> Either.left(idp),
                                        metadata -> Either.right(idp)
                                ).bimap(
                                        SamlIdpConfiguration.class::cast,
                                        SamlIdpConfiguration.class::cast
                                );

                            })
                ).onFailure(e -> {
                    // Logged only when the provider list itself could not be loaded or processed.
                    log.error(
                        ErrorUtils.createErrorMessage("KSSO-IT8GST58N7",  "Exception updating SAML certificate metadata: "),
                        e
                    );
                });
    }

    /**
     * Only HTTPS connections get the fingerprint-checking socket factory; plain HTTP connections
     * pass through unchanged. This must run before getInputStream, which opens the connection.
     */
    private Try<HttpURLConnection> checkHttpURLConnectionSSL(String fingerprint, HttpURLConnection maybeConnection) {
        return Try.of(() -> maybeConnection)
                .mapTry(connection -> {
                    if(connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        // The factory is set on the connection before it connects, so it applies
                        // to this request.
                        httpsConnection.setSSLSocketFactory(new FingerprintSSLSocketFactory(fingerprint));
                        return httpsConnection;
                    }
                    return connection;
                });
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        Try<List<Either<SamlIdpConfiguration, SamlIdpConfiguration>>> refreshedIdps =
                refreshSamlCertificatesFromMetadata();

        // The job reports success even when some providers failed; the summary names those
        // providers.
        if(refreshedIdps.isSuccess()) {
            List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated = refreshedIdps.get();
            return JobRunnerResponse.success(formatMessageReport(idpsUpdated));
        }

        Throwable e = refreshedIdps.getCause();

        // For example, an IOException with message "x" yields "...metadata: class
        // java.io.IOException: x".
        return JobRunnerResponse.failed("Exception updating SAML certificate metadata: " + e.getClass() + ": " + e.getMessage());
    }

    private String formatMessageReport(List<Either<SamlIdpConfiguration, SamlIdpConfiguration>> idpsUpdated) {
        return Try.of(() -> {
            List<String> failedIdps = idpsUpdated.filter(Either::isLeft)
                    .map(Either::getLeft)
                    .map(failedIdp -> String.format("%s (%s)", failedIdp.getName(), failedIdp.getId()));

            List<String> successIdps = idpsUpdated.filter(Either::isRight)
                    .map(Either::get)
                    .map(idp -> String.format("%s (%s)", idp.getName(), idp.getId()));

            // Failures take precedence over the success count. If A (1) failed and B (2)
            // succeeded, the result is "Failed to update SAML metadata for IdP(s): [A (1)]"; two
            // failures join as "[A (1), B (2)]".
            if(failedIdps.nonEmpty()) return String.format("Failed to update SAML metadata for IdP(s): [%s]",
                    failedIdps.intersperse(", ").foldLeft("", String::concat)
            );

            // With no failures, only the count is reported, for example "Successfully updated SAML
            // metadata for 2 IdP(s)".
            if(successIdps.nonEmpty()) return String.format("Successfully updated SAML metadata for %d IdP(s)",
                    successIdps.size()
            );

            // An empty list, meaning no eligible providers, gives an empty message. Any exception
            // while formatting also falls back to "".
            return "";
        }).getOrElse("");
    }
}
