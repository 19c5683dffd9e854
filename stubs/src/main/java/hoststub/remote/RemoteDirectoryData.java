// Stand-in for the outside directory services (Microsoft Graph, Okta's API, Google's directory API),
// written for this project: the users, groups and credentials they serve, read from one JSON data file.
package hoststub.remote;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data file (e.g. stubs/remote-directory.json) is read again on every request, so a test can
 * change it between calls. Its layout:
 * <pre>
 * { "pageSize": 2,
 *   "azure":  { "tenantId", "applicationId", "applicationSecret" },
 *   "okta":   { "token" },
 *   "google": { "domain", "customerId", "serviceAccountId", "adminAccount", "publicKey" (PEM, optional) },
 *   "users":  [ { "id", "login", "email", "firstName", "lastName", "displayName", "active", "guest" } ],
 *   "groups": [ { "id", "name", "description", "security", "members": [ user or group ids ] } ] }
 * </pre>
 * "pageSize" is the page size a service uses when the client asks for none.
 */
public class RemoteDirectoryData {

    private final JSONObject root;

    private RemoteDirectoryData(JSONObject root) {
        this.root = root;
    }

    public static RemoteDirectoryData read(File dataFile) throws IOException {
        return new RemoteDirectoryData(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    public int getPageSize() {
        // Without pageSize, every service here pages by 100, unlike the real services, whose
        // default page sizes differ by service.
        return root.optInt("pageSize", 100);
    }

    /**
     * The settings of one service ("azure", "okta", "google"); empty when the file has none.
     */
    public JSONObject getService(String name) {
        JSONObject service = root.optJSONObject(name);
        return service != null ? service : new JSONObject();
    }

    public List<JSONObject> getUsers() {
        return list(root.optJSONArray("users"));
    }

    public List<JSONObject> getGroups() {
        return list(root.optJSONArray("groups"));
    }

    public JSONObject findUser(String id) {
        return find(getUsers(), id);
    }

    public JSONObject findGroup(String id) {
        return find(getGroups(), id);
    }

    /**
     * The display name given, else first and last name joined by a space.
     */
    public static String displayName(JSONObject user) {
        String displayName = user.optString("displayName", "");
        if (!displayName.isEmpty()) {
            return displayName;
        }
        return (user.optString("firstName", "") + " " + user.optString("lastName", "")).trim();
    }

    /**
     * The member ids of a group, users and groups alike, in file order.
     */
    public static List<String> memberIds(JSONObject group) {
        List<String> ids = new ArrayList<>();
        JSONArray members = group.optJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                ids.add(members.getString(i));
            }
        }
        return ids;
    }

    /**
     * One page of a list: from index {@code start}, at most {@code size} entries.
     */
    public static <T> List<T> page(List<T> all, int start, int size) {
        if (start >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(start, Math.min(all.size(), start + size)));
    }

    private static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) {
            if (id.equals(item.optString("id"))) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }
}
