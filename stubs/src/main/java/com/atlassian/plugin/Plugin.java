// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();
}
