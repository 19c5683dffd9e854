// Stand-in for a host repository, written for this project: a project key and a repository slug.
package hoststub.platform;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

public class StubRepository implements Repository {
    private final String projectKey;
    private final String slug;

    public StubRepository(String projectKey, String slug) {
        this.projectKey = projectKey;
        this.slug = slug;
    }

    @Override
    public Project getProject() {
        return () -> projectKey;
    }

    @Override
    public String getSlug() {
        return slug;
    }
}
