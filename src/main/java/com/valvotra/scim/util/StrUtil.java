package com.valvotra.scim.util;

/**
 * Small string helpers.
 */
public class StrUtil {

    private StrUtil() {
    }

    /**
     * Removes one leading and one trailing wrapper when the string both starts and ends with it,
     * so "\"abc\"" unwrapped with "\"" gives abc; other strings come back unchanged.
     */
    public static String unwrap(String value, String wrapper) {
        // wrapper must not be null, and a null value comes back as null. The length check stops a
        // lone "\"" from counting as both its own start and end.
        if (value != null && value.length() >= 2 * wrapper.length()
                && value.startsWith(wrapper) && value.endsWith(wrapper)) {
            return value.substring(wrapper.length(), value.length() - wrapper.length());
        }
        return value;
    }
}
