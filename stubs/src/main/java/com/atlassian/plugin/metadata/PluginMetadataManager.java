// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin.metadata;

import com.atlassian.plugin.Plugin;

public interface PluginMetadataManager {
    boolean isUserInstalled(Plugin plugin);
}
