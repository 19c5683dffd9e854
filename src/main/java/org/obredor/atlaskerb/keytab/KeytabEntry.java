/*
 * Holds the fields of one keytab record (principal, timestamp, key version, encryption type and
 * key bytes) as built by Keytab.parseRecord and read back by Keytab.toBytes.
 */
package org.obredor.atlaskerb.keytab;

public class KeytabEntry {
    private final PrincipalName principalName;
    private final int timestamp;
    private final int keyVersion;
    private final int encType;
    private final byte[] keyContents;

    public KeytabEntry(PrincipalName principalName, int timestamp, int keyVersion, int encType, byte[] keyContents) {
        this.principalName = principalName;
        this.timestamp = timestamp;
        this.keyVersion = keyVersion;
        this.encType = encType;
        this.keyContents = keyContents;
    }

    public int getEncType() {
        return encType;
    }

    public byte[] getKeyContents() {
        return keyContents;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public PrincipalName getPrincipalName() {
        return principalName;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Joins the principal's text form, the encryption type and the version, e.g.
     * "HTTP/host@REALM:18:3" for type 18 and version 3.
     */
    public String getEntryKey(){
        return principalName.getName() + ":" + getEncType() + ":" + getKeyVersion();
    }
}
