/*
 * Creates, saves and reads back a key store holding one self-signed RSA key pair used as SAML
 * signing material. generateKeyStore builds the store in memory with two entries: a private key
 * entry under KEY_ALIAS and a trusted certificate entry under CERT_ALIAS. writeKeyStore saves it,
 * and the reader methods reload the file to return the certificate bytes, an OpenSAML credential
 * or the raw key. The store itself is always saved and loaded with defaultPassword, while the
 * private key entry has its own password that falls back to defaultPassword when null. Checked
 * exceptions are rethrown wrapped in RuntimeException.
 */
package org.obredor.samllib.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.impl.KeyStoreX509CredentialAdapter;

public class SamlKeyGenerator {

    public static final String KEY_ALIAS = "myKey";
    public static final String CERT_ALIAS = "myCert";
    /**
     * Source of randomness for RSA key pair generation, supplied by the caller.
     */
    private final SecureRandom random;

    public static final String defaultPassword = "changeit";

    public SamlKeyGenerator(SecureRandom random) {
        this.random = random;
    }

    /**
     * Builds an in-memory store holding a fresh 2048-bit RSA key pair and a self-signed
     * certificate whose subject and issuer are both CN=hostname. A null secretKeyPassword protects
     * the key entry with defaultPassword. Nothing is written to disk here; pass the result to
     * writeKeyStore.
     */
    public KeyStore generateKeyStore(String hostname, final String secretKeyPassword) {
        try {
            KeyStore signingKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initialises an empty store; a KeyStore must be loaded
            // before entries can be set.
            signingKeyStore.load(null, null);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);

            KeyPair keyPair = generator.generateKeyPair();
            PrivateKey priv = keyPair.getPrivate();
            PublicKey pub = keyPair.getPublic();

            String dn = "CN=" + hostname;
            // Validity starts now and lasts three 365-day years. 3*365*24*3600 is 94,608,000
            // seconds, which fits in an int, and the trailing 1000L makes the last multiplication
            // long, giving 94,608,000,000 ms without int overflow. The serial number is fixed at
            // 1.
            X509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                    new X500Name(dn),
                    BigInteger.valueOf(1),
                    new Date(),
                    new Date(System.currentTimeMillis() + 3 * 365 * 24 * 3600 * 1000L),
                    new X500Name(dn),
                    pub);
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(priv);

            // Checks that the new certificate is valid at this moment and that its signature
            // verifies with its own public key, so a bad certificate fails here rather than later
            // when the store is used.
            X509Certificate selfSignedCertificate = new JcaX509CertificateConverter().getCertificate(certificateBuilder.build(contentSigner));
            selfSignedCertificate.checkValidity(new Date());
            selfSignedCertificate.verify(selfSignedCertificate.getPublicKey());
            // The key entry carries the certificate as a one-element chain. The same certificate
            // is also stored on its own under CERT_ALIAS, which getSigningCertificate and
            // updatePassword read.
            signingKeyStore.setKeyEntry(KEY_ALIAS, priv, nullSafePassword(secretKeyPassword), new X509Certificate[]{selfSignedCertificate});
            signingKeyStore.setCertificateEntry(CERT_ALIAS, selfSignedCertificate);
            return signingKeyStore;
        } catch (InvalidKeyException | NoSuchProviderException | SignatureException | CertificateException | OperatorCreationException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves the store to the file, creating missing parent directories. The store password is
     * always defaultPassword, whatever password protects the key entry.
     */
    public void writeKeyStore(File file, KeyStore signingKeyStore) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            // A bare file name has no parent, so directories are created only when the path names
            // one.
            if (parent != null) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            signingKeyStore.store(out, defaultPassword.toCharArray());
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }
    }

    /**
     * Returns the encoded bytes of the certificate under CERT_ALIAS from a store file saved with
     * defaultPassword. The file must contain that alias, because KeyStore.getCertificate returns
     * null when the alias is absent.
     */
    public byte[] getSigningCertificate(File signingKeys) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream is = null;
            try {
                is = new FileInputStream(signingKeys);
                keyStore.load(is, defaultPassword.toCharArray());
                Certificate cert = keyStore.getCertificate(CERT_ALIAS);
                return cert.getEncoded();
            } catch (IOException | CertificateException | NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the KEY_ALIAS entry of a store file as an X.509 credential for SP signing. A null
     * password means the key entry is expected to be protected with defaultPassword.
     */
    public Credential getSpSigningCredentials(File jksFile, String samlPrivateKeyPassword) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = defaultPassword.toCharArray();
            InputStream is = null;

            try {
                is = new FileInputStream(jksFile);
                keyStore.load(is, password);
            } finally {
                // Closing in finally releases the file even when load fails; an IOException from
                // close is handled by the outer catch.
                if (is != null) is.close();
            }

            return new KeyStoreX509CredentialAdapter(keyStore, KEY_ALIAS, nullSafePassword(samlPrivateKeyPassword));
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the private key under KEY_ALIAS, unlocked with keyPassword or with defaultPassword
     * when keyPassword is null. A key that cannot be recovered surfaces as a RuntimeException
     * wrapping UnrecoverableKeyException.
     */
    public Key getPrivateKey(File jksFile, String keyPassword) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = defaultPassword.toCharArray();
            InputStream is = null;
            try {
                is = new FileInputStream(jksFile);
                keyStore.load(is, password);
            } finally {
                if (is != null) is.close();
            }

            return keyStore.getKey(KEY_ALIAS, nullSafePassword(keyPassword));

        } catch (KeyStoreException | UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Re-protects the private key entry. It reads the key with currentPassword, sets it back with
     * newPassword and the CERT_ALIAS certificate as its chain, then overwrites the same file
     * through writeKeyStore. Either password may be null, which means defaultPassword; the store
     * password stays defaultPassword.
     */
    public void updatePassword(File keyFile, String currentPassword, String newPassword) {

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = defaultPassword.toCharArray();
            InputStream is = null;
            try {
                is = new FileInputStream(keyFile);
                keyStore.load(is, password);
            } finally {
                if (is != null) is.close();
            }
            Key privateKey = keyStore.getKey(KEY_ALIAS, nullSafePassword(currentPassword));
            Certificate cert = keyStore.getCertificate(CERT_ALIAS);

            // setKeyEntry overrides the existing KEY_ALIAS entry instead of adding a second one.
            keyStore.setKeyEntry(KEY_ALIAS, privateKey, nullSafePassword(newPassword), new Certificate[]{cert});

            writeKeyStore(keyFile, keyStore);

        } catch (KeyStoreException | UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a null password to defaultPassword, so generation and all the reading methods agree on
     * the key entry password when none is configured.
     */
    private char[] nullSafePassword(String password) {
        return (password == null ? defaultPassword : password).toCharArray();
    }
}
