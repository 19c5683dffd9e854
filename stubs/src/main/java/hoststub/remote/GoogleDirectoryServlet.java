// Stand-in for Google's directory API and its OAuth token endpoint (the outside server the Google
// Workspace connector calls), written for this project: serves the users and groups of the stubs/ data file.
package hoststub.remote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Mounted at e.g. /stubs/google/*; point connector.gsuite.api.url at that mount URL. Serves:
 * <ul>
 * <li>POST /oauth2/v4/token: the JWT-bearer grant of a service account. The JWT's "iss" must be the
 * data file's google serviceAccountId, "sub" its adminAccount, "aud" the token URL, the times
 * current; when google publicKey (PEM) is set, the RS256 signature is checked against it.</li>
 * <li>GET /admin/directory/v1/users (customer = customerId or "my_customer", or domain = the
 * domain of the users' primary email), /admin/directory/v1/groups (domain or customer) and
 * /admin/directory/v1/groups/{id}/members, paged by maxResults and pageToken/nextPageToken. As
 * the real service does, an empty list leaves its field out.</li>
 * </ul>
 * Directory calls need "Authorization: Bearer" with a token from this servlet whose scopes cover the
 * resource. A user's primaryEmail is its "login" in the data file.
 */
public class GoogleDirectoryServlet extends HttpServlet {

    private static final String SCOPE_PREFIX = "https://www.googleapis.com/auth/admin.directory.";
    private static final Pattern MEMBERS_PATH = Pattern.compile("/admin/directory/v1/groups/([^/]+)/members");

    private final File dataFile;
    /**
     * Issued access tokens with their granted scopes.
     */
    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();

