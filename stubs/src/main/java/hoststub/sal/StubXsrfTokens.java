// Stand-in for the host's SAL services, written for this project.
package hoststub.sal;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The XSRF token is kept in a cookie of the browser, as the host does, so it outlives the session; a form passes when it sends that token as PARAMETER_NAME. */
public class StubXsrfTokens implements XsrfTokenAccessor, XsrfTokenValidator {
    public static final String PARAMETER_NAME = "atl_token";
    public static final String COOKIE_NAME = "hoststub.xsrf.token";

    private final SecureRandom random = new SecureRandom();

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        String token = token(request);
        // As on the host, every browser carries its token once it is asked for, whatever create says.
        if (token == null) {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            request.setAttribute(COOKIE_NAME, token);
            Cookie cookie = new Cookie(COOKIE_NAME, token);
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        return token;
    }

    /** The token set in this request, or else the browser's cookie. */
    private static String token(HttpServletRequest request) {
        Object token = request.getAttribute(COOKIE_NAME);
        if (token == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(COOKIE_NAME)) {
                    return cookie.getValue();
                }
            }
        }
        return (String) token;
    }

    @Override
    public String getXsrfParameterName() {
        return PARAMETER_NAME;
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        String token = token(request);
        return token != null && token.equals(request.getParameter(PARAMETER_NAME));
    }
}
