// Stand-in for the host's user profile fields, written for this project: kept in memory per user name.
package hoststub.platform;

import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubUserDetailsManager implements UserDetailsManager {
    private final Map<String, List<String>> profileGroups = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();

    /** The profile fields: group "personal" with phone, im, website; "business" with position, department, location. */
    public StubUserDetailsManager() {
        profileGroups.put("personal", List.of("phone", "im", "website"));
        profileGroups.put("business", List.of("position", "department", "location"));
    }

    @Override
    public List<String> getProfileGroups() {
        return new ArrayList<>(profileGroups.keySet());
    }

    @Override
    public List<String> getProfileKeys(String group) {
        return profileGroups.getOrDefault(group, List.of());
    }

    @Override
    public String getStringProperty(User user, String key) {
        return properties.getOrDefault(user.getName(), Map.of()).get(key);
    }

    @Override
    public void setStringProperty(User user, String key, String value) {
        Map<String, String> values = properties.computeIfAbsent(user.getName(), n -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
