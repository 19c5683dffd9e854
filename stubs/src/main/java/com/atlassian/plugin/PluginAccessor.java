// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor {
    Collection<Plugin> getPlugins();

    /** The plug-in with the key, or null. */
    Plugin getPlugin(String key);
}
