/*
 * Reads and writes the binary keytab layout: a two-byte version header followed by records, each
 * prefixed with a signed 32-bit length. Reading first copies the whole input into memory. It then
 * walks the length prefixes and decodes each positive-length record into a KeytabEntry through
 * parseRecord, readPrincipalName and readData. Writing mirrors that path in reverse: toBytes,
 * writePrincipalName and writeData encode each entry into a buffer, which goes to the caller's
 * stream in one write. The class holds no fields, so one instance can serve any number of calls.
 */
package org.obredor.atlaskerb.keytab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Keytab {


    /**
     * Closes the file stream in the finally block, even when parsing throws.
     */
    public List<KeytabEntry> read(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        try{
            return parse(is);
        }finally {
            is.close();
        }
    }

    /**
     * Reads the caller's stream to its end but leaves it open.
     */
    public List<KeytabEntry> read(InputStream inputStream) throws IOException {
        return parse(inputStream);
    }

    private List<KeytabEntry> parse(InputStream is) throws IOException {
        List<KeytabEntry> entries = new ArrayList<>();

        // Buffering the whole input lets available() report exactly how many bytes remain, and
        // that count drives the record loop.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                toByteArray(is)
        ));

        byte[] version = new byte[2];

        // Consumes the two-byte version header so the loop starts at the first length prefix.
        in.read(version, 0, version.length);


        while (in.available() > 0){
            int size = in.readInt();
            // A zero length ends reading, even if more bytes follow.
            if(size == 0){
                break;
            }
            if(size > 0){
                byte[] record = new byte[size];
                in.read(record);
                entries.add(parseRecord(record));
            } else {
                /* skip deleted entries */
                in.read(new byte[Math.abs(size)]);
            }
        }


        return entries;

    }

    /**
     * Record layout: principal name, 32-bit timestamp, 8-bit key version, 16-bit encryption type,
     * 16-bit key length and the key bytes, then an optional 32-bit key version.
     */
    private KeytabEntry parseRecord(byte[] record) throws IOException {

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
        PrincipalName principalName = readPrincipalName(input);
        int timestamp = input.readInt();
        int keyVersion = input.readUnsignedByte();
        short encType = input.readShort();
        int keyLength = input.readShort();
        byte[] keyContents = new byte[ keyLength ];
        input.read(keyContents);
        // read newer kvno if possible
        if( input.available() >= 4 ) {
            int newVersion = input.readInt();
            // Only a positive trailing value replaces the 8-bit version: byte 0 followed by int
            // 300 yields version 300, while a trailing 0 keeps the byte value.
            if( newVersion > 0 ) {
                keyVersion = newVersion;
            }
        }
        return new KeytabEntry(principalName, timestamp, keyVersion, encType, keyContents );

    }

    private PrincipalName readPrincipalName(DataInputStream input) throws IOException {
        // The count covers only the name components; the realm is stored first and is not counted.
        int numComponents = input.readShort();
        String realm = readData(input);
        List<String> components = new ArrayList<>();
        for (int i = 0; i < numComponents; i++){
            components.add(readData(input));
        }
        int nameType = input.readInt();
        return new PrincipalName(realm, components, nameType);
    }

    /**
     * Each string is a signed 16-bit length followed by that many bytes, decoded as US-ASCII.
     */
    private String readData(DataInputStream input) throws IOException {
        short size = input.readShort();
        byte[] bytes = new byte[size];
        input.read(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(is, output);
        return output.toByteArray();
    }

    private long copy(InputStream is, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        long count = 0;
        int n = 0;
        while (-1 != (n = is.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Entries are written in list order after the version header; this method neither flushes nor
     * closes the given stream.
     */
    public void write(List<KeytabEntry> entries, OutputStream out) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        DataOutputStream output = new DataOutputStream(bout);

        writeVersion(output);

        for (KeytabEntry entry : entries){
            byte[] record = toBytes(entry);
            output.writeInt(record.length);
            output.write(record);
        }

        out.write(bout.toByteArray());
    }

    private byte[] toBytes(KeytabEntry entry) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bout);
        writePrincipalName(entry.getPrincipalName(), output);
        output.writeInt(entry.getTimestamp());
        // Versions 0 to 127 fit the single byte. Larger ones store 0 there and append the full
        // value as a 32-bit int, so 300 writes byte 0 and then int 300, which parseRecord reads
        // back as 300.
        output.write(entry.getKeyVersion() < 128 ? entry.getKeyVersion() : 0);
        output.writeShort(entry.getEncType());
        output.writeShort(entry.getKeyContents().length);
        output.write(entry.getKeyContents());
        if (entry.getKeyVersion() >= 128){
            output.writeInt(entry.getKeyVersion());
        }
        return bout.toByteArray();
    }

    private void writePrincipalName(PrincipalName principalName, DataOutputStream output) throws IOException {
        // Writes the component count before the realm, in the same order that readPrincipalName
        // expects.
        output.writeShort(principalName.getComponents().size());
        writeData(principalName.getRealm(), output);
        for (String component : principalName.getComponents()) {
            writeData(component, output);
        }
        output.writeInt(principalName.getNameType());
    }

    private void writeData(String data, DataOutputStream output) throws IOException {
        // Characters outside US-ASCII are replaced during encoding, so the length prefix counts
        // encoded bytes.
        byte [] bytes = data.getBytes(StandardCharsets.US_ASCII);
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    private void writeVersion(DataOutputStream output) throws IOException {
        /* keytab file format version 0x0502 */
        output.write(new byte[]{0x05, 0x02});
    }

}
