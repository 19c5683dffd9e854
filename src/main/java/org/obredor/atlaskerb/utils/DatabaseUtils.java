package org.obredor.atlaskerb.utils;

/**
 * Checks on values before they are stored through Active Objects.
 */
public class DatabaseUtils {

    /**
     * Length of an Active Objects string column without an explicit length.
     */
    public static final int AO_VARCHAR_MAX_LENGTH = 255;

    private DatabaseUtils() {
    }

    /**
     * True when the value fits a plain Active Objects string column.
     */
    public static boolean isValidAOVarcharEntry(String value) {
        // Null is never valid. The limit counts UTF-16 units: 255 fits and 256 does not.
        return value != null && value.length() <= AO_VARCHAR_MAX_LENGTH;
    }
}
