package org.obredor.atlaskerb.utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for secrets the host stores for its directories.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Tells whether a stored secret is still in the host's encrypted form rather than plain text.
     * The host writes an encrypted secret as a JSON object describing the cipher and the cipher
     * text, so a value that parses as a JSON object counts as encrypted; null, blank and any
     * other text count as plain.
     */
    public static boolean secretIndicatesEncryptedValue(String secret) {
        if (StringUtils.isBlank(secret)) {
            return false;
        }
        String trimmed = secret.trim();
        // The brace check skips parsing for ordinary passwords. Example: "{\"c\":\"x\"}" is true;
        // "secret" and "{broken" are false.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            return false;
        }
        try {
            new JSONObject(trimmed);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
