package org.obredor.atlaskerb;

/**
 * What a keytab upload request carried: the uploaded file's bytes, a path to a keytab file on the
 * server, or an error message. {@link ConfigureKeytabAction#getKeytabUploadData} fills exactly one.
 */
public class KeytabUploadData {

    private final byte[] bytes;
    private final String path;
    private final String errorMessage;

    /**
     * The two unused arguments are null. The byte array is kept as passed, not copied, so later
     * changes to it show through getBytes.
     */
    public KeytabUploadData(byte[] bytes, String path, String errorMessage) {
        this.bytes = bytes;
        this.path = path;
        this.errorMessage = errorMessage;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getPath() {
        return path;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
