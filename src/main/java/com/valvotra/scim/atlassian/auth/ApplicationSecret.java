/*
 * Holds a salt and a salted hash of a shared secret and checks presented plain text against them
 * using AuthUtils.hash. After the first successful check, the plain text is kept in
 * validationCache, and later checks compare directly against it without hashing again. toString
 * prints the salt and the hash but never the plain text.
 */
package com.valvotra.scim.atlassian.auth;

import io.vavr.control.Option;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class ApplicationSecret {
    private final String salt;
    private final String hashed;
    /**
     * Empty until validateHash first succeeds, and once set it is never cleared.
     */
    private final AtomicReference<String> validationCache = new AtomicReference<>();

    private ApplicationSecret(String salt, String hashed) {
        this.salt = Objects.requireNonNull(salt);
        this.hashed = Objects.requireNonNull(hashed);
    }

    public static ApplicationSecret create(String salt, String hashed) {
        return new ApplicationSecret(salt, hashed);
    }

    public static ApplicationSecret createHash(String salt, String plainText) {
        final String hashed = AuthUtils.hash(salt, plainText);
        return new ApplicationSecret(salt, hashed);
    }

    public String getSalt() {
        return salt;
    }

    public String getHashed() {
        return hashed;
    }

    public boolean validateSecret(String plainText) {
        // A null input returns false here rather than reaching validateHash, which calls getBytes
        // on its argument.
        return  Option.of(plainText)
                .map(this::validateHash)
                .getOrElse(false);
    }

    boolean validateHash(String plainText) {
        final String plainTextCache = validationCache.get();
        if (plainTextCache != null) {
            // Once the cache is set, the input is compared to the remembered plain text, so a
            // correct secret passes without being hashed.
            return MessageDigest.isEqual(plainTextCache.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8));
        } else {
            final String hashedText = AuthUtils.hash(salt, plainText);
            final boolean equals = MessageDigest.isEqual(hashed.getBytes(StandardCharsets.UTF_8), hashedText.getBytes(StandardCharsets.UTF_8));
            if (equals) {
                // Only a matching secret is cached, so a wrong value never fills the cache.
                validationCache.set(plainText);
            }
            return equals;
        }
    }

    @Override
    public String toString() {
        return "ApplicationSecret{" +
                "salt='" + salt + '\'' +
                ", applicationSecretHashed='" + hashed + '\'' +
                '}';
    }
}
