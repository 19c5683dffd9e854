// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public interface Repository {
    Project getProject();

    String getSlug();
}
