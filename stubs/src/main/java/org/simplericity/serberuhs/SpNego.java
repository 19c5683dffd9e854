// Stand-in for the outside SPNEGO library, written for this project from its callers.
package org.simplericity.serberuhs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Accepts one HTTP Negotiate (RFC 4559) request with the JDK's GSS-API, acting as the service
 * principal whose keys the given Subject holds. One instance serves one request: after
 * {@link #negotiate} the result, the client principal or the failure, and the Kerberos token sent
 * by the client can be read from it.
 */
public class SpNego {

    static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    static final String NTLM_OID = "1.3.6.1.4.1.311.2.2.10";
    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    private static final byte[] NTLMSSP = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    private static final String NEGOTIATE = "Negotiate";

    private SpNegoResult result;
    private String authorizedPrincipal;
    private Exception exception;
    private byte[] kerberosToken;

    /** The client sent an SPNEGO token wrapping an NTLM token. */
    public static class NtlmTokenException extends Exception {
        public NtlmTokenException(String message) {
            super(message);
        }
    }

    /** The client sent a bare NTLM token as its Negotiate token. */
    public static class DirectNtlmTokenException extends Exception {
        public DirectNtlmTokenException(String message) {
            super(message);
        }
    }

    /** The client sent an SPNEGO token that carries no Kerberos token. */
    public static class NoKerberosMechException extends Exception {
        public NoKerberosMechException(String message) {
            super(message);
        }
    }

    /**
     * Reads the Authorization header of the request and, for a Negotiate token, accepts it as the
     * service principal held in the subject. Where the client has to send a (different) token,
     * answers 401 with "WWW-Authenticate: Negotiate".
     */
    public void negotiate(Subject subject, HttpServletRequest request, HttpServletResponse response) {
        result = null;
        authorizedPrincipal = null;
        exception = null;
        kerberosToken = null;

        String atz = request.getHeader("Authorization");
        if (atz == null || !startsWithScheme(atz, NEGOTIATE)) {
            if (atz != null && startsWithScheme(atz, "Basic")) {
                result = SpNegoResult.WRONG_TOKEN_BASIC;
            } else if (atz != null && startsWithScheme(atz, "NTLM")) {
                result = SpNegoResult.WRONG_TOKEN_NTLM;
            } else {
                result = SpNegoResult.WRONG_TOKEN_NOT_NEGOTIATE;
            }
            askForNegotiate(response, null);
            return;
        }

        byte[] token;
        try {
            token = Base64.getDecoder().decode(atz.substring(NEGOTIATE.length()).trim());
        } catch (IllegalArgumentException e) {
            result = SpNegoResult.FAILED_PARSING_TOKEN;
            exception = e;
            return;
        }

        try {
            kerberosToken = getKerberosToken(token);
        } catch (NtlmTokenException | DirectNtlmTokenException e) {
            result = SpNegoResult.WRONG_TOKEN_NTLM;
            exception = e;
            askForNegotiate(response, null);
            return;
        } catch (NoKerberosMechException e) {
            // Left to GSS-API, which refuses it or answers with the mechanism it wants
        } catch (IOException | RuntimeException e) {
            result = SpNegoResult.FAILED_PARSING_TOKEN;
            exception = e;
            return;
        }

        try {
            Subject.doAs(subject, (PrivilegedExceptionAction<Void>) () -> {
                accept(subject, token, response);
                return null;
            });
        } catch (PrivilegedActionException e) {
            result = SpNegoResult.AUTHORIZATION_FAILED;
            exception = e.getException();
        }
    }

    private void accept(Subject subject, byte[] token, HttpServletResponse response) throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        GSSName serviceName = null;
        if (subject != null) {
            Set<KerberosPrincipal> principals = subject.getPrincipals(KerberosPrincipal.class);
            if (principals.size() == 1) {
                serviceName = manager.createName(principals.iterator().next().getName(), new Oid(KRB5_PRINCIPAL_NAME_OID));
            }
        }
        GSSCredential credential = manager.createCredential(serviceName, GSSCredential.INDEFINITE_LIFETIME,
                new Oid[]{new Oid(SPNEGO_OID), new Oid(DecodedKerberosToken.KRB5_OID)}, GSSCredential.ACCEPT_ONLY);
        GSSContext context = manager.createContext(credential);
        try {
            byte[] reply = context.acceptSecContext(token, 0, token.length);
            if (context.isEstablished()) {
                authorizedPrincipal = context.getSrcName().toString();
                result = SpNegoResult.AUTHORIZED;
                if (reply != null && reply.length > 0) {
                    response.setHeader("WWW-Authenticate", NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
                }
            } else {
                // This instance ends with the request, so a second round could not continue this
                // context; the client is told what the mechanism wants and the attempt fails.
                askForNegotiate(response, reply);
                result = SpNegoResult.AUTHORIZATION_FAILED;
                exception = new GSSException(GSSException.FAILURE, 0, "The client token did not complete the negotiation in one round");
            }
        } finally {
            context.dispose();
        }
    }

    private static void askForNegotiate(HttpServletResponse response, byte[] reply) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("WWW-Authenticate", reply == null || reply.length == 0
                ? NEGOTIATE : NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
    }

    private static boolean startsWithScheme(String header, String scheme) {
        return header.regionMatches(true, 0, scheme, 0, scheme.length())
                && (header.length() == scheme.length() || header.charAt(scheme.length()) == ' ');
    }

    /**
     * Returns the Kerberos token (the GSS-API Kerberos token with its AP-REQ) carried by a
     * Negotiate token, which is either a Kerberos token itself or an SPNEGO token wrapping one.
     */
    public byte[] getKerberosToken(byte[] token) throws IOException, NtlmTokenException, DirectNtlmTokenException, NoKerberosMechException {
        if (isNtlm(token)) {
            throw new DirectNtlmTokenException("The Negotiate token is an NTLM token");
        }
        int tag = Der.tag(token);
        if (tag == 0x60) {
            byte[] inner = Der.content(token);
            int oidLength = Der.elementLength(inner);
            String oid = ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOf(inner, oidLength))).getId();
            if (isKerberos(oid)) {
                return token;
            }
            if (!SPNEGO_OID.equals(oid)) {
                throw new NoKerberosMechException("The Negotiate token is for mechanism " + oid);
            }
            return fromNegotiationToken(Arrays.copyOfRange(inner, oidLength, inner.length));
        } else if (tag == 0xa1) {
            // A later SPNEGO token (NegTokenResp) comes without the GSS-API header
            return fromNegotiationToken(token);
        }
        throw new IOException("The Negotiate token is not a GSS-API token");
    }

    /** The Kerberos token of the last {@link #negotiate} call, or null when it had none. */
    public byte[] getKerberosToken() {
        return kerberosToken;
    }

    /**
     * NegotiationToken ::= CHOICE { negTokenInit [0] NegTokenInit, negTokenResp [1] NegTokenResp }
     * (RFC 4178 4.2); the mechanism token is field [2] of both.
     */
    private byte[] fromNegotiationToken(byte[] der) throws IOException, NtlmTokenException, NoKerberosMechException {
        ASN1TaggedObject choice = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(der));
        ASN1Sequence seq = ASN1Sequence.getInstance(Der.explicit(choice));
        String firstMech = null;
        if (choice.getTagNo() == 0) {
            ASN1Primitive mechTypes = Der.field(seq, 0);
            if (mechTypes != null && ASN1Sequence.getInstance(mechTypes).size() > 0) {
                ASN1Encodable first = ASN1Sequence.getInstance(mechTypes).getObjectAt(0);
                firstMech = ASN1ObjectIdentifier.getInstance(first).getId();
            }
        } else if (choice.getTagNo() == 1) {
            ASN1Primitive supportedMech = Der.field(seq, 1);
            if (supportedMech != null) {
                firstMech = ASN1ObjectIdentifier.getInstance(supportedMech).getId();
            }
        } else {
            throw new IOException("Unknown SPNEGO token [" + choice.getTagNo() + "]");
        }

        ASN1Primitive mechToken = Der.field(seq, 2);
        byte[] inner = mechToken == null ? null : ASN1OctetString.getInstance(mechToken).getOctets();
        if ((inner != null && isNtlm(inner)) || NTLM_OID.equals(firstMech)) {
            throw new NtlmTokenException("The SPNEGO token wraps an NTLM token");
        }
        if (inner != null && inner.length > 2 && (inner[0] & 0xff) == 0x60) {
            byte[] content = Der.content(inner);
            int oidLength = Der.elementLength(content);
            String oid = ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(Arrays.copyOf(content, oidLength))).getId();
            if (isKerberos(oid)) {
                return inner;
            }
        } else if (inner != null && inner.length > 2 && (inner[0] & 0xff) == 0x6e && isKerberos(firstMech)) {
            // A bare AP-REQ
            return inner;
        }
        throw new NoKerberosMechException("The SPNEGO token carries no Kerberos token" + (firstMech == null ? "" : ", mechanism " + firstMech));
    }

    private static boolean isKerberos(String oid) {
        return DecodedKerberosToken.KRB5_OID.equals(oid) || DecodedKerberosToken.KRB5_MS_OID.equals(oid);
    }

    private static boolean isNtlm(byte[] token) {
        return token.length >= NTLMSSP.length && Arrays.equals(Arrays.copyOf(token, NTLMSSP.length), NTLMSSP);
    }

    public SpNegoResult getResult() {
        return result;
    }

    /** The client principal, e.g. "user@EXAMPLE.COM", when the result is AUTHORIZED. */
    public String getAuthorizedPrincipal() {
        return authorizedPrincipal;
    }

    /** Why the token was refused, when the result is AUTHORIZATION_FAILED or FAILED_PARSING_TOKEN. */
    public Exception getException() {
        return exception;
    }
}
