// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bitbucket.project;

public interface Project {
    String getKey();
}
