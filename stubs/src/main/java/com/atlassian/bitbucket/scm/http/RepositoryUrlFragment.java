// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bitbucket.scm.http;

import com.atlassian.bitbucket.repository.Repository;

import java.util.Locale;

/** The project-and-repository part of a repository's URL path: "projectkey/slug", in lower case. */
public final class RepositoryUrlFragment {
    private final String projectKey;
    private final String slug;

    private RepositoryUrlFragment(String projectKey, String slug) {
        this.projectKey = projectKey.toLowerCase(Locale.ROOT);
        this.slug = slug.toLowerCase(Locale.ROOT);
    }

    public static RepositoryUrlFragment fromRepository(Repository repository) {
        return new RepositoryUrlFragment(repository.getProject().getKey(), repository.getSlug());
    }

    /** The fragment below the prefix path, e.g. "/base/scm" gives "/base/scm/proj/repo". */
    public String toPath(String prefix) {
        String base = prefix == null ? "" : prefix;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + projectKey + "/" + slug;
    }

    @Override
    public String toString() {
        return projectKey + "/" + slug;
    }
}
