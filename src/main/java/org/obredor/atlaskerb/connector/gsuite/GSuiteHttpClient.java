/*
 * Obtains bearer tokens for Google's directory API and tells the shared HTTP client base how to
 * spot and wait out rate limiting. createAuthContext builds a signed JWT assertion whose issuer is
 * the service account, subject the admin address, audience the token URL, and scope the read-only
 * scopes. It posts the assertion to the token endpoint and turns the returned access token into
 * Authorization and Accept headers. The private key is parsed again from its PEM text each time an
 * assertion is signed.
 */
package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.obredor.atlaskerb.connector.AbstractConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls Google's directory API as a service account acting for an admin account: a JWT signed with
 * the service account's private key (RS256) is exchanged at the token endpoint
 * ("&lt;api base&gt;/oauth2/v4/token") for a bearer token with read-only directory scopes.
 */
public class GSuiteHttpClient extends AbstractConnectorHttpClient {

    private static final Logger log = LoggerFactory.getLogger(GSuiteHttpClient.class);
    private static final String SCOPES = "https://www.googleapis.com/auth/admin.directory.user.readonly "
            + "https://www.googleapis.com/auth/admin.directory.group.readonly "
            + "https://www.googleapis.com/auth/admin.directory.group.member.readonly";
    private static final int TOO_MANY_REQUESTS = 429;

    private final String tokenUrl;
    private final String adminAccountAddress;
    private final String serviceAccountId;
    private final String privateKey;

    /**
     * @param privateKey the service account's PKCS#8 key, PEM text as in its JSON key file
     */
    public GSuiteHttpClient(String apiBaseUrl, String adminAccountAddress, String serviceAccountId, String privateKey) {
        // The same string both addresses the token request and becomes the JWT's aud claim.
        this.tokenUrl = apiBaseUrl + "/oauth2/v4/token";
        this.adminAccountAddress = adminAccountAddress;
        this.serviceAccountId = serviceAccountId;
        this.privateKey = privateKey;
    }

    @Override
    protected AuthContext createAuthContext() throws InterruptedException {
        try {
            log.debug("Connecting to {}", tokenUrl);
            HttpURLConnection con = ConnectorIOUtil.openConnection(tokenUrl);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
            // A fresh assertion is built per token request, so iat and exp follow the time of the
            // call; the grant type URN contains colons and is URL-encoded like the assertion.
            String body = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8.name())
                    + "&assertion=" + URLEncoder.encode(createAssertion(), StandardCharsets.UTF_8.name());
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 answer goes to throwJsonException instead of being parsed as a token.
            if (con.getResponseCode() != 200) {
                throwJsonException(con);
            }
            JSONObject tokenJson;
            try (InputStream in = con.getInputStream()) {
                tokenJson = new JSONObject(ConnectorIOUtil.toString(in, StandardCharsets.UTF_8.name()));
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + tokenJson.getString("access_token"));
            headers.put("Accept", "application/json");
            return new ConnectorHttpClient.AuthContext(headers);
        } catch (IOException e) {
            // I/O failures become unchecked because createAuthContext only declares
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }

    private String createAssertion() {
        // JWT times are whole seconds since the epoch; exp is one hour later, so iat 1700000000
        // gives exp 1700003600.
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        JSONObject claims = new JSONObject();
        claims.put("iss", serviceAccountId);
        claims.put("sub", adminAccountAddress);
        claims.put("scope", SCOPES);
        claims.put("aud", tokenUrl);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        // The signing input is base64url(header) + "." + base64url(claims); the RS256 signature
        // over its ASCII bytes is appended as the third dot-separated part.
        String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(readPrivateKey());
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + base64Url(signature.sign());
        } catch (GeneralSecurityException e) {
            // An unparsable key or unavailable algorithm becomes an unchecked
            // IllegalArgumentException, which leaves createAuthContext unwrapped; a bad base64
            // body throws IllegalArgumentException from the decoder directly.
            throw new IllegalArgumentException("Invalid service account private key", e);
        }
    }

    private PrivateKey readPrivateKey() throws GeneralSecurityException {
        // Strips the BEGIN/END marker lines, any literal backslash-n pairs left from JSON
        // escaping, and all whitespace, leaving only the base64 body of the PKCS#8 DER key.
        String base64 = privateKey
                .replaceAll("-----[A-Z ]+-----", "")
                .replace("\\n", "")
                .replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static String base64Url(byte[] bytes) {
        // JWT parts use the URL-safe base64 alphabet with no '=' padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    protected boolean isRateLimitExceeded(HttpURLConnection conn) throws IOException {
        // Only status 429 counts as rate limiting here.
        return conn.getResponseCode() == TOO_MANY_REQUESTS;
    }

    @Override
    protected void waitForRateLimit(HttpURLConnection conn) throws InterruptedException {
        // Google asks clients to back off; one second per attempt is enough for the two retries.
        log.debug("Google API rate limit reached, waiting");
        Thread.sleep(1000);
    }
}
