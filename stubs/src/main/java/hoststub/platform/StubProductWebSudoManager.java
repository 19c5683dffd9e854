// Stand-in for the host's secure administrator sessions, written for this project.
package hoststub.platform;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import hoststub.sal.StubWebSudoManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starting a web-sudo session puts its start time (a Long, epoch millis) in the HTTP session under
 * WEBSUDO_SESSION_ATTRIBUTE, the attribute the SAL stand-in's web-sudo checks read. Serves both products'
 * interfaces.
 */
public class StubProductWebSudoManager implements InternalWebSudoManager,
        com.atlassian.confluence.security.websudo.WebSudoManager {
    public static final String WEBSUDO_SESSION_ATTRIBUTE = StubWebSudoManager.WEBSUDO_SESSION_ATTRIBUTE;

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession().setAttribute(WEBSUDO_SESSION_ATTRIBUTE, System.currentTimeMillis());
    }
}
