// Stand-in for Microsoft Graph and its token endpoint (the outside server the Azure AD connector calls),
// written for this project: serves the users and groups of the stubs/ data file.
package hoststub.remote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mounted at e.g. /stubs/graph/*; point both connector.azure.login.url and connector.azure.graph.url
 * at that mount URL. Serves:
 * <ul>
 * <li>POST /{tenant}/oauth2/v2.0/token: client-credentials grant checked against the data file's
 * "azure" tenantId, applicationId and applicationSecret; answers a bearer token.</li>
 * <li>GET /v1.0/users, /v1.0/groups, /v1.0/groups/{id}/members with $select, $top, $filter
 * ("property eq value", joined by "and") and paging by "@odata.nextLink" ($skiptoken).</li>
 * <li>POST /v1.0/$batch: up to 20 GET sub-requests to the same resources.</li>
 * </ul>
 * Every /v1.0 call needs "Authorization: Bearer" with a token this servlet handed out.
 */
public class GraphApiServlet extends HttpServlet {

    private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern MEMBERS_PATH = Pattern.compile("groups/([^/]+)/members");
    /**
     * The filter takes only "property eq value" with a quoted string or true/false, joined by
     * "and"; Microsoft Graph also accepts other operators such as ne and startswith, as well as
     * "or".
     */
    private static final Pattern FILTER_CLAUSE = Pattern.compile("\\s*(\\w+)\\s+eq\\s+('([^']*)'|true|false)\\s*");
    private static final int MAX_BATCH = 20;

