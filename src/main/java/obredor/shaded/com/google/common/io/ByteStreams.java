package obredor.shaded.com.google.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small stream helpers.
 */
public final class ByteStreams {

    private ByteStreams() {
    }

    /**
     * Reads the stream to its end and returns every byte read. The stream is not closed.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        // The whole stream is held in memory at once, and the caller still closes it.
        return in.readAllBytes();
    }
}
