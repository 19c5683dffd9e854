package org.obredor.atlaskerb.saml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for fetching an identity provider's metadata over HTTPS.
 *
 * With a blank fingerprint the server is checked as usual against the JVM's trusted certificate
 * authorities. With a fingerprint (SHA-1 or SHA-256, hex, separators and case ignored) the server
 * is pinned instead: it is trusted only if a certificate of the chain it presents has that
 * fingerprint, and every certificate below it in the chain, down to the server's own, is signed
 * by the next one up. A mismatch fails the handshake with a FingerPrintException as the cause of
 * the SSLHandshakeException, carrying the presented chain so an administrator can check it.
 */
public class FingerprintSSLSocketFactory extends SSLSocketFactory {

    /**
     * Every socket comes from the context built with the fingerprint trust manager, so every
     * connection is checked by it.
     */
    private final SSLSocketFactory delegate;

    public FingerprintSSLSocketFactory(String fingerprint) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The fingerprint is normalized once, so comparisons below are against plain
            // upper-case hex. Null key managers mean no client certificate is offered.
            context.init(null, new TrustManager[]{new FingerprintTrustManager(Fingerprint.normalize(fingerprint))}, null);
            this.delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Checked setup failures become unchecked, so the constructor declares nothing.
            throw new IllegalStateException("Unable to set up TLS", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * The server's chain did not contain a certificate with the expected fingerprint.
     */
    public static class FingerPrintException extends CertificateException {

        private static final long serialVersionUID = 1L;

        private final X509Certificate[] x509Certificates;

        public FingerPrintException(String message, X509Certificate[] x509Certificates) {
            super(message);
            // Kept as a copy; a null chain is stored as empty, so the getter never returns null.
            this.x509Certificates = x509Certificates == null ? new X509Certificate[0] : x509Certificates.clone();
        }

        /**
         * The chain the server presented, its own certificate first.
         */
        public X509Certificate[] getX509Certificates() {
            // Returns a copy, so callers cannot change the stored chain.
            return x509Certificates.clone();
        }
    }

    private static class FingerprintTrustManager implements X509TrustManager {

        private final String fingerprint;
        private final X509TrustManager defaultTrustManager;

        FingerprintTrustManager(String fingerprint) throws GeneralSecurityException {
            this.fingerprint = fingerprint;
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trusted authorities.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // The first X509TrustManager found serves the blank-fingerprint case and
            // getAcceptedIssuers.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    found = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (found == null) {
                throw new GeneralSecurityException("No X509TrustManager available");
            }
            this.defaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only used as a client.
            throw new CertificateException("Client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A blank fingerprint skips pinning altogether and defers to ordinary validation.
            if (fingerprint.isEmpty()) {
                defaultTrustManager.checkServerTrusted(chain, authType);
                return;
            }
            // With no chain there is nothing to match; a null chain reaches the exception as null.
            if (chain == null || chain.length == 0) {
                throw new FingerPrintException("The server presented no certificate", chain);
            }
            // Searched from the server's certificate upward; the first match decides, so later
            // matches are not tried.
            for (int i = 0; i < chain.length; i++) {
                if (matches(chain[i])) {
                    // When the match is chain[0] no signature is checked. Above the pinned
                    // certificate nothing is checked; its fingerprint replaces the usual trust
                    // anchor.
                    if (isSignedUpTo(chain, i)) {
                        return;
                    }
                    throw new FingerPrintException("The certificate with fingerprint " + fingerprint
                            + " does not sign the server's certificate chain", chain);
                }
            }
            throw new FingerPrintException("No certificate presented by the server has the fingerprint " + fingerprint, chain);
        }

        private boolean matches(X509Certificate certificate) throws CertificateEncodingException {
            byte[] encoded = certificate.getEncoded();
            // Both digests are tried, so either form may be configured; 40 hex characters can only
            // equal SHA-1 and 64 only SHA-256.
            return fingerprint.equals(Fingerprint.sha1Fingerprint(encoded))
                    || fingerprint.equals(Fingerprint.sha256Fingerprint(encoded));
        }

        /**
         * True when chain[0] is signed by chain[1], and so on up to chain[pinned].
         */
        private static boolean isSignedUpTo(X509Certificate[] chain, int pinned) {
            try {
                // Example: with pinned = 2, chain[0] is verified with chain[1]'s key, and chain[1]
                // with chain[2]'s.
                for (int i = 0; i < pinned; i++) {
                    chain[i].verify(chain[i + 1].getPublicKey());
                }
                return true;
            } catch (GeneralSecurityException e) {
                // Any verification failure, whether a wrong key, a bad signature or an unsupported
                // algorithm, counts as not signed.
                return false;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Comes from the default trust manager even when pinning.
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}
