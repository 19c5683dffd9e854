// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;
    private final String vendorName;

    public PluginInformation(String version, String vendorName) {
        this.version = version;
        this.vendorName = vendorName;
    }

    public String getVersion() {
        return version;
    }

    public String getVendorName() {
        return vendorName;
    }
}
