/*
 * Holds what is known about one snapshot ZIP: metadata read from its snapshot properties, the file
 * name it was found under, the home-directory paths it contains and its plugin settings.
 * SnapshotService builds it with fromProperties and then fills in paths and settings; an
 * unreadable file gets the two-argument form, which carries only a name. getProperties gives the
 * metadata form written into new snapshots, and filename, paths and settings are not part of it.
 */
package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Metadata about a snapshot file
 */

public class SnapshotInfo {

    private final String applicationName;
    private final String applicationVersion;
    private final String pluginVersion;
    private final String baseUrl;
    private final long timeMillis;
    private final String description;
    private final String filename;
    private final List<String> paths = new ArrayList<>();
    private final boolean readable;
    /**
     * The only mutable field. It is null until setSettings is called, and getSettings treats that
     * as empty.
     */
    private Properties settings;

    public SnapshotInfo(String applicationName,
                        String applicationVersion,
                        String pluginVersion,
                        String baseUrl,
                        long timeMillis,
                        String description,
                        String filename) {
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.pluginVersion = pluginVersion;
        this.baseUrl = baseUrl;
        this.timeMillis = timeMillis;
        this.description = description;
        this.filename = filename;
        this.readable = true;
    }

    /**
     * Used for files that exist but cannot be opened; every metadata field stays null and
     * timeMillis stays 0.
     */
    public SnapshotInfo(String filename, boolean readable) {
        this.filename = filename;
        this.readable = readable;
        this.applicationName = null;
        this.applicationVersion = null;
        this.pluginVersion = null;
        this.baseUrl = null;
        this.timeMillis = 0;
        this.description = null;
    }

    /**
     * The file name comes from the caller, not from props. A missing or non-numeric timeMillis
     * makes Long.parseLong throw NumberFormatException; any other missing key just becomes a null
     * field.
     */
    public static SnapshotInfo fromProperties(Properties props, String filename) {
        return new SnapshotInfo(props.getProperty("applicationName"),
                props.getProperty("applicationVersion"),
                props.getProperty("pluginVersion"),
                props.getProperty("baseUrl"),
                Long.parseLong(props.getProperty("timeMillis")),
                props.getProperty("description"),
                filename);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Every field must be non-null here, because Properties rejects null values.
     */
    public Properties getProperties() {
        Properties props = new Properties();
        props.setProperty("applicationName", applicationName);
        props.setProperty("applicationVersion", applicationVersion);
        props.setProperty("pluginVersion", pluginVersion);
        props.setProperty("baseUrl", baseUrl);
        props.setProperty("timeMillis", Long.toString(timeMillis));
        props.setProperty("description", description);
        return props;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns the live list itself, so SnapshotService adds the paths it finds directly to it.
     */
    public List<String> getPaths() {
        return paths;
    }

    /**
     * Copies into a fresh TreeMap, so keys come out sorted and changes to the result don't reach
     * the stored settings.
     */
    public Map<String, String> getSettings() {
        TreeMap<String, String> map = new TreeMap<>();
        if (settings != null) {
            Enumeration<?> names = settings.propertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                map.put(name, settings.getProperty(name));
            }
        }
        return map;
    }

    public void setSettings(Properties settings) {
        this.settings = settings;
    }

    public boolean isReadable() {
        return readable;
    }

}
