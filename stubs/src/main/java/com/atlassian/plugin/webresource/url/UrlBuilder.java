// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin.webresource.url;

/** Collects the query parameters a condition adds to a web resource URL; the plug-in's condition adds none. */
public interface UrlBuilder {
}
