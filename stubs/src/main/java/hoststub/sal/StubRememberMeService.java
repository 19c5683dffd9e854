// Stand-in for the host's plug-in framework and security services, written for this project.
package hoststub.sal;

import com.atlassian.seraph.service.rememberme.RememberMeService;

import hoststub.platform.StubRememberMeTokenDao;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Remember-me cookies, each with a random token that the token store keeps with its user. */
public class StubRememberMeService implements RememberMeService {
    public static final String COOKIE_NAME = "seraph.rememberme.cookie";
    static final int MAX_AGE_SECONDS = 14 * 24 * 3600;

    private final SecureRandom random = new SecureRandom();
    private final StubRememberMeTokenDao tokens;

    public StubRememberMeService(StubRememberMeTokenDao tokens) {
        this.tokens = tokens;
    }

    @Override
    public void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.save(token, username);
        Cookie cookie = new Cookie(COOKIE_NAME, token);
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setMaxAge(MAX_AGE_SECONDS);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    /** At logout: the request's remember-me token is removed and its cookie expires. */
    public void forget(HttpServletRequest request, HttpServletResponse response) {
        String token = token(request);
        if (token != null) {
            tokens.remove(token);
            Cookie expired = new Cookie(COOKIE_NAME, "");
            expired.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
            expired.setMaxAge(0);
            response.addCookie(expired);
        }
    }

    /** The user whose valid remember-me cookie the request carries, or null. */
    public String rememberedUser(HttpServletRequest request) {
        String token = token(request);
        return token == null ? null : tokens.username(token);
    }

    private static String token(HttpServletRequest request) {
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            if (cookie.getName().equals(COOKIE_NAME)) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
