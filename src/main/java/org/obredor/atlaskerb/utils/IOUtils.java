package org.obredor.atlaskerb.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stream helpers not offered by the IO libraries on the class path.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /** A new stream with no bytes, for callers that answer a failed read with empty content. */
    public static InputStream getEmptyInputStream() {
        // A fresh stream on every call, so callers can read and close theirs independently.
        return new ByteArrayInputStream(new byte[0]);
    }
}
