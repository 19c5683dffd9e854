// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, CANONICAL, RELATIVE
}
