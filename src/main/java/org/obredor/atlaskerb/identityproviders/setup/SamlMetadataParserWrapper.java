/*
 * Fetches or accepts SAML identity provider metadata, parses it with MetadataParser and keeps the
 * values setup needs: the signing certificates, the single sign-on location with its binding, and
 * the single logout URL. Both fromUrl forms and fromPaste only turn their input into an
 * InputStream and hand it to parseMetadata, which builds the instance through the private
 * constructor. Every step runs inside Try, so a bad URL, a connection error or metadata the parser
 * rejects comes back as a Failure instead of a thrown exception.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.obredor.atlaskerb.saml.FingerprintSSLSocketFactory;
import org.obredor.atlaskerb.saml.MetadataParser;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;

@SuppressWarnings("Duplicates")
public class SamlMetadataParserWrapper {

    private final List<byte[]> signingCerts;
    private final String idpLocation;
    private final String singleLogoutServiceUrl;
    private final boolean isUsePostBinding;

    /**
     * The constructor is private, so instances exist only as the result of a parse that succeeded.
     */
    private SamlMetadataParserWrapper(final List<byte[]> signingCerts, final String idpLocation, final String singleLogoutServiceUrl, final boolean isUsePostBinding) {
        this.signingCerts = signingCerts;
        this.idpLocation = idpLocation;
        this.singleLogoutServiceUrl = singleLogoutServiceUrl;
        this.isUsePostBinding = isUsePostBinding;
    }

    static Try<SamlMetadataParserWrapper> fromUrl(final String metadataUrl) {
        return fromUrl(metadataUrl, "");
    }


    static Try<SamlMetadataParserWrapper> fromUrl(final String metadataUrl, final String tlsFingerprint) {
        // The connection waits at most 10 seconds to connect and 30 seconds per read. Only HTTPS
        // connections get the FingerprintSSLSocketFactory built from tlsFingerprint; plain HTTP
        // and other schemes open with their defaults.
        return Try.of(() -> metadataUrl)
                .mapTry(URL::new)
                .mapTry(URL::openConnection)
                .peek(urlConnection -> urlConnection.setConnectTimeout(10_000))
                .peek(urlConnection -> urlConnection.setReadTimeout(30_000))
                .peek(urlConnection -> {
                    if (urlConnection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) urlConnection)
                                .setSSLSocketFactory(new FingerprintSSLSocketFactory(tlsFingerprint));
                    }
                })
                .mapTry(URLConnection::getInputStream)
                .flatMap(SamlMetadataParserWrapper::parseMetadata);
    }

    static Try<SamlMetadataParserWrapper> fromPaste(final String paste) {
        // The pasted text is encoded with the platform default charset before parsing.
        return Try.of(() -> paste)
                .map(String::getBytes)
                .map(ByteArrayInputStream::new)
                .flatMap(SamlMetadataParserWrapper::parseMetadata);

    }

    private static Try<SamlMetadataParserWrapper> parseMetadata(final InputStream metadataInputStream) {
        // The IDP SSO descriptor must be found before the certificates, location and logout URL
        // can be read from it. An exception at any step makes the whole parse a Failure.
        return Try.of(() -> {
            final MetadataParser metadataParser = new MetadataParser();
            final EntityDescriptor entityDescriptor = metadataParser.parse(metadataInputStream);

            final IDPSSODescriptor idpSsoDescriptor = metadataParser.getIDPDescriptorForSaml(entityDescriptor);
            final List<byte[]> signingCerts = metadataParser.getSigningCerts(idpSsoDescriptor);
            final MetadataParser.IdpSsoLocation idpSsoLocation = metadataParser.getIdpSsoLocation(idpSsoDescriptor);
            final String idpSingleLogoutServiceURL = metadataParser.getIdpSingleLogoutServiceURL(idpSsoDescriptor);

            return new SamlMetadataParserWrapper(
                    signingCerts,
                    idpSsoLocation.getLocation(),
                    idpSingleLogoutServiceURL,
                    idpSsoLocation.usePostBinding()
            );
        });
    }

    /**
     * Returns the list reference that the constructor stored, without copying it.
     */
    public List<byte[]> getSigningCerts() {
        return signingCerts;
    }

    public String getIdpLocation() {
        return idpLocation;
    }

    public String getSingleLogoutServiceUrl() {
        return singleLogoutServiceUrl;
    }

    public boolean isUsePostBinding() {
        return isUsePostBinding;
    }
}