    private final File dataFile;
    /**
     * Handed-out tokens are never removed, so they stay valid for the servlet's lifetime, although
     * expires_in says 3599 seconds, unlike Microsoft Graph tokens, which expire.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public GraphApiServlet(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RemoteDirectoryData data = RemoteDirectoryData.read(dataFile);
        String path = StubHttp.path(req);
        Matcher token = TOKEN_PATH.matcher(path);
        if (token.matches()) {
            issueToken(req, resp, data, StubHttp.decode(token.group(1)));
        } else if (path.equals("/v1.0/$batch")) {
            if (authorized(req, resp)) {
                batch(req, resp, data);
            }
        } else {
            StubHttp.writeJson(resp, 404, error("Request_UnsupportedQuery", "Unsupported resource " + path));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = StubHttp.path(req);
        if (!path.startsWith("/v1.0/")) {
            StubHttp.writeJson(resp, 404, error("Request_UnsupportedQuery", "Unsupported resource " + path));
            return;
        }
        if (!authorized(req, resp)) {
            return;
        }
        RemoteDirectoryData data = RemoteDirectoryData.read(dataFile);
        Answer answer = answer(data, path.substring("/v1.0/".length()), StubHttp.params(req), StubHttp.mountUrl(req) + "/v1.0/");
        StubHttp.writeJson(resp, answer.status, answer.body);
    }

    private void issueToken(HttpServletRequest req, HttpServletResponse resp, RemoteDirectoryData data, String tenant) throws IOException {
        JSONObject azure = data.getService("azure");
        if (!tenant.equals(azure.optString("tenantId"))) {
            StubHttp.writeJson(resp, 400, tokenError("invalid_request", "AADSTS90002: Tenant '" + tenant + "' not found."));
        } else if (!"client_credentials".equals(req.getParameter("grant_type"))) {
            StubHttp.writeJson(resp, 400, tokenError("unsupported_grant_type", "AADSTS70003: The grant type is not supported."));
        } else if (!azure.optString("applicationId").equals(req.getParameter("client_id"))) {
            StubHttp.writeJson(resp, 400, tokenError("unauthorized_client", "AADSTS700016: Application with identifier '"
                    + req.getParameter("client_id") + "' was not found in the directory."));
        } else if (!azure.optString("applicationSecret").equals(req.getParameter("client_secret"))) {
            StubHttp.writeJson(resp, 401, tokenError("invalid_client", "AADSTS7000215: Invalid client secret provided."));
        } else if (req.getParameter("scope") == null || !req.getParameter("scope").endsWith("/.default")) {
            StubHttp.writeJson(resp, 400, tokenError("invalid_scope", "AADSTS1002012: The provided value for scope is not valid."));
        } else {
            String accessToken = UUID.randomUUID().toString();
            tokens.add(accessToken);
            StubHttp.writeJson(resp, 200, StubHttp.object("token_type", "Bearer", "expires_in", 3599, "access_token", accessToken));
        }
    }

    private boolean authorized(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String token = StubHttp.bearerToken(req, "Bearer");
        if (token == null || !tokens.contains(token)) {
            StubHttp.writeJson(resp, 401, error("InvalidAuthenticationToken", token == null ? "Access token is empty." : "Access token validation failure."));
            return false;
        }
        return true;
    }

    private void batch(HttpServletRequest req, HttpServletResponse resp, RemoteDirectoryData data) throws IOException {
        JSONObject body = new JSONObject(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8));
        JSONArray requests = body.optJSONArray("requests");
        if (requests == null || requests.length() > MAX_BATCH) {
            StubHttp.writeJson(resp, 400, error("BadRequest", "A batch must hold between 1 and " + MAX_BATCH + " requests."));
            return;
        }
        String versionRoot = StubHttp.mountUrl(req) + "/v1.0/";
        String mountPath = (req.getContextPath() + req.getServletPath()).replaceFirst("^/", "") + "/";
        JSONArray responses = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            Answer answer;
            // Only GET sub-requests are served, unlike Microsoft Graph batching, which also
            // carries POST, PATCH and DELETE.
            if (!"GET".equals(request.optString("method"))) {
                answer = new Answer(405, error("BadRequest", "Only GET is supported in a batch here."));
            } else {
                // Sub-request URLs are relative to the version root; a leading mount path (present when
                // the connector's base URL has a path) and "v1.0/" are taken off.
                String url = request.getString("url").replaceFirst("^/", "");
                if (!mountPath.equals("/") && url.startsWith(mountPath)) url = url.substring(mountPath.length());
                if (url.startsWith("v1.0/")) url = url.substring("v1.0/".length());
                int q = url.indexOf('?');
                answer = answer(data, q < 0 ? url : url.substring(0, q), StubHttp.parseQuery(q < 0 ? null : url.substring(q + 1)), versionRoot);
            }
            responses.put(StubHttp.object("id", request.getString("id"), "status", answer.status,
                    "headers", StubHttp.object("Content-Type", "application/json"), "body", answer.body));
        }
        StubHttp.writeJson(resp, 200, StubHttp.object("responses", responses));
    }

    /**
     * One GET on a resource below the version root, e.g. "users" or "groups/{id}/members".
     */
    private Answer answer(RemoteDirectoryData data, String resource, Map<String, String> params, String versionRoot) {
        List<JSONObject> items = new ArrayList<>();
        Matcher members = MEMBERS_PATH.matcher(resource);
        if (resource.equals("users")) {
            data.getUsers().forEach(u -> items.add(graphUser(u)));
        } else if (resource.equals("groups")) {
            data.getGroups().forEach(g -> items.add(graphGroup(g)));
        } else if (members.matches()) {
            JSONObject group = data.findGroup(members.group(1));
            if (group == null) {
                return new Answer(404, error("Request_ResourceNotFound", "Resource '" + members.group(1) + "' does not exist or one of its queried reference-property objects are not present."));
            }
            for (String id : RemoteDirectoryData.memberIds(group)) {
                JSONObject user = data.findUser(id);
                JSONObject nested = data.findGroup(id);
                if (user != null) {
                    items.add(graphUser(user).put("@odata.type", "#microsoft.graph.user"));
                } else if (nested != null) {
                    items.add(graphGroup(nested).put("@odata.type", "#microsoft.graph.group"));
                }
            }
        } else {
            return new Answer(400, error("Request_UnsupportedQuery", "Unsupported resource " + resource));
        }

        String filter = params.get("$filter");
        if (filter != null) {
            List<String[]> clauses = new ArrayList<>();
            for (String clause : filter.split("\\s+and\\s+")) {
                Matcher m = FILTER_CLAUSE.matcher(clause);
                if (!m.matches()) {
                    return new Answer(400, error("Request_UnsupportedQuery", "Unsupported filter clause: " + clause));
                }
                clauses.add(new String[]{m.group(1), m.group(3) != null ? m.group(3) : m.group(2)});
            }
            items.removeIf(item -> clauses.stream().anyMatch(c -> !c[1].equals(String.valueOf(item.opt(c[0])))));
        }

        int top = StubHttp.intParam(params, "$top", data.getPageSize());
        // $skiptoken is a plain decimal offset into the filtered list, whereas Microsoft Graph
        // skip tokens are opaque.
        int skip = StubHttp.intParam(params, "$skiptoken", 0);
        if (top < 1 || top > 999 || skip < 0) {
            return new Answer(400, error("Request_BadRequest", "Invalid value for $top or $skiptoken."));
        }
        List<JSONObject> page = RemoteDirectoryData.page(items, skip, top);

        String select = params.get("$select");
        if (select != null) {
            List<JSONObject> selected = new ArrayList<>();
            for (JSONObject item : page) {
                JSONObject s = new JSONObject();
                s.put("id", item.get("id"));
                if (item.has("@odata.type")) s.put("@odata.type", item.get("@odata.type"));
                for (String key : select.split(",")) {
                    if (item.has(key.trim())) s.put(key.trim(), item.get(key.trim()));
                }
                selected.add(s);
            }
            page = selected;
        }

        JSONObject body = StubHttp.object("@odata.context", versionRoot + "$metadata#" + resource, "value", StubHttp.array(page));
        if (skip + top < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(params);
            next.put("$skiptoken", String.valueOf(skip + top));
            body.put("@odata.nextLink", versionRoot + resource + "?" + StubHttp.query(next));
        }
        return new Answer(200, body);
    }

    private static JSONObject graphUser(JSONObject user) {
        JSONObject u = new JSONObject();
        u.put("id", user.getString("id"));
        u.put("userPrincipalName", user.has("login") ? user.get("login") : JSONObject.NULL);
        u.put("mail", user.has("email") ? user.get("email") : JSONObject.NULL);
        u.put("givenName", user.optString("firstName", ""));
        u.put("surname", user.optString("lastName", ""));
        u.put("displayName", RemoteDirectoryData.displayName(user));
        u.put("accountEnabled", user.optBoolean("active", true));
        u.put("userType", user.optBoolean("guest", false) ? "Guest" : "Member");
        return u;
    }

    private static JSONObject graphGroup(JSONObject group) {
        JSONObject g = new JSONObject();
        g.put("id", group.getString("id"));
        g.put("displayName", group.getString("name"));
        g.put("description", group.has("description") ? group.get("description") : JSONObject.NULL);
        g.put("securityEnabled", group.optBoolean("security", true));
        // Every group gets mailEnabled false and empty groupTypes, so none shows up as a
        // mail-enabled or Unified group, both of which Microsoft Graph can return.
        g.put("mailEnabled", false);
        g.put("groupTypes", new JSONArray());
        return g;
    }

    private static JSONObject error(String code, String message) {
        return StubHttp.object("error", StubHttp.object("code", code, "message", message));
    }

    private static JSONObject tokenError(String error, String description) {
        return StubHttp.object("error", error, "error_description", description);
    }

    private static final class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
