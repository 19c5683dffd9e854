// Stand-in for the outside SPNEGO library's ticket reader, written for this project from its callers.
package org.simplericity.serberuhs;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

/**
 * The unencrypted parts of a Kerberos AP-REQ (RFC 4120 5.5.1): the realm and service principal name
 * of the ticket, and the encryption type and key version the ticket is encrypted with.
 */
public class DecodedKerberosToken {

    static final String KRB5_OID = "1.2.840.113554.1.2.2";
    static final String KRB5_MS_OID = "1.2.840.48018.1.2.2";

    private static final int TAG_GSS_TOKEN = 0x60;   // [APPLICATION 0] InitialContextToken (RFC 2743 3.1)
    private static final int TAG_AP_REQ = 0x6e;      // [APPLICATION 14] AP-REQ
    private static final int TAG_TICKET = 0x61;      // [APPLICATION 1] Ticket

    private final String realm;
    private final String[] serviceName;
    private final int encType;
    private final int kvno;

    private DecodedKerberosToken(String realm, String[] serviceName, int encType, int kvno) {
        this.realm = realm;
        this.serviceName = serviceName;
        this.encType = encType;
        this.kvno = kvno;
    }

    /**
     * Reads a Kerberos token: either a GSS-API Kerberos token (the OID, a two-byte token id and the
     * AP-REQ) or a bare AP-REQ.
     */
    public static DecodedKerberosToken fromToken(byte[] token) throws IOException {
        byte[] apReq = token;
        if (Der.tag(token) == TAG_GSS_TOKEN) {
            byte[] inner = Der.content(token);
            int oidLength = Der.elementLength(inner);
            String oid = ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOf(inner, oidLength))).getId();
            if (!KRB5_OID.equals(oid) && !KRB5_MS_OID.equals(oid)) {
                throw new IOException("Not a Kerberos token, mechanism " + oid);
            }
            // token id 01 00 is KRB_AP_REQ (RFC 1964 1.1.1)
            if (inner.length < oidLength + 3 || inner[oidLength] != 1 || inner[oidLength + 1] != 0) {
                throw new IOException("Kerberos token is not an AP-REQ");
            }
            apReq = Arrays.copyOfRange(inner, oidLength + 2, inner.length);
        }
        if (Der.tag(apReq) != TAG_AP_REQ) {
            throw new IOException("Not a Kerberos AP-REQ");
        }
        ASN1Sequence req = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(Der.content(apReq)));

        byte[] ticketBytes = Der.fieldBytes(req, 3);
        if (ticketBytes == null || Der.tag(ticketBytes) != TAG_TICKET) {
            throw new IOException("AP-REQ has no ticket");
        }
        ASN1Sequence ticket = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(Der.content(ticketBytes)));

        String realm = ((ASN1String) Der.required(ticket, 1)).getString();

        ASN1Sequence sname = ASN1Sequence.getInstance(Der.required(ticket, 2));
        ASN1Sequence nameStrings = ASN1Sequence.getInstance(Der.required(sname, 1));
        String[] serviceName = new String[nameStrings.size()];
        for (int i = 0; i < serviceName.length; i++) {
            ASN1Encodable part = nameStrings.getObjectAt(i);
            serviceName[i] = ((ASN1String) part).getString();
        }

        ASN1Sequence encPart = ASN1Sequence.getInstance(Der.required(ticket, 3));
        int encType = ASN1Integer.getInstance(Der.required(encPart, 0)).getValue().intValue();
        ASN1Primitive kvnoField = Der.field(encPart, 1);
        int kvno = kvnoField == null ? 0 : ASN1Integer.getInstance(kvnoField).getValue().intValue();

        return new DecodedKerberosToken(realm, serviceName, encType, kvno);
    }

    public String getRealm() {
        return realm;
    }

    /** The first component of the ticket's service principal name, e.g. "HTTP". */
    public String getService() {
        return serviceName.length > 0 ? serviceName[0] : null;
    }

    /** The second component of the ticket's service principal name, usually the host name. */
    public String getHost() {
        return serviceName.length > 1 ? serviceName[1] : null;
    }

    public int getEncType() {
        return encType;
    }

    public int getKvno() {
        return kvno;
    }

    @Override
    public String toString() {
        return String.join("/", serviceName) + "@" + realm + ", enctype " + encType + ", kvno " + kvno;
    }
}
