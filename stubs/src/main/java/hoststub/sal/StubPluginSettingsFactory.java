// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Settings kept in memory and written to a JSON file on every change, read from it at start: one store for the
 * global settings and one per key. Values are a String, a List<String> or a Map<String, String>; lists and maps
 * are copied in and out, as the host stores them serialised.
 */
public class StubPluginSettingsFactory implements PluginSettingsFactory {
    private static final String GLOBAL = "";

    private final Map<String, Map<String, Object>> stores = new ConcurrentHashMap<>();
    private final File file;

    @SuppressWarnings("unchecked")
    public StubPluginSettingsFactory(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)).toMap()
                    .forEach((name, values) -> stores.put(name, new ConcurrentHashMap<>((Map<String, Object>) values)));
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new Settings(store(GLOBAL));
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return key == null ? createGlobalSettings() : new Settings(store("key:" + key));
    }

    private Map<String, Object> store(String name) {
        return stores.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    private synchronized void save() {
        try {
            Files.writeString(file.toPath(), new JSONObject(stores).toString(1), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object copy(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(checkString(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(checkString(entry.getKey()), checkString(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Setting values must be a String, List<String> or Map<String, String>, not " + value.getClass().getName());
    }

    private static String checkString(Object item) {
        if (item != null && !(item instanceof String)) {
            throw new IllegalArgumentException("Setting lists and maps must hold Strings, not " + item.getClass().getName());
        }
        return (String) item;
    }

    private class Settings implements PluginSettings {
        private final Map<String, Object> values;

        Settings(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String key) {
            return copy(values.get(key));
        }

        /** A null value removes the setting. Returns the value it had before. */
        @Override
        public Object put(String key, Object value) {
            if (value == null) {
                return remove(key);
            }
            Object before = values.put(key, copy(value));
            save();
            return before;
        }

        @Override
        public Object remove(String key) {
            Object before = values.remove(key);
            save();
            return before;
        }
    }
}
