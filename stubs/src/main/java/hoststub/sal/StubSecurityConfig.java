// Stand-in for the host's plug-in framework and security services, written for this project.
package hoststub.sal;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfig;

import java.util.List;

/** The host's login configuration (the host registers it with SecurityConfigFactory.setInstance). */
public class StubSecurityConfig implements SecurityConfig {
    private final Authenticator authenticator;
    private final boolean invalidateSessionOnLogin;
    private final List<String> invalidateSessionExcludeList;

    public StubSecurityConfig(Authenticator authenticator, boolean invalidateSessionOnLogin, List<String> invalidateSessionExcludeList) {
        this.authenticator = authenticator;
        this.invalidateSessionOnLogin = invalidateSessionOnLogin;
        this.invalidateSessionExcludeList = List.copyOf(invalidateSessionExcludeList);
    }

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public boolean isInvalidateSessionOnLogin() {
        return invalidateSessionOnLogin;
    }

    @Override
    public List<String> getInvalidateSessionExcludeList() {
        return invalidateSessionExcludeList;
    }
}
