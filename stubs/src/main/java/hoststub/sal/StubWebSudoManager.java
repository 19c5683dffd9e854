// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Secure administrator sessions. When enabled, a request needing one passes only if its HTTP session
 * holds the start time (a Long, epoch millis) of a web-sudo session under WEBSUDO_SESSION_ATTRIBUTE that
 * is younger than the timeout; the attribute is the one the product web-sudo stand-ins
 * (hoststub.platform) set. Otherwise the user is sent to the login page to confirm the password.
 */
public class StubWebSudoManager implements WebSudoManager {
    public static final String WEBSUDO_SESSION_ATTRIBUTE = "hoststub.websudo";
    public static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    private final LoginUriProvider loginUriProvider;
    private final boolean enabled;

    public StubWebSudoManager(LoginUriProvider loginUriProvider, boolean enabled) {
        this.loginUriProvider = loginUriProvider;
        this.enabled = enabled;
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (!enabled) {
            return;
        }
        HttpSession session = request.getSession(false);
        Object started = session == null ? null : session.getAttribute(WEBSUDO_SESSION_ATTRIBUTE);
        if (!(started instanceof Long) || System.currentTimeMillis() - (Long) started > TIMEOUT_MILLIS) {
            throw new WebSudoSessionException("No secure administrator session");
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (request.getQueryString() != null) {
            path += "?" + request.getQueryString();
        }
        try {
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(path)).toString() + "&webSudo=true");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
