// Stand-in for the outside SPNEGO library (its DER helpers), written for this project.
package org.simplericity.serberuhs;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Small DER helpers on top of bouncycastle's ASN.1 parser. Application tags ([APPLICATION n]) and
 * explicit context tags are unwrapped here by their encoding, which reads the same with every
 * bouncycastle version.
 */
final class Der {

    private Der() {
    }

    /** The first byte (identifier octet) of a DER element. */
    static int tag(byte[] der) throws IOException {
        if (der == null || der.length < 2) {
            throw new IOException("Token too short");
        }
        return der[0] & 0xff;
    }

    /** The content octets of the first DER element in der, starting at offset 0. */
    static byte[] content(byte[] der) throws IOException {
        tag(der);
        int pos = 1;
        int len = der[pos++] & 0xff;
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 4 || pos + n > der.length) {
                throw new IOException("Bad DER length");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[pos++] & 0xff);
            }
        } else if (len == 0x80) {
            throw new IOException("Indefinite DER length");
        }
        if (len < 0 || pos + len > der.length) {
            throw new IOException("DER length beyond end of token");
        }
        return Arrays.copyOfRange(der, pos, pos + len);
    }

    /** The number of bytes the first DER element in der takes, header included. */
    static int elementLength(byte[] der) throws IOException {
        int contentLength = content(der).length;
        int len = der[1] & 0xff;
        return 2 + (len > 0x80 ? len & 0x7f : 0) + contentLength;
    }

    /** The object inside an explicitly tagged [n] element. */
    static ASN1Primitive explicit(ASN1TaggedObject tagged) throws IOException {
        return ASN1Primitive.fromByteArray(content(tagged.getEncoded()));
    }

    /** The explicitly tagged field [tagNo] of a sequence of tagged fields, or null when absent. */
    static ASN1Primitive field(ASN1Sequence seq, int tagNo) throws IOException {
        for (int i = 0; i < seq.size(); i++) {
            if (seq.getObjectAt(i) instanceof ASN1TaggedObject) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(i);
                if (tagged.getTagNo() == tagNo) {
                    return explicit(tagged);
                }
            }
        }
        return null;
    }

    /** The DER encoding of the element inside the explicitly tagged field [tagNo], or null when absent. */
    static byte[] fieldBytes(ASN1Sequence seq, int tagNo) throws IOException {
        for (int i = 0; i < seq.size(); i++) {
            if (seq.getObjectAt(i) instanceof ASN1TaggedObject) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(i);
                if (tagged.getTagNo() == tagNo) {
                    return content(tagged.getEncoded());
                }
            }
        }
        return null;
    }

    /** Like {@link #field} but fails when the field is missing. */
    static ASN1Primitive required(ASN1Sequence seq, int tagNo) throws IOException {
        ASN1Primitive p = field(seq, tagNo);
        if (p == null) {
            throw new IOException("Missing field [" + tagNo + "]");
        }
        return p;
    }
}
