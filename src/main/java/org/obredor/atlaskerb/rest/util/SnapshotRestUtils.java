package org.obredor.atlaskerb.rest.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns snapshot file names into the ids the snapshot REST resource hands out and takes back.
 */
public class SnapshotRestUtils {

    private SnapshotRestUtils() {
    }

    /**
     * The id is the file name without its ".zip" suffix; restore appends ".zip" again.
     */
    public static String getIdFromZipFilename(String filename) {
        // For example, "backup.zip" becomes "backup". Names without ".zip", including ".ZIP", come
        // back unchanged, and null gives null.
        return StringUtils.removeEnd(filename, ".zip");
    }
}
