// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.auth.AuthenticationController;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/** A user may log in when the directory knows the user and the account is active. */
public class StubAuthenticationController implements AuthenticationController {
    private final CrowdService crowdService;

    public StubAuthenticationController(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public boolean canLogin(Principal principal, HttpServletRequest request) {
        if (principal == null) {
            return false;
        }
        User user = crowdService.getUser(principal.getName());
        return user != null && user.isActive();
    }
}
