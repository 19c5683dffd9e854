package org.obredor.atlaskerb.utils;

import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obredor.samllib.spi.ServiceProviderSpi;

public class CookieUtil {
    private static final String USERNAME_ATTR = ServiceProviderSpi.class.getName() + "_username";
    public static final String LAST_ACCOUNT_COOKIE = "idp_last_account";

    /**
     * Sets the idp_last_account cookie, with contents ("provider_id" OR "provider_id:username")
     */
    public static void setLastIdpAccountCookie(String idpId, HttpServletRequest request, HttpServletResponse response) {
        // The username is read once and then removed from the session, so a second call writes the
        // provider id alone.
        HttpSession session = request.getSession(true);
        String username = (String) session.getAttribute(USERNAME_ATTR);
        session.removeAttribute(USERNAME_ATTR);

        String cookieVal = idpId;

        if (username != null) {
            cookieVal += ":" + username;
        }

        String name = LAST_ACCOUNT_COOKIE;
        // One year in seconds, 31536000; the 1000L below keeps the millisecond product in long
        // arithmetic.
        int maxAge = 60 * 60 * 24 * 365;
        String path = request.getContextPath() + "/plugins/servlet/no.obredor.saml";

        Date expiresDate = new Date(System.currentTimeMillis() + maxAge * 1000L);
        // Builds the Expires date in the old Netscape format, in US English and GMT, for clients
        // that ignore Max-Age.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String discoverPath = path;
        // The header is built by hand and the value is quoted; HttpOnly is passed only as the
        // Comment attribute, not as the HttpOnly flag.
        String setCookie = name
                + "=\""
                + cookieVal
                + "\"; Version=1; Comment=HttpOnly; Max-Age="
                + maxAge
                + "; Expires="
                + df.format(expiresDate)
                + "; Path=" + discoverPath;

        response.addHeader("Set-Cookie", setCookie);
    }

    /**
     * Parse the last account cookie's value, to present "You logged in last time with <username>" on login page
     * @param req the request carrying the cookies
     * @return the username, if it exists, otherwise an empty string; empty if there is no such cookie.
     */
    public static Option<String> getPreviouslyKnownLoginUsername(HttpServletRequest req) {
        // A null cookie array counts as no cookies; if there are several matches, the first wins.
        return Option.of(req.getCookies())
                .map(Stream::of)
                .getOrElse(Stream.empty())
                .filter(cookie -> LAST_ACCOUNT_COOKIE.equals(cookie.getName()))
                .map(Cookie::getValue)
                .map(value -> {
                    // Split at the first colon, so "idp:alice:x" gives "alice:x"; a value without
                    // a colon gives "" rather than empty.
                    if (value.contains(":")) {
                        return value.substring(value.indexOf(":") + 1);
                    }
                    return "";
                }).headOption();
    }

    /**
     * Parse the last account cookie's value to get the id of the last used identity provider
     * @param req the request carrying the cookies
     * @return the provider id, if the cookie exists, otherwise empty.
     */
    public static Option<String> getPreviouslyKnownLoginId(HttpServletRequest req) {
        return Option.of(req.getCookies())
                .map(Stream::of)
                .getOrElse(Stream.empty())
                .filter(cookie -> LAST_ACCOUNT_COOKIE.equals(cookie.getName()))
                .map(Cookie::getValue)
                .map(value -> {
                    if (value.contains(":")) {
                        // Text before the first colon, so "idp:alice" gives "idp"; with no colon
                        // the whole value is the id.
                        return value.substring(0, value.indexOf(":"));
                    }
                    return value;
                }).headOption();
    }

    /**
     * A null username clears any name stored before instead of keeping it.
     */
    public static void keepUsernameInSession(HttpServletRequest req, String username) {
        if (username != null) {
            req.getSession().setAttribute(USERNAME_ATTR, username);
        } else {
            req.getSession().removeAttribute(USERNAME_ATTR);
        }
    }
}
