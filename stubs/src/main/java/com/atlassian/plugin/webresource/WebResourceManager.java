// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin.webresource;

public interface WebResourceManager {
    /** Marks the web resource (plugin key:module key) as needed by the page of the current request. */
    void requireResource(String moduleCompleteKey);

    /** The HTML tags (one a line) that include the resources required so far in the current request. */
    String getRequiredResources(UrlMode urlMode);
}
