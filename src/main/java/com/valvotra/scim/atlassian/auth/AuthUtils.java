package com.valvotra.scim.atlassian.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Hashing of SCIM client secrets.
 */
public class AuthUtils {

    private AuthUtils() {
    }

    /**
     * SHA-256 of the salt followed by the plain text, as lowercase hex. Hex holds no ':', so the
     * hash can be stored in the colon-separated credentials config.
     */
    public static String hash(String salt, String plainText) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt goes first, and swapping the order would change every stored hash.
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest.digest(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
