package org.obredor.atlaskerb.saml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Fingerprints of byte strings such as DER-encoded certificates: the SHA-1 or SHA-256 digest
 * written as upper-case hexadecimal. The plain forms have no separators, so they can serve as
 * keys, file names and tokens; the formatted form separates the bytes with colons for display.
 */
public final class Fingerprint {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Fingerprint() {
    }

    /**
     * SHA-1 digest as 40 upper-case hex characters, e.g. "3A0F...".
     */
    public static String sha1Fingerprint(byte[] bytes) {
        return hex(digest("SHA-1", bytes), "");
    }

    /**
     * SHA-256 digest as 64 upper-case hex characters.
     */
    public static String sha256Fingerprint(byte[] bytes) {
        return hex(digest("SHA-256", bytes), "");
    }

    /**
     * SHA-1 digest for display, with the bytes separated by colons, e.g. "3A:0F:...".
     */
    public static String formatSsha1Fingerprint(byte[] bytes) {
        return hex(digest("SHA-1", bytes), ":");
    }

    /**
     * Reduces a fingerprint as a person may type or paste it ("3a:0f ...", "3A 0F") to the plain
     * form: upper case, hex digits only.
     */
    static String normalize(String fingerprint) {
        // Null becomes "", which the socket factory reads as no pinning. Example: "3a:0f 1c"
        // becomes "3A0F1C". Letters outside A-F are dropped too, so "3G" becomes "3".
        return fingerprint == null ? "" : fingerprint.toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1 and SHA-256.
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    private static String hex(byte[] digest, String separator) {
        // Sized for a separator after every byte, one more than needed. Example: SHA-1 with ":"
        // gives 20 * 3 = 60 against 59 characters written.
        StringBuilder sb = new StringBuilder(digest.length * (2 + separator.length()));
        for (int i = 0; i < digest.length; i++) {
            // The separator goes only between bytes, never before the first.
            if (i > 0) {
                sb.append(separator);
            }
            // The mask undoes the sign extension of a negative byte. Character.forDigit gives
            // lower case, hence toUpperCase. Example: byte 0xAF gives 'A' here and 'F' below.
            sb.append(Character.toUpperCase(Character.forDigit((digest[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(digest[i] & 0xF, 16)));
        }
        return sb.toString();
    }
}
