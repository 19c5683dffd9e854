/*
 * Builds the Kerberos clone URL for a repository taken from the "repository" context entry. It
 * puts the repository's path under the canonical base path plus "/kerberos-scm", adds ".git", and
 * returns the result under the single key "cloneUrl".
 */
package org.obredor.atlaskerb.bitbucket;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.http.RepositoryUrlFragment;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

@Scanned
public class KerberosCloneUrlContextProvider implements ContextProvider {

    private final ApplicationProperties applicationProperties;

    @Inject
    public KerberosCloneUrlContextProvider(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {}

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {
        try {
            // The whole base URL is lowercased, path included, before it is parsed.
            URI baseUri = new URI(applicationProperties.getBaseUrl(UrlMode.CANONICAL).toLowerCase());
            // A context value that is not a Repository fails here with a ClassCastException.
            Repository repository = (Repository)map.get("repository");
            String path = RepositoryUrlFragment.fromRepository(repository).toPath(baseUri.getPath() + "/kerberos-scm");
            // User info is dropped (passed as null). The base URL's port, query and fragment are
            // kept; a port of -1 means no port appears in the result.
            URI cloneUrl = new URI(baseUri.getScheme(), null, baseUri.getHost(), baseUri.getPort(), path + ".git", baseUri.getQuery(), baseUri.getFragment());

            return Collections.singletonMap("cloneUrl", cloneUrl.toString());

        } catch (URISyntaxException e) {
            // A malformed base URL is rethrown unchecked, with the URISyntaxException as its
            // cause.
            throw new RuntimeException(e);
        }
    }
}
