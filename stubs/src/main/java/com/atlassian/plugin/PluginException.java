// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin;

public class PluginException extends RuntimeException {
    public PluginException(String message) {
        super(message);
    }
}
