// Stand-in for an outside OpenID Connect provider, written for this project so that OIDC login can be tried on
// this machine: discovery document, an authorization endpoint that signs in a seeded user by a form, a token
// endpoint issuing an ID token signed with jjwt to its one registered client, JWKS, userinfo and end-session.
package hoststub;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Served at /stubs/oidc/*; the issuer is the base URL followed by /stubs/oidc. One client is registered (id, secret,
 * redirect URI); the token endpoint takes its credentials by either method, or only by the one that the discovery URL's
 * query parameter token_endpoint_auth_method names (the discovery document then lists that one).
 */
public class OidcProviderServlet extends HttpServlet {
    private static final String KID = "stub-key";

    private final CrowdService crowdService;
    private final String issuer;
    private final KeyPair keys;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public OidcProviderServlet(CrowdService crowdService, String issuer, String clientId, String clientSecret, String redirectUri)
            throws NoSuchAlgorithmException {
        this.crowdService = crowdService;
        this.issuer = issuer;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        switch (path) {
            case "/.well-known/openid-configuration":
                String method = req.getParameter("token_endpoint_auth_method");
                json(resp, new JSONObject().put("issuer", issuer)
                        .put("authorization_endpoint", issuer + "/authorize")
                        .put("token_endpoint", issuer + "/token" + (method != null ? "?token_endpoint_auth_method=" + enc(method) : ""))
                        .put("userinfo_endpoint", issuer + "/userinfo").put("jwks_uri", issuer + "/jwks")
                        .put("end_session_endpoint", issuer + "/logout")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("token_endpoint_auth_methods_supported", method != null ? new JSONArray().put(method)
                                : new JSONArray().put("client_secret_basic").put("client_secret_post"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256")));
                return;
            case "/authorize":
                if (registered(req, resp)) {
                    loginForm(req, resp, "");
                }
                return;
            case "/jwks":
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                json(resp, new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("kty", "RSA").put("use", "sig")
                        .put("kid", KID).put("alg", "RS256").put("n", b64(key.getModulus())).put("e", b64(key.getPublicExponent())))));
                return;
            case "/userinfo":
                String auth = String.valueOf(req.getHeader("Authorization"));
                String name = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
                if (name == null || crowdService.getUser(name) == null) {
                    resp.sendError(401);
                    return;
                }
                json(resp, claims(crowdService.getUser(name)));
                return;
            case "/logout":
                String back = req.getParameter("post_logout_redirect_uri");
                if (back != null) {
                    resp.sendRedirect(back);
                } else {
                    resp.setContentType("text/plain");
                    resp.getWriter().write("Signed out");
                }
                return;
            default:
                resp.sendError(404);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        if (path.equals("/authorize")) {
            if (!registered(req, resp)) {
                return;
            }
            User user;
            try {
                user = crowdService.authenticate(req.getParameter("username"), req.getParameter("password"));
            } catch (Exception e) {
                user = null;
            }
            if (user == null) {
                loginForm(req, resp, "Wrong user name or password.");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, Map.of("user", user.getName(), "client_id", req.getParameter("client_id"),
                    "nonce", String.valueOf(req.getParameter("nonce"))));
            String redirect = req.getParameter("redirect_uri");
            resp.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code) + "&state=" + enc(req.getParameter("state")));
        } else if (path.equals("/token")) {
            String auth = String.valueOf(req.getHeader("Authorization"));
            boolean basic = auth.startsWith("Basic ");
            String[] client = basic ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                    : new String[] {req.getParameter("client_id"), req.getParameter("client_secret")};
            String only = req.getParameter("token_endpoint_auth_method");
            if (client.length < 2 || !clientId.equals(client[0]) || !clientSecret.equals(client[1])
                    || only != null && !only.equals(basic ? "client_secret_basic" : "client_secret_post")) {
                resp.setStatus(401);
                json(resp, new JSONObject().put("error", "invalid_client"));
                return;
            }
            Map<String, String> grant = codes.remove(String.valueOf(req.getParameter("code")));
            if (grant == null || !redirectUri.equals(req.getParameter("redirect_uri"))) {
                resp.setStatus(400);
                json(resp, new JSONObject().put("error", "invalid_grant"));
                return;
            }
            User user = crowdService.getUser(grant.get("user"));
            String accessToken = UUID.randomUUID().toString();
            accessTokens.put(accessToken, user.getName());
            String idToken = Jwts.builder().setHeaderParam("kid", KID).setIssuer(issuer).setSubject(user.getName())
                    .setAudience(grant.get("client_id")).claim("nonce", grant.get("nonce"))
                    .claim("email", user.getEmailAddress()).claim("name", user.getDisplayName())
                    .claim("preferred_username", user.getName())
                    .setIssuedAt(new Date()).setExpiration(new Date(System.currentTimeMillis() + 300_000))
                    .signWith(keys.getPrivate(), SignatureAlgorithm.RS256).compact();
            json(resp, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                    .put("expires_in", 300).put("id_token", idToken));
        } else {
            resp.sendError(404);
        }
    }

    /** False, with a 400 and no redirect, for a client or redirect URI other than the registered one. */
    private boolean registered(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (clientId.equals(req.getParameter("client_id")) && redirectUri.equals(req.getParameter("redirect_uri"))) {
            return true;
        }
        resp.sendError(400, "Unknown client or redirect URI");
        return false;
    }

    private JSONObject claims(User user) {
        return new JSONObject().put("sub", user.getName()).put("email", user.getEmailAddress())
                .put("name", user.getDisplayName()).put("preferred_username", user.getName());
    }

    private void loginForm(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
        StringBuilder hidden = new StringBuilder();
        for (String name : new String[] {"client_id", "redirect_uri", "state", "nonce", "scope"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(StringEscapeUtils.escapeHtml4(String.valueOf(req.getParameter(name)))).append("\">");
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<html><body><h1>OpenID Connect provider (stand-in)</h1><p>" + message + "</p>"
                + "<form method=\"post\" action=\"" + issuer + "/authorize\">" + hidden
                + "<label>User name <input name=\"username\"></label> <label>Password <input type=\"password\" name=\"password\"></label>"
                + " <button type=\"submit\">Sign in</button></form></body></html>");
    }

    private static void json(HttpServletResponse resp, JSONObject body) throws IOException {
        resp.setContentType("application/json");
        resp.getWriter().write(body.toString());
    }

    private static String b64(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(bytes, start, bytes.length));
    }

    private static String enc(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
