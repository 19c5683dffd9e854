// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The host's login page (loginPath, below the context path) with the page to return to as os_destination. */
public class StubLoginUriProvider implements LoginUriProvider {
    private final ApplicationProperties applicationProperties;
    private final String loginPath;

    public StubLoginUriProvider(ApplicationProperties applicationProperties, String loginPath) {
        this.applicationProperties = applicationProperties;
        this.loginPath = loginPath;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        String destination = URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8);
        return URI.create(applicationProperties.getBaseUrl(UrlMode.RELATIVE) + loginPath + "?os_destination=" + destination);
    }
}
