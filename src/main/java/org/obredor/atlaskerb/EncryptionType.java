package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.List;

/**
 * Class corresponding to a encryption type.
 *
 * This carries two slightly different names:
 * - the name used in the Kerberos configuration
 * - the name used when instructing ktpass when setting up a keytab
 */
public class EncryptionType {
    private final String humanReadableName;
    private final String name;
    private final String ktpassName;
    private final int mask;
    private final int enctype;
    private final String kerberosKeyName;

    /**
     * Constructs an EncryptionType.
     * @param name Name of the encryption type in the Kerberos configuration.
     * @param ktpassName Name of the encryption type when constructing ktpass arguments.
     * @param humanReadableName Name of the encryption type when presented in UIs.
     * @param mask Bit mask of the encryption type.
     * @param enctype Kerberos encryption type number.
     * @param kerberosKeyName Key name of the encryption type, or null if none.
     */
    public EncryptionType(String name, String ktpassName, String humanReadableName, int mask, int enctype, String kerberosKeyName) {
        this.humanReadableName = humanReadableName;
        // Both names are upper-cased, so comparisons against getName or getKtpassName must use
        // upper case.
        this.name = name.toUpperCase();
        this.ktpassName = ktpassName.toUpperCase();
        this.mask = mask;
        this.enctype = enctype;
        this.kerberosKeyName = kerberosKeyName;
    }

    public String getName() {
        return name;
    }

    public String getKtpassName() {
        return ktpassName;
    }

    public int getMask() {
        return mask;
    }

    public int getEnctype() {
        return enctype;
    }

    public String getHumanReadableName() {
        return humanReadableName;
    }

    /**
     * A new list is built on each call, so callers may change it without affecting others.
     */
    public static List<EncryptionType> getKnownEncryptionTypes() {

        List<EncryptionType> encryptionTypes = new ArrayList<>();
        // DES CBC with CRC
        encryptionTypes.add(new EncryptionType("des-cbc-crc", "des-cbc-crc", "DES CRC", 0x01, 0x01, null));
        // DES CBC with MD5
        encryptionTypes.add(new EncryptionType("des-cbc-md5", "des-cbc-md5", "DES MD5", 0x02, 0x03, null));
        // using RC4 with HMAC/MD5
        encryptionTypes.add(new EncryptionType("rc4-hmac", "rc4-hmac-nt", "RC4-HMAC", 0x04, 0x17, "ArcFourHmac"));
        // using AES128 CTS mode with 96-bit SHA-1 HMAC
        encryptionTypes.add(new EncryptionType("aes128-cts-hmac-sha1-96", "aes128-sha1", "AES 128", 0x08, 0x11, "AES128"));
        // using AES256 CTS mode with 96-bit SHA-1 HMAC
        encryptionTypes.add(new EncryptionType("aes256-cts-hmac-sha1-96", "aes256-sha1", "AES 256", 0x10, 0x12, "AES256"));
        return encryptionTypes;
    }

    /**
     * Returns null for a number not in the known list; the search builds the whole list on each
     * call.
     */
    public static EncryptionType byEncType(int encType) {
        for (EncryptionType encryptionType : getKnownEncryptionTypes()) {
            if (encryptionType.getEnctype() == encType) {
                return encryptionType;
            }
        }

        return null;
    }

    public String getKerberosKeyName() {
        return kerberosKeyName;
    }
}
