package org.obredor.atlaskerb.utils;

import io.vavr.collection.CharSeq;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.codec.binary.Base64;

public class CertUtil {

    /**
     * Parse a RFC 5208 PKCS#8 - Base64 encoded DER encoded PEM to a RSA PrivateKey
     * @param pem the PEM text
     * @return PK
     */
    public static Try<PrivateKey> parsePkcs8eFromPem(String pem) {

        String linebreak = "[\\n\\r]+";

        // A null pem becomes an empty Option, so toTry gives a failed Try rather than throwing.
        return Option.of(pem)
                .map(CharSeq::of)
                // Remove BEGIN/END lines (RFC 5208)
                .map(p -> p.split(linebreak).dropUntil(l -> l.matches("-----BEGIN( RSA)? PRIVATE KEY-----")).drop(1).dropRightUntil(l -> l.matches("-----END( RSA)? PRIVATE KEY-----")).dropRight(1).fold(CharSeq.empty(), CharSeq::appendAll))
                .map(cs -> cs)
                .map(cs -> cs.mkString())
                .toTry()
                .mapTry( e -> Base64.decodeBase64(e)) // RFC5208 PKCS#8 uses base64 encoding
                .mapTry( encoded -> KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
    }

    /**
     * Parse a RFC 5208 PKCS#8 - Base64 encoded DER encoded PEM to a RSA KeyPair.
     * The public key is derived from the private key's modulus and public exponent.
     * @param pem the PEM text
     * @return KeyPair
     */
    public static Try<KeyPair> parseRsaKeyPairFromPem(String pem) {

        // The public key is rebuilt from the modulus and public exponent, which requires a CRT
        // private key; any other key type fails the cast inside the Try.
        Try<PrivateKey> maybePrivateKey = parsePkcs8eFromPem(pem);

        Try<PublicKey> maybePublicKey = maybePrivateKey
                .mapTry(pk -> (RSAPrivateCrtKey) pk)
                .mapTry(rsaPk -> new RSAPublicKeySpec(rsaPk.getModulus(), rsaPk.getPublicExponent()))
                .mapTry(rsaPublicSpec -> KeyFactory.getInstance("RSA").generatePublic(rsaPublicSpec));

        // Both get() calls run inside Try.of, so a failure in either step comes back as a failed
        // Try, not an exception.
        return (Try.of(() -> new KeyPair(maybePublicKey.get(), maybePrivateKey.get())));
    }

}
