/*
 * Builds HttpOnly cookies whose Secure flag is either chosen explicitly or taken from
 * HttpUrlUtils.applicationUsesHttps for the given application properties.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.sal.api.ApplicationProperties;

import javax.servlet.http.Cookie;

import org.obredor.atlaskerb.utils.HttpUrlUtils;

public class CookieSecurity {

    public static Cookie newHttpOnlyCookie(String name, String value){
        final Cookie cookie = new Cookie(name, value);
        cookie.setHttpOnly(true);
        // Secure is cleared explicitly, so this cookie is also sent over plain HTTP.
        cookie.setSecure(false);
        return cookie;
    }

    public static Cookie newSecureHttpOnlyCookie(String name, String value){
        final Cookie cookie = newHttpOnlyCookie(name, value);
        // Reuses the HttpOnly builder and only turns Secure on.
        cookie.setSecure(true);
        return cookie;
    }

    public static Cookie cookieWithDynamicSecurity(ApplicationProperties appProps, String name, String value){
        // Picks the secure variant only when the application is judged to use HTTPS.
        return HttpUrlUtils.applicationUsesHttps(appProps) ? newSecureHttpOnlyCookie(name, value) : newHttpOnlyCookie(name, value);
    }
}