    public GoogleDirectoryServlet(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!StubHttp.path(req).equals("/oauth2/v4/token")) {
            StubHttp.writeJson(resp, 404, error(404, "Not Found"));
            return;
        }
        RemoteDirectoryData data = RemoteDirectoryData.read(dataFile);
        JSONObject google = data.getService("google");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(req.getParameter("grant_type"))) {
            StubHttp.writeJson(resp, 400, tokenError("unsupported_grant_type", "Invalid grant_type: " + req.getParameter("grant_type")));
            return;
        }
        String assertion = req.getParameter("assertion");
        String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
        JSONObject header;
        JSONObject claims;
        try {
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            StubHttp.writeJson(resp, 400, tokenError("invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String problem = null;
        if (parts.length != 3 || !"RS256".equals(header.optString("alg"))) {
            problem = "Invalid JWT Signature.";
        } else if (!claims.optString("iss").equals(google.optString("serviceAccountId"))) {
            problem = "Invalid JWT Signature.";
        } else if (!validSignature(google.optString("publicKey", ""), parts)) {
            problem = "Invalid JWT Signature.";
        } else if (!claims.optString("aud").endsWith("/oauth2/v4/token")) {
            problem = "Invalid JWT: Failed audience check.";
        } else if (claims.optLong("exp") <= now || claims.optLong("iat") > now + 60 || claims.optLong("exp") - claims.optLong("iat") > 3600) {
            problem = "Invalid JWT: Token must be a short-lived token (60 minutes) and in a reasonable timeframe.";
        }
        if (problem != null) {
            StubHttp.writeJson(resp, 400, tokenError("invalid_grant", problem));
            return;
        }
        if (!claims.optString("sub").equals(google.optString("adminAccount"))) {
            StubHttp.writeJson(resp, 401, tokenError("unauthorized_client", "Client is unauthorized to retrieve access tokens using this method, or client not authorized for any of the scopes requested."));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Tokens stay in this map for the servlet's lifetime, so they never expire even though
        // expires_in says 3599; real Google access tokens stop working after that time.
        tokens.put(accessToken, new HashSet<>(Arrays.asList(claims.optString("scope").split("\\s+"))));
        StubHttp.writeJson(resp, 200, StubHttp.object("access_token", accessToken, "token_type", "Bearer", "expires_in", 3599));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RemoteDirectoryData data = RemoteDirectoryData.read(dataFile);
        JSONObject google = data.getService("google");
        String path = StubHttp.path(req);
        Map<String, String> params = StubHttp.params(req);

        Matcher members = MEMBERS_PATH.matcher(path);
        String scope = path.equals("/admin/directory/v1/users") ? "user"
                : path.equals("/admin/directory/v1/groups") ? "group"
                : members.matches() ? "group.member" : null;
        if (scope == null) {
            StubHttp.writeJson(resp, 404, error(404, "Not Found"));
            return;
        }
        if (!authorized(req, scope)) {
            StubHttp.writeJson(resp, 401, error(401, "Login Required."));
            return;
        }

        String field;
        List<JSONObject> items = new ArrayList<>();
        if (scope.equals("user")) {
            field = "users";
            String domain = params.get("domain");
            String customer = params.get("customer");
            if (customer != null && !customer.equals("my_customer") && !customer.equals(google.optString("customerId"))) {
                StubHttp.writeJson(resp, 404, error(404, "Resource Not Found: customer"));
                return;
            }
            if (customer == null && domain == null) {
                StubHttp.writeJson(resp, 400, error(400, "Bad Request"));
                return;
            }
            for (JSONObject user : data.getUsers()) {
                if (customer != null || user.getString("login").toLowerCase(Locale.ROOT).endsWith("@" + domain.toLowerCase(Locale.ROOT))) {
                    items.add(googleUser(user));
                }
            }
        } else if (scope.equals("group")) {
            field = "groups";
            String domain = params.get("domain");
            String customer = params.get("customer");
            boolean known = (domain != null && domain.equalsIgnoreCase(google.optString("domain")))
                    || (customer != null && (customer.equals("my_customer") || customer.equals(google.optString("customerId"))));
            if (!known) {
                StubHttp.writeJson(resp, domain == null && customer == null ? 400 : 404, error(domain == null && customer == null ? 400 : 404,
                        domain == null && customer == null ? "Bad Request" : "Domain not found."));
                return;
            }
            data.getGroups().forEach(g -> items.add(googleGroup(g, google.optString("domain"))));
        } else {
            field = "members";
            JSONObject group = data.findGroup(members.group(1));
            if (group == null) {
                StubHttp.writeJson(resp, 404, error(404, "Resource Not Found: groupKey"));
                return;
            }
            for (String id : RemoteDirectoryData.memberIds(group)) {
                JSONObject user = data.findUser(id);
                JSONObject nested = data.findGroup(id);
                if (user != null) {
                    items.add(member(id, user.getString("login"), "USER"));
                } else if (nested != null) {
                    items.add(member(id, groupEmail(nested, google.optString("domain")), "GROUP"));
                }
            }
        }

        int maxResults = StubHttp.intParam(params, "maxResults", data.getPageSize());
        // Here pageToken is the decimal index of the page's first item, and nextPageToken is the
        // next such index; Google's page tokens are opaque strings that the client cannot compute.
        int start = StubHttp.intParam(params, "pageToken", 0);
        if (maxResults < 1 || maxResults > 500 || start < 0) {
            StubHttp.writeJson(resp, 400, error(400, "Invalid Input"));
            return;
        }
        List<JSONObject> page = RemoteDirectoryData.page(items, start, maxResults);
        JSONObject body = StubHttp.object("kind", "admin#directory#" + field);
        if (!page.isEmpty()) {
            body.put(field, StubHttp.array(page));
        }
        if (start + maxResults < items.size()) {
            body.put("nextPageToken", String.valueOf(start + maxResults));
        }
        StubHttp.writeJson(resp, 200, body);
    }

    /**
     * The token must be one this servlet issued, with the resource's scope (or its read-only form).
     */
    private boolean authorized(HttpServletRequest req, String scope) {
        String token = StubHttp.bearerToken(req, "Bearer");
        Set<String> scopes = token == null ? null : tokens.get(token);
        return scopes != null && (scopes.contains(SCOPE_PREFIX + scope) || scopes.contains(SCOPE_PREFIX + scope + ".readonly"));
    }

    /**
     * Always true when no public key is configured; otherwise checks the RS256 signature.
     */
    private static boolean validSignature(String publicKeyPem, String[] parts) {
        if (publicKeyPem.trim().isEmpty()) {
            return true;
        }
        try {
            byte[] der = Base64.getDecoder().decode(publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static JSONObject googleUser(JSONObject user) {
        JSONObject name = new JSONObject();
        name.put("givenName", user.optString("firstName", ""));
        name.put("familyName", user.optString("lastName", ""));
        name.put("fullName", RemoteDirectoryData.displayName(user));
        JSONObject u = new JSONObject();
        u.put("kind", "admin#directory#user");
        u.put("id", user.getString("id"));
        u.put("primaryEmail", user.getString("login"));
        u.put("name", name);
        u.put("suspended", !user.optBoolean("active", true));
        return u;
    }

    private static JSONObject googleGroup(JSONObject group, String domain) {
        JSONObject g = new JSONObject();
        g.put("kind", "admin#directory#group");
        g.put("id", group.getString("id"));
        g.put("email", groupEmail(group, domain));
        g.put("name", group.getString("name"));
        g.put("description", group.optString("description", ""));
        g.put("directMembersCount", String.valueOf(RemoteDirectoryData.memberIds(group).size()));
        return g;
    }

    private static String groupEmail(JSONObject group, String domain) {
        return group.optString("email", group.getString("name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-") + "@" + domain);
    }

    private static JSONObject member(String id, String email, String type) {
        // Every member comes out with role MEMBER and status ACTIVE, whereas Google's directory
        // API also reports OWNER and MANAGER roles.
        return StubHttp.object("kind", "admin#directory#member", "id", id, "email", email, "role", "MEMBER", "type", type, "status", "ACTIVE");
    }

    private static JSONObject error(int code, String message) {
        return StubHttp.object("error", StubHttp.object("code", code, "message", message));
    }

    private static JSONObject tokenError(String error, String description) {
        return StubHttp.object("error", error, "error_description", description);
    }
}
