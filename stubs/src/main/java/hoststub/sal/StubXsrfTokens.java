// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** The XSRF token is kept in the HTTP session (each session has one, as the host's cookie); a form passes when it sends that token as PARAMETER_NAME. */
public class StubXsrfTokens implements XsrfTokenAccessor, XsrfTokenValidator {
    public static final String PARAMETER_NAME = "atl_token";
    public static final String SESSION_ATTRIBUTE = "hoststub.xsrf.token";

    private final SecureRandom random = new SecureRandom();

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        Object token = session.getAttribute(SESSION_ATTRIBUTE);
        // As on the host, every session carries its token once it is asked for, whatever create says.
        if (token == null) {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            session.setAttribute(SESSION_ATTRIBUTE, token);
        }
        return (String) token;
    }

    @Override
    public String getXsrfParameterName() {
        return PARAMETER_NAME;
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object token = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
        return token != null && token.equals(request.getParameter(PARAMETER_NAME));
    }
}
