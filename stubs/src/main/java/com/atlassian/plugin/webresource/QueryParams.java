// Stand-in for the host's API (plug-in framework), written for this project from the plug-in's callers.
package com.atlassian.plugin.webresource;

/** The query parameters of a web resource URL. */
public interface QueryParams {
}
