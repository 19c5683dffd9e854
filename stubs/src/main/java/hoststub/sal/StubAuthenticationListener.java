// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A successful login puts the user's name in the HTTP session, so the session's next requests are that user. On
 * platform fisheye the host also hands the signed-in user to the rest of the request as its attribute "feuser".
 */
public class StubAuthenticationListener implements AuthenticationListener {
    private final String platformId;

    public StubAuthenticationListener(String platformId) {
        this.platformId = platformId;
    }

    @Override
    public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        // The name is stored under SESSION_USER, not under Seraph's LOGGED_IN_KEY.
        request.getSession(true).setAttribute(SalUserManager.SESSION_USER, result.getPrincipal().getName());
        if (platformId.equals("fisheye")) {
            request.setAttribute("feuser", result.getPrincipal());
        }
    }
}
