// Stand-in for Okta's management API (the outside server the Okta connector calls), written for this
// project: serves the users and groups of the stubs/ data file.
package hoststub.remote;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Mounted at e.g. /stubs/okta/*; point connector.okta.url at that mount URL. Serves GET
 * /api/v1/users, /api/v1/groups and /api/v1/groups/{id}/users, each a JSON array paged by "limit"
 * and an "after" cursor (the id of the last item of the previous page), with the next page in a
 * Link header with rel="next". Calls need "Authorization: SSWS" with the data file's "okta" token.
 * Users whose "active" is false have the status SUSPENDED.
 */
public class OktaApiServlet extends HttpServlet {

    private static final Pattern GROUP_USERS = Pattern.compile("/api/v1/groups/([^/]+)/users");

    private final File dataFile;

    public OktaApiServlet(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RemoteDirectoryData data = RemoteDirectoryData.read(dataFile);
        String token = StubHttp.bearerToken(req, "SSWS");
        if (token == null || !token.equals(data.getService("okta").optString("token", null))) {
            StubHttp.writeJson(resp, 401, error("E0000011", "Invalid token provided"));
            return;
        }

        String path = StubHttp.path(req);
        List<JSONObject> items = new ArrayList<>();
        Matcher groupUsers = GROUP_USERS.matcher(path);
        if (path.equals("/api/v1/users")) {
            data.getUsers().forEach(u -> items.add(oktaUser(u)));
        } else if (path.equals("/api/v1/groups")) {
            data.getGroups().forEach(g -> items.add(oktaGroup(g)));
        } else if (groupUsers.matches()) {
            JSONObject group = data.findGroup(groupUsers.group(1));
            if (group == null) {
                StubHttp.writeJson(resp, 404, error("E0000007", "Not found: Resource not found: " + groupUsers.group(1) + " (UserGroup)"));
                return;
            }
            for (String id : RemoteDirectoryData.memberIds(group)) {
                JSONObject user = data.findUser(id);
                if (user != null) {
                    items.add(oktaUser(user));
                }
            }
        } else {
            StubHttp.writeJson(resp, 404, error("E0000022", "The endpoint does not support the provided HTTP method"));
            return;
        }

        Map<String, String> params = StubHttp.params(req);
        int limit = StubHttp.intParam(params, "limit", data.getPageSize());
        // Any limit above zero is served in full; this stub sets no upper cap, whereas Okta caps
        // limit.
        if (limit < 1) {
            StubHttp.writeJson(resp, 400, error("E0000001", "Api validation failed: limit"));
            return;
        }
        int start = 0;
        String after = params.get("after");
        if (after != null) {
            start = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (after.equals(items.get(i).getString("id"))) {
                    start = i + 1;
                }
            }
        }
        List<JSONObject> page = RemoteDirectoryData.page(items, start, limit);

        String self = StubHttp.mountUrl(req) + path;
        resp.addHeader("Link", "<" + self + (params.isEmpty() ? "" : "?" + StubHttp.query(params)) + ">; rel=\"self\"");
        if (start + limit < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(params);
            next.put("limit", String.valueOf(limit));
            next.put("after", page.get(page.size() - 1).getString("id"));
            resp.addHeader("Link", "<" + self + "?" + StubHttp.query(next) + ">; rel=\"next\"");
        }
        StubHttp.writeJson(resp, 200, StubHttp.array(page));
    }

    private static JSONObject oktaUser(JSONObject user) {
        JSONObject profile = new JSONObject();
        profile.put("firstName", user.optString("firstName", ""));
        profile.put("lastName", user.optString("lastName", ""));
        profile.put("email", user.optString("email", user.optString("login")));
        profile.put("login", user.getString("login"));
        JSONObject u = new JSONObject();
        u.put("id", user.getString("id"));
        // Only ACTIVE and SUSPENDED are produced, whereas Okta also has statuses such as STAGED,
        // PROVISIONED and DEPROVISIONED.
        u.put("status", user.optBoolean("active", true) ? "ACTIVE" : "SUSPENDED");
        u.put("profile", profile);
        return u;
    }

    private static JSONObject oktaGroup(JSONObject group) {
        JSONObject g = new JSONObject();
        g.put("id", group.getString("id"));
        // Every group is typed OKTA_GROUP, while Okta also returns APP_GROUP and BUILT_IN groups.
        g.put("type", "OKTA_GROUP");
        g.put("profile", StubHttp.object("name", group.getString("name"), "description", group.optString("description", "")));
        return g;
    }

    private static JSONObject error(String code, String summary) {
        return StubHttp.object("errorCode", code, "errorSummary", summary);
    }
}
