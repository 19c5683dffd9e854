/*
 * Picks one logout helper for the host application when the component is built and hands it out
 * through getInstance. The helpers are inner classes, so they share the factory's XSRF accessor,
 * XSRF validator and application properties. The default helper starts logout by redirecting to
 * the plugin's SAML logout servlet with action=init, adding the stored XSRF token when required.
 * It also reads a Base64 cookie carrying an IdP id and a session identification separated by '#'.
 * Each product subclass decides whether that token is required and where the browser goes once
 * logout is confirmed; the Jira one can return to a service desk customer portal page.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.springframework.stereotype.Component;

@Component
public class SingleLogoutAppHelperFactory {

    private final XsrfTokenAccessor xsrfTokenAccessor;
    private final XsrfTokenValidator xsrfTokenValidator;
    private final SingleLogoutAppHelper instance;

    private final ApplicationProperties applicationProperties;

    @Inject
    public SingleLogoutAppHelperFactory(@ComponentImport ApplicationProperties applicationProperties, @ComponentImport XsrfTokenAccessor xsrfTokenAccessor, @ComponentImport XsrfTokenValidator xsrfTokenValidator) {
        this.applicationProperties = applicationProperties;
        this.xsrfTokenAccessor = xsrfTokenAccessor;
        this.xsrfTokenValidator = xsrfTokenValidator;

        // Matching is a case-insensitive substring test on the display name, tried in this order,
        // so a name containing both "jira" and "confluence" gets the Jira helper; any other
        // product makes construction fail with IllegalStateException.
        String dn = applicationProperties.getDisplayName().toLowerCase(Locale.ROOT);
        if (dn.contains("jira")) {
            instance = new JiraLogoutHelper();
        } else if (dn.contains("confluence")) {
            instance = new ConfluenceLogoutHelper();
        } else if (dn.contains("bitbucket")) {
            instance = new BitbucketLogoutHelper();
        } else if (dn.contains("fisheye")) {
            instance = new FecruLogoutHelper();
        } else if (dn.contains("bamboo")) {
            instance = new BambooLogoutHelper();
        } else {
            throw new IllegalStateException("This plugin does not work on " + applicationProperties.getDisplayName());
        }
    }

    public SingleLogoutAppHelper getInstance() {
        return instance;
    }
    
    /**
     * Expires the named cookie only if the request carries it, by sending an empty replacement
     * with max age zero. The path must equal the one used when the cookie was set (the filter sets
     * krb_logout_uri with the same context path plus "/") or the browser keeps it. It stops at the
     * first match, so at most one deletion cookie is added.
     */
    protected void removeCookie(HttpServletRequest req, HttpServletResponse res, String cookieName) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    Cookie delCookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, cookieName, "");
                    delCookie.setMaxAge(0);
                    delCookie.setPath(req.getContextPath() + "/");
                    delCookie.setComment("HttpOnly");
                    res.addCookie(delCookie);
                    return;
                }
            }
        }
    }
        
    /**
     * useXsrf decides whether initiateLogout must append the stored XSRF token to its redirect.
     */
    abstract class DefaultLogoutHelper implements SingleLogoutAppHelper {

        private final boolean useXsrf;

        DefaultLogoutHelper(boolean useXsrf) {
            this.useXsrf = useXsrf;
        }

        @Override
        public boolean optionallyValidateXsrfToken(HttpServletRequest req, HttpServletResponse res) {
            // Accepts every request without checking a token; only the Jira helper overrides this.
            return true; // Unless we have other instructions, we wouldn't want to validate this
        }

        @Override
        public Optional<Pair<String, String>> getStoredXsrfToken(HttpServletRequest req, HttpServletResponse res, boolean create) {
            String param = xsrfTokenValidator.getXsrfParameterName();
            String value = xsrfTokenAccessor.getXsrfToken(req, res, create);
            if (param != null && value != null) {
                return Optional.of(Pair.of(param, value));
            } else {
                return Optional.empty();
            }
        }

        @Override
        public void initiateLogout(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
            // With context path "/jira" and idpId "abc" this gives
            // "/jira/plugins/servlet/no.obredor.saml/sp/abc/logout?action=init". The token lookup
            // passes create=false, so when useXsrf is set and no token is stored, a
            // RuntimeException is thrown instead of a redirect.
            String url = String.format("%s/plugins/servlet/no.obredor.saml/sp/%s/logout?action=init", req.getContextPath(), idpId);
            if (useXsrf) {
                Pair<String, String> xrf = getStoredXsrfToken(req, res, false).orElseThrow(() -> new RuntimeException("Could not find required XSRF token"));
                url += String.format("&%s=%s", xrf.getKey(), HttpUrlUtils.urlEncode(xrf.getValue()));
            }
            res.sendRedirect(url);
        }

        @Override
        public String getIdFromCookieAndSetSessionId(HttpServletRequest req, HttpServletResponse res) {
            String idpConfigId = null;
            String cookieValue = getCookieValue(req, "krb_custport_logout");

            if (cookieValue != null && !"true".equals(cookieValue)) {
                String value = new String(Base64.getDecoder().decode(cookieValue.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                idpConfigId = StringUtils.substringBefore(value, "#");
                String sessId = StringUtils.substringAfter(value, "#");
                req.getSession(true).setAttribute("sessionIdentification", sessId);
            }

            return idpConfigId;
        }

        /**
         * Returns the value of the first cookie with exactly this name, or null when there is none
         * or the request has no cookies.
         */
        protected String getCookieValue(HttpServletRequest req, String cookieName) {
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(cookieName)) {
                        return cookie.getValue();
                    }
                }
            }
            return null;
        }
    }

    class JiraLogoutHelper extends DefaultLogoutHelper {

        JiraLogoutHelper() {
            super(true);
        }

        @Override
        public boolean optionallyValidateXsrfToken(HttpServletRequest req, HttpServletResponse res) {
            // The token is checked only when no IdP id comes from the logout cookie; this call
            // also stores the cookie's session id in the session as a side effect.
            if (StringUtils.isBlank(getIdFromCookieAndSetSessionId(req, res))) {
                return xsrfTokenValidator.validateFormEncodedToken(req);
            }
            return true;
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
            // create=true here, because Jira's logout page receives the token in its query string.
            Pair<String, String> token = getStoredXsrfToken(req, res, true).orElseThrow(() -> new RuntimeException("Couldn't get required stored XSRF token"));
            String returnUrl = String.format("%s/Logout!default.jspa?%s=%s", req.getContextPath(), token.getKey(), HttpUrlUtils.urlEncode(token.getValue()));
            // The stored URI is read and then always expired, so later requests no longer see it.
            // When present, the return goes there instead. For
            // "/jira/servicedesk/customer/portal/1/user/login" the destination is "portal/1". The
            // added slo=finished makes the filter pass the returning request through.
            String jsdLogoutUrl = getCookieValue(req, "krb_logout_uri");
            removeCookie(req, res, "krb_logout_uri");
            if (jsdLogoutUrl != null) {
                String dest = StringUtils.substringAfter(jsdLogoutUrl, "/customer/");
                dest = StringUtils.substringBefore(dest, "/user/login");
                returnUrl = jsdLogoutUrl + String.format("?nokerberos&destination=%s&slo=finished&logout=true", HttpUrlUtils.urlEncode(dest));
            }            
            res.sendRedirect(returnUrl);
        }

    }

    /**
     * Confluence logout needs no XSRF token and ends on the login page with logout=true.
     */
    class ConfluenceLogoutHelper extends DefaultLogoutHelper {

        ConfluenceLogoutHelper() {
            super(false);
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
            res.sendRedirect(req.getContextPath() + "/login.action?logout=true");
        }

    }

    class BitbucketLogoutHelper extends DefaultLogoutHelper {

        BitbucketLogoutHelper() {
            super(false); // no xsrf
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
            // The filter passes requests carrying nosaml through, so this redirect is not turned
            // into another SAML logout.
            res.sendRedirect(req.getContextPath() + "/j_atl_security_logout?nosaml");
        }

    }

    class BambooLogoutHelper extends DefaultLogoutHelper {

        BambooLogoutHelper() {
            super(false); // no xsrf either
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
            // Bamboo needs no token and returns to start.action after logout.
            res.sendRedirect(req.getContextPath() + "/start.action");
        }

    }

    class FecruLogoutHelper extends DefaultLogoutHelper {

        FecruLogoutHelper() {
            super(false); // no xsrf on logout
        }

        @Override
        public void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
            // Fisheye/Crucible hands over to its own /logout path once single logout is confirmed.
            res.sendRedirect(req.getContextPath() + "/logout");
        }

    }
}
