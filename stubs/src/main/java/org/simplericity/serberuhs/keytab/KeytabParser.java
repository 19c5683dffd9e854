// Stand-in for the outside SPNEGO library's keytab reader, written for this project from its callers.
package org.simplericity.serberuhs.keytab;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the MIT keytab file format, version 0x0502 (all numbers big-endian):
 * <pre>
 * keytab   = 0x05 0x02 entry*
 * entry    = int32 size (negative: a hole of -size bytes), then size bytes:
 *            uint16 components, string realm, string component*, uint32 name type,
 *            uint32 timestamp, uint8 kvno, uint16 enctype, uint16 key length, key bytes,
 *            [uint32 kvno, used instead of the 8-bit one when present and not 0]
 * string   = uint16 length, bytes
 * </pre>
 */
public class KeytabParser {

    public List<KeytabInfo> parse(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int first = data.readUnsignedByte();
        int version = data.readUnsignedByte();
        if (first != 5 || version != 2) {
            throw new IOException("Unsupported keytab format version 0x" + Integer.toHexString(first << 8 | version));
        }

        List<KeytabInfo> entries = new ArrayList<>();
        while (true) {
            int size;
            try {
                size = data.readInt();
            } catch (EOFException e) {
                break;
            }
            if (size == 0) {
                break;
            }
            if (size < 0) {
                data.readFully(new byte[-size]);
                continue;
            }
            byte[] entry = new byte[size];
            data.readFully(entry);
            entries.add(readEntry(entry));
        }
        return entries;
    }

    private KeytabInfo readEntry(byte[] bytes) throws IOException {
        DataInputStream entry = new DataInputStream(new ByteArrayInputStream(bytes));
        int count = entry.readUnsignedShort();
        String realm = readString(entry);
        List<String> components = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            components.add(readString(entry));
        }
        entry.readInt(); // name type
        entry.readInt(); // timestamp
        int kvno = entry.readUnsignedByte();
        int encType = entry.readUnsignedShort();
        entry.readFully(new byte[entry.readUnsignedShort()]); // key
        if (entry.available() >= 4) {
            int kvno32 = entry.readInt();
            if (kvno32 != 0) {
                kvno = kvno32;
            }
        }
        return new KeytabInfo(components, realm, kvno, encType);
    }

    private String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
