/*
 * Adapts a generic Kerberos single-sign-on host layer to Jira. It classifies request paths as
 * login pages, login posts, preemptive-authentication targets or REST calls, and routes
 * unauthenticated requests to the login page, the service desk portal login, or the filter chain.
 * After a Kerberos login, authenticateWithProduct stores the user in Seraph-style session
 * attributes and records the login in Jira's LoginStore. The constructor finds LoginStore by
 * reflection through the parent class loader and accepts either of two recordLoginAttempt
 * signatures. Comment posts can be wrapped so that anonymous comments carry user details, and
 * CanUseStatus reports admin permission and application roles for a username.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.UserdetailsInCommentRequestWrapper;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jira-specific subclass of DefaultHostApp; each override either answers with Jira paths and names
 * or defers to the superclass for the shared behaviour.
 */
public class JiraHostApp extends DefaultHostApp {

    /**
     * Used with String.matches, so the whole path must match: /rest/api/2/issue/ABC-1/comment
     * matches, but /rest/api/2/issue/ABC-1/comment/10 does not.
     */
    private static final String COMMENT_REST_URL = "/rest/api/2/issue/.*/comment";
    /**
     * Compared with startsWith, so any path beginning with this text counts as a comment post.
     */
    private static final String COMMENT_POST_URL = "/secure/AddComment.jspa";
    /**
     * These three reflective handles stay null when LoginStore cannot be resolved, and
     * registerSuccessfulLoginInLoginStore then does nothing.
     */
    private final Method recordLoginMethod;
    private final Object loginComponent;
    private final Method fromUser;
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * True when recordLoginAttempt takes an ApplicationUser, so the Principal must first be
     * converted through ApplicationUsers.from.
     */
    private boolean useApplicationUser;

    /**
     * Registers the Jira preemptive paths and resolves the LoginStore hooks once; a failure there
     * only disables login recording and does not stop construction.
     */
    public JiraHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties,
                       AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, SafeRedirect safeRedirect, KerbConfManager kerbConfManager) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
        hasRestApi = true;

        // Locals collect the results inside the try so that each final field is assigned exactly
        // once afterwards, whatever was thrown.
        Method recordLoginMethod = null;
        Object loginComponent = null;
        Method fromUser = null;
        try {
            // Jira core classes are loaded through the parent of this class's loader; if that
            // parent is null, nothing is loaded and all handles stay null.
            ClassLoader ccl = getClass().getClassLoader().getParent();
            if (ccl != null) {
                final Class<?> loginStoreClass = ccl.loadClass("com.atlassian.jira.security.login.LoginStore");
                final Class<?> applicationUserClass = ccl.loadClass("com.atlassian.jira.user.ApplicationUser");
                final Class<?> applicationUsersClass = ccl.loadClass("com.atlassian.jira.user.ApplicationUsers");
                final Class<?> crowdEmbeddedUserClass = com.atlassian.crowd.embedded.api.User.class;
                try {
                    // The ApplicationUser signature is tried first; NoSuchMethodException switches
                    // to the embedded Crowd User signature below.
                    recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", applicationUserClass, boolean.class);
                    useApplicationUser = true;
                    // fromUser is set only in this branch, so it remains null in the fallback,
                    // where the Principal is passed unconverted.
                    fromUser = applicationUsersClass.getMethod("from", com.atlassian.crowd.embedded.api.User.class);
                } catch (NoSuchMethodException e) {
                    // Fall back to the LoginStore variant taking the embedded crowd User
                    recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", crowdEmbeddedUserClass, boolean.class);
                    useApplicationUser = false;
                }
                // If this lookup or an earlier load throws, the catch below runs with
                // recordLoginMethod possibly already set but loginComponent null; the later null
                // checks on both cover that case.
                loginComponent = ComponentLocator.getComponent(loginStoreClass);
            }
        } catch (Exception e) {
            log.warn("Could not load JIRA LoginStore. Login count / time update disabled", e);
        }

        this.recordLoginMethod = recordLoginMethod;
        this.loginComponent = loginComponent;
        this.fromUser = fromUser;

        // These patterns repeat the prefixes tested in isPreemptiveRequestMapped, so any new entry
        // should be added in both places.
        preemptivePathMappings.add("/issues/*");
        preemptivePathMappings.add("/browse/*");
        preemptivePathMappings.add("/secure/CreateIssue*");
        preemptivePathMappings.add("/secure/QuickSearch.jspa*");
        preemptivePathMappings.add("/secure/BrowseProjects.jspa*");
        preemptivePathMappings.add("/secure/BulkCreateSetupPage!default.jspa*");
        preemptivePathMappings.add("/secure/ConfigurePortalPages.jspa*");
        preemptivePathMappings.add("/secure/ManageFilters.jspa*");
        preemptivePathMappings.add("/sr/jira.issueviews:searchrequest-printable*");
        preemptivePathMappings.add("/secure/StructureBoard*");
        preemptivePathMappings.add("/plugins/servlet/jeditor_file_provider*");
        preemptivePathMappings.add("/secure/CommentAssignIssue*");
    }

    private boolean isRootRequest(HttpServletRequest req) {
        // With context path /jira, the URI /jira/ is a root request, while /jira (no trailing
        // slash) is not.
        return req.getRequestURI().equals(req.getContextPath() + "/");
    }

    @Override
    public boolean isProductMatch(String product) {
        return "jira".equals(product);
    }

    @Override
    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest req) {
        // Any path under /sr/jira.issueviews counts as an additional built-in API request,
        // including every searchrequest view.
        return StringUtils.startsWith(HttpUrlUtils.getInternalPath(req), "/sr/jira.issueviews");
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String r) {
        // In Jira, the mapped requests are exactly the pages that show a login form.
        return isPageWithLoginForm(req, r);
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl) {
        // Service desk login paths count only when JSM Kerberos is enabled and the request lacks
        // logout=true; comment endpoints count only when user details in comments is enabled.
        return isMainLoginPage(requestUrl) ||
                requestUrl.equals("/secure/Dashboard.jspa") ||
                requestUrl.equals("/secure/MyJiraHome.jspa") ||
                requestUrl.equals("/secure/") ||
                isRootRequest(req) ||
                (kerbConfManager.isKerberosJsmEnabled() && isServiceDesk(requestUrl) && !isServiceDeskLogout(req)) ||
                (kerbConfManager.isUserdetailsInCommentsEnabled() && (requestUrl.matches(COMMENT_REST_URL) || requestUrl.startsWith(COMMENT_POST_URL)));
    }

    @Override
    public boolean isMainLoginPage(String requestUrl) {
        return requestUrl.equals("/login.jsp");
    }

    private boolean isServiceDeskLogout(HttpServletRequest r) {
        return StringUtils.equals(r.getParameter("logout"), "true");
    }

    private boolean isGadgetLoginRequest(HttpServletRequest req, String r) {
        // Example: POST /rest/gadget/1.0/login is a gadget login, while a GET to the same path is
        // not.
        return r.startsWith("/rest/gadget/") && r.endsWith("/login") && "POST".equals(req.getMethod());
    }

    @Override
    public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
        // Forwarded requests are rejected before the path is inspected, so a forward never
        // triggers preemptive authentication again.
        if (isForwarded(req)) {
            return false;
        }

        // strip context path
        String r = req.getRequestURI().substring(req.getContextPath().length());
        // The path is found by cutting the context path off the URI, which assumes the URI begins
        // with it; the prefixes mirror preemptivePathMappings.
        return super.isPreemptiveRequestMapped(req) || r.startsWith("/issues/") ||
                r.startsWith("/browse/") ||
                r.startsWith("/secure/CreateIssue") ||
                r.startsWith("/secure/QuickSearch.jspa") ||
                r.startsWith("/secure/BrowseProjects.jspa") ||
                r.startsWith("/secure/BulkCreateSetupPage!default.jspa") ||
                r.startsWith("/secure/ConfigurePortalPages.jspa") ||
                r.startsWith("/secure/ManageFilters.jspa") ||
                r.startsWith("/sr/jira.issueviews:searchrequest-printable") ||
                r.startsWith("/secure/StructureBoard") ||
                r.startsWith("/plugins/servlet/jeditor_file_provider") ||
                r.startsWith("/secure/CommentAssignIssue");
    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        return Option.of("/secure/admin/ViewPermissionSchemes.jspa");
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        if (isForwarded(req)) {
            return false;
        }

        // strip context path
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());

        // Three kinds of request count as logins: a POST to /login.jsp, a gadget login POST, and
        // any POST to a service desk login path.
        if ("POST".equals(req.getMethod()) && "/login.jsp".equals(requestPath)) {
            return true;
        }
        if (isGadgetLoginRequest(req, requestPath)) {
            return true;
        }
        return isServiceDesk(requestPath) && "POST".equals(req.getMethod());
    }

    @Override
    public String getLoginRequestUsername(HttpServletRequest req) {
        // os_username is the form field that the Jira login page posts.
        return req.getParameter("os_username");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // strip context path
        String r = req.getRequestURI().substring(req.getContextPath().length());
        // A missing User-Agent becomes an empty string so that the startsWith checks below cannot
        // throw.
        String userAgent = Optional.ofNullable(req.getHeader("User-Agent")).orElse("");
        if (isServiceDesk(r) || isForwardedServiceDesk(req)) {
            // For service desk logins, direct or forwarded, manual login is forced when the
            // temporary krb_custport_logout cookie check returns true.
            if (checkTempCookie(req, res, "krb_custport_logout")) {
                return true;
            }
        }
        // A bare /login.jsp with no query string forces manual login, except for user agents
        // starting with JIRA/ or AtlassianMobileApp, which continue to the superclass decision.
        if (r.equals("/login.jsp") && req.getQueryString() == null && !userAgent.startsWith("JIRA/") && !userAgent.startsWith("AtlassianMobileApp")) {
            return true;
        }
        return super.shouldLoginManually(req, res);
    }

    private boolean isForwardedServiceDesk(HttpServletRequest req) {
        // The servlet container sets this attribute on a forward to the original URI, which lets a
        // forwarded service desk login still be recognised.
        String forwardedUri = (String) req.getAttribute("javax.servlet.forward.request_uri");
        if (forwardedUri == null) {
            return false;
        }
        return isServiceDesk(forwardedUri.substring(req.getContextPath().length()));
    }

    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {

        // strip context path
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        String qs = req.getQueryString();

        SanitizedLogStatement.of(qs)
                .andThenLog(sanitizedQuery -> log.debug("dispatchToLogin() requestPath: '{}', qs: '{}'", requestPath, sanitizedQuery));
        log.debug("isKeytabConfigured: {}, isPreemptiveAuthEnabled: {}, isSendToLoginEnabled: {}, isTraditionalLoginDisabled: {}",
                kerbConfManager.isKeytabConfigured(),
                kerbConfManager.isPreemptiveAuthEnabled(),
                kerbConfManager.isSendToLoginEnabled(),
                kerbConfManager.isTraditionalLoginDisabled());

        // Branch order matters: the first match wins, so comment endpoints are handled before the
        // forwarded-login, service desk and /secure/ branches.
        if (requestPath.matches(COMMENT_REST_URL) || requestPath.startsWith(COMMENT_POST_URL)) {
            // When user details in comments is disabled, the helper returns false and the request
            // passes through unchanged apart from the status-preserving response wrapper.
            if (!addUserdetailsInAnonymousJiraComment(chain, req, resp)) {
                chain.doFilter(req, new StatusPreservingResponse(resp));
            }
        } else if (isForwarded(req) && "/login.jsp".equals(requestPath)) {
            log.debug("isForwarded()");

            // Prevent infinite forwarding loop
            chain.doFilter(req, resp);
        } else if (isServiceDesk(requestPath)) {
            log.debug("isServiceDesk()");

            // Example: destination=portal/1 with absolute=true gives
            // login?nokerberos&destination=<encoded portal/1>&absolute=true, a relative URL
            // resolved against the current path.
            String url = "login?nokerberos";
            String dest = req.getParameter("destination");
            if (dest != null) {
                url += "&destination=" + HttpUrlUtils.urlEncode(dest);
            }
            String absolute = req.getParameter("absolute");
            if ("true".equals(absolute)) {
                url += "&absolute=true";
            }

            // Manual dispatch
            if (req.getParameter("nokerberos") != null) {
                // The refresh target carries nokerberos, so the request it produces reaches this
                // branch and goes on to the portal's own login form instead of refreshing again.
                log.debug("isServiceDesk() + nokerberos");
                chain.doFilter(req, resp);
            } else {
                log.debug("isServiceDesk() + metaRefresh, url: '{}'", url);
                metaRefresh(resp, url);
            }
        } else if (!isForwarded(req) && (requestPath.startsWith("/secure/") && !requestPath.startsWith("/secure/CreateIssue"))) {
            // Applies to unforwarded /secure/ pages other than CreateIssue; os_destination holds
            // the encoded path, an encoded '?', and the encoded query.
            log.debug("isDashboardOrJiraHome -> sendRedirect");

            resp.sendRedirect(req.getContextPath() + "/login.jsp?os_destination=" + HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(qs));
        } else if (requestPath.equals("/")) {
            log.debug("is call to path /");
            chain.doFilter(req, resp);
        } else if (this.isRestApi(requestPath)) {
            log.debug("isRestApi()");
            // REST calls continue down the chain with a wrapper that keeps the response status.
            chain.doFilter(req, new StatusPreservingResponse(resp));
        } else if (shouldDispatchToLoginPage()) {
            log.debug("shouldDispatchToLoginPage()");
            String encodedQuery = HttpUrlUtils.urlEncode(qs);
            // Paths other than /login.jsp itself and SAML logout responses are sent to the login
            // page with their own path as the destination.
            if (!"/login.jsp".equals(requestPath) && !requestPath.contains("logout%3FSAMLResponse")) {
                if (requestPath.contains("/secure/MyJiraHome.jspa")) {
                    log.debug("/secure/MyJiraHome.jspa, encodedQuery: '{}'", encodedQuery);
                    // MyJiraHome is redirected, so the browser address changes; other pages below
                    // are forwarded on the server and keep their URL.
                    resp.sendRedirect(req.getContextPath() + "/login.jsp?os_destination=" + HttpUrlUtils.urlEncode(requestPath) + "%3F" + encodedQuery);

                } else {
                    log.debug("shouldDispatchToLoginPage() + login.jsp, encodedQuery: '{}'", encodedQuery);
                    // Unlike the redirect above, requestPath is inserted here without encoding;
                    // only the query string is encoded.
                    req.getRequestDispatcher("/login.jsp?os_destination=" + requestPath + "%3F" + encodedQuery).forward(req, resp);
                }
            } else {
                log.debug("shouldDispatchToLoginPage() + else, encodedQuery: '{}'", encodedQuery);
                // For /login.jsp itself, or a SAML logout path, the login page is shown with only
                // the encoded original query.
                req.getRequestDispatcher("/login.jsp?" + encodedQuery).forward(req, resp);
            }
        } else {
            log.debug("dispatchToLogin default");
            // A login.jsp request whose query carries a SAML logout response is forwarded with an
            // empty os_destination, so no destination is passed on.
            if ("/login.jsp".equals(requestPath) && StringUtils.contains(qs, "logout%3FSAMLResponse")) {
                log.debug("login.jsp?os_destination={} qs: {}", requestPath, qs);
                req.getRequestDispatcher("/login.jsp?os_destination=").forward(req, resp);
            } else {
                log.debug("else doFilter: {}, qs: {}: ", requestPath, qs);
                chain.doFilter(req, resp);
            }
        }
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        // strip context path
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Service desk logins return to the customer portal instead of the generic post-login
        // action, and the response is marked non-cacheable first.
        if (isServiceDesk(requestPath)) {
            preventCaching(res);
            String destination = req.getParameter("destination");
            if (destination != null) {
                String absolute = req.getParameter("absolute");
                String url = destination;
                // Example: context /jira, destination portal/2, no absolute flag gives
                // /jira/servicedesk/customer/portal/2; with absolute=true the destination is used
                // exactly as given.
                if (!"true".equals(absolute)) {
                    url = req.getContextPath() + "/servicedesk/customer/" + url;
                }
                // The destination comes from a request parameter, so the redirect goes through
                // safeRedirect rather than a plain sendRedirect.
                safeRedirect.sendRedirect(url, req, res);
            } else {
                res.sendRedirect(req.getContextPath() + "/servicedesk/customer/");
            }
        } else if (isRestApi(requestPath)) {
            // An authenticated REST call continues to its resource in the same request instead of
            // being redirected.
            preventCaching(res);
            chain.doFilter(req, res);
        } else {
            super.postSuccessfulLoginWithKerberosAction(user, req, res, chain);
        }
    }

    @Override
    public boolean shouldRequireCanLogin(HttpServletRequest req) {
        // Service desk portal logins skip the can-login requirement; every other path keeps it.
        return !isServiceDesk(req.getRequestURI().substring(req.getContextPath().length()));
    }

    private boolean isServiceDesk(String requestPath) {
        // && binds tighter than ||: /servicedesk/customer/portal/1/user/login matches the first
        // clause, and /servicedesk/customer/user/login matches both.
        return requestPath.startsWith("/servicedesk/customer/") && requestPath.endsWith("/user/login")
                || requestPath.equals("/servicedesk/customer/user/login");
    }

    @Override
    public String getRedirectTarget(HttpServletRequest req) {
        // Example: with context /jira, a destination of /servicedesk/customer/portal/1 becomes
        // /jira/servicedesk/customer/portal/1, while portal/1 becomes
        // /jira/servicedesk/customer/portal/1 via the prefix.
        if (isServiceDesk(req.getRequestURI().substring(req.getContextPath().length()))) {
            String destination = req.getParameter("destination");
            if (destination != null) {
                if (StringUtils.startsWith(destination, "/servicedesk/customer")) {
                    return req.getContextPath() + destination;
                }
                return req.getContextPath() + "/servicedesk/customer/" + destination;
            }
        }
        return super.getRedirectTarget(req);
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {

        // Only values that CryptoUtils flags as encrypted go through Jira's encryptor, loaded by
        // class name; if decryption yields nothing, the stored value is returned unchanged.
        if (CryptoUtils.secretIndicatesEncryptedValue(ldapPasswordParameter)) {
            String encryptorClassName = "com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor";
            String componentManagerClassName = "com.atlassian.jira.component.pico.ComponentManager";

            return decryptLdapPassword(ldapPasswordParameter, encryptorClassName, componentManagerClassName)
                    .getOrElse(ldapPasswordParameter);

        } else return super.optionallyDecryptLdapPassword(ldapPasswordParameter);
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
        // Takes the superclass's directory and rewrites its attributes with ldap.password
        // decrypted; every other attribute is copied unchanged.
        RemoteDirectory authoritativeDirectory = super.getAuthorativeDirectory(directoryInstance);

        try {
            Method getKeysMethod = authoritativeDirectory.getClass().getMethod("getKeys");
            getKeysMethod.setAccessible(true);

            Method getValueMethod = authoritativeDirectory.getClass().getMethod("getValue", String.class);
            getValueMethod.setAccessible(true);

            Map<String, String> updatedAttributes = new HashMap<>();

            // Each attribute is copied into a new map, so setAttributes below receives the
            // complete set of keys, not only the password.
            for (String key : authoritativeDirectory.getKeys()) {
                String value = authoritativeDirectory.getValue(key);

                if ("ldap.password".equals(key)) {
                    value = this.optionallyDecryptLdapPassword(value);
                }

                updatedAttributes.put(key, value);
            }

            authoritativeDirectory.setAttributes(updatedAttributes);

        } catch (NoSuchMethodException e) {
            // Any failure is logged without the exception, and the directory is still returned
            // with whatever attributes it had.
            log.warn("Problem getting 'ldap.password' from RemoteDirectory");
        } catch (Exception e) {
            log.warn("Problem decrypting 'ldap.password' from RemoteDirectory");
        }

        return authoritativeDirectory;
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
        // Just to be sure that we kill the post-auth session
        seraphLikeInvalidateSession(req);
        // Stores the Principal under the session attribute names of Seraph's default authenticator
        // and clears its logged-out marker in the freshly invalidated session.
        req.getSession().setAttribute("seraph_defaultauthenticator_user", user);
        req.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
        registerSuccessfulLoginInLoginStore(user);

        return user;
    }

    private void registerSuccessfulLoginInLoginStore(Principal user) {
        // Skipped when the constructor could not resolve both the method and the LoginStore
        // component.
        if (recordLoginMethod != null && loginComponent != null) {
            try {
                Object applicationUser;

                if (useApplicationUser && fromUser != null) {
                    // ApplicationUsers.from is static, so it is invoked with a null target.
                    applicationUser = fromUser.invoke(null, user);
                } else {
                    applicationUser = user;
                }

                // The true argument records the attempt as successful.
                this.recordLoginMethod.invoke(this.loginComponent, applicationUser, true);

            } catch (Exception e) {
                // Failures are only logged, so a recording problem never blocks the Kerberos
                // login.
                log.warn("Failed invoking JIRA LoginStore.recordLoginAttempt with the following exception {}", e.getMessage());
            }
        }
    }

    /**
     * Should return the class name of the default authenticator for Atlassian Seraph
     * <code>if( ComponentManager.getComponentInstanceOfType( Authenticator.class ).getClass().getName().equals(this.getStandardAuthenticatorClassName()))</code>
     *
     * @return The name of the default authenticator (Using Atlassian Seraph as the security system)
     */
    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.jira.security.login.JiraSeraphAuthenticator";
    }

    @Override
    public String getUserManagerLink() {
        // Relative admin path to Jira's user browser.
        return "/secure/admin/user/UserBrowser.jspa";
    }

    /**
     * Login page that Kerberos user should be redirected to after a password change
     */
    @Override
    public String getLoginPage() {
        return "/secure/Dashboard.jspa";
    }

    /**
     * Logout page that a user should be redirected to if kerberos user is disabled
     */
    @Override
    public String getLogoutPage() {
        return "/secure/Logout!default.jspa";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5501;
    }

    @Override
    public boolean isJiraCrowdRequest(HttpServletRequest req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        String authHeader = req.getHeader("Authorization");
        // The header must start with "Basic " and contain no colon anywhere; the path must also
        // fall under /rest/usermanagement/1/.
        boolean isJiraCrowdAuth = StringUtils.startsWith(authHeader, "Basic ") && !StringUtils.contains(authHeader, ":");
        // A null internal path gives false rather than throwing.
        return isJiraCrowdAuth && Option.of(internalPath)
                .map(path -> path.startsWith("/rest/usermanagement/1/"))
                .getOrElse(false);
    }

    @Override
    public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        // Delegates to the shared remember-me helper with no Jira-specific handling.
        RemembermeUtils.setRememberMeCookie(request, response, username);
    }

    @Override
    public boolean shouldCheckUserAccess() {
        // Jira always asks for a user access check.
        return true;
    }

    @Override
    public boolean isSyncDirCompatible() {
        // Example: version 8.14.2 splits into 8, 14 and 2, so major is 8 and minor 14 hits neither
        // minor flag, giving false; 8.13.0 and 9.1.0 give true.
        String version = applicationProperties.getVersion();
        String[] versionArray = version.split("\\.");

        boolean isVersion8 = false;
        boolean isVersionLowerThan8 = false;
        boolean isHigherThan8 = false;
        boolean isMinorLowerThan14 = false;
        boolean isMinorHigherThan15 = false;

        try {
            // A version with fewer than three parts never sets the minor flags, so 8.14 yields
            // false, while 7.0 yields true through the major flag alone.
            if (versionArray.length > 1) {
                int major = Integer.parseInt(versionArray[0]);
                isVersion8 = (major == 8);
                isVersionLowerThan8 = (major < 8);
                isHigherThan8 = (major > 8);
            }
            if (versionArray.length > 2) {
                int minor = Integer.parseInt(versionArray[1]);
                isMinorLowerThan14 = (minor < 14);
                isMinorHigherThan15 = (minor >= 15);
            }
        } catch (NumberFormatException e) {
            // Any non-numeric part in the first two positions makes the directory treated as
            // incompatible.
            return false;
        }

        return (isVersionLowerThan8 || isHigherThan8) || (isVersion8 && isMinorLowerThan14) || (isVersion8 && isMinorHigherThan15);
    }

    private boolean addUserdetailsInAnonymousJiraComment(FilterChain chain, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        // When the feature is disabled, this returns false and dispatchToLogin passes the request
        // through itself.
        if (kerbConfManager.isUserdetailsInCommentsEnabled()) {

            // The request attribute holds a username; when it is absent, the wrapper still runs
            // with null details.
            String userdetails = (String) req.getAttribute("usernameAnonymousUser");
            if (userdetails != null) {
                User user = crowdService.getUser(userdetails);
                if (user != null) {
                    userdetails = "[" + user.getDisplayName() + "|mailto:" + user.getEmailAddress() + "]";
                }
                log.debug("Adding user details to anonymous comment: " + userdetails);
            }

            // Clear the lockout timestamp from the session
            req.getSession().removeAttribute("lockout_timestamp");

            // The last argument tells the wrapper whether this is the REST comment form or the
            // AddComment.jspa post.
            chain.doFilter(new UserdetailsInCommentRequestWrapper(req, userdetails, HttpUrlUtils.getInternalPath(req).matches(COMMENT_REST_URL)), new StatusPreservingResponse(res));

            // true tells dispatchToLogin that the chain has already been invoked.
            return true;
        }
        return false;
    }

    @Override
    public List<String> getUserProfileKeys() {
        // Not needed for JIRA
        return List.empty();
    }

    @Override
    public void setUserProfileValue(String username, String key, String value) {
        // Not needed for JIRA
    }

    @Override
    public String getUserProfileValue(String username, String key) {
        // Not needed for JIRA
        return "";
    }

    @Override
    public void setUserProfilePicture(String username, String url) {
        // Always throws, so callers must not route profile pictures to Jira.
        throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
    }

    /**
     * Create it with a username, then call invoke(); until invoke runs, both flags read false.
     */
    public static class CanUseStatus {
        private final ApplicationUser user;
        private boolean hasGlobalAdminPermission;
        private boolean hasAnyRole;

        public CanUseStatus(String username) {
            this.user = createApplicationUser(username);
        }

        @NotNull
        private ApplicationUser createApplicationUser(String userName) {
            // Builds a minimal ApplicationUser carrying only the name as key, username and name,
            // with directory id 0, active status, and null for every other field.
            return new ApplicationUser() {

                @Override
                public String getKey() {
                    return userName;
                }

                @Override
                public String getUsername() {
                    return userName;
                }

                @Override
                public String getName() {
                    return userName;
                }

                @Override
                public long getDirectoryId() {
                    return 0L;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public String getEmailAddress() {
                    return null;
                }

                @Override
                public String getDisplayName() {
                    return null;
                }

                @Override
                public User getDirectoryUser() {
                    return null;
                }

                @Override
                public Long getId() {
                    return null;
                }
            };
        }

        public boolean hasGlobalAdminPermission() {
            return hasGlobalAdminPermission;
        }

        public boolean hasAnyRole() {
            return hasAnyRole;
        }

        /**
         * Fills both flags and returns this so that construction and querying can be chained.
         */
        public CanUseStatus invoke() {
            // Having the correct classloader is important
            Thread ct = Thread.currentThread();
            ClassLoader oldCcl = ct.getContextClassLoader();
            try {
                GlobalPermissionManager globalPermissionManager = ComponentLocator.getComponent(GlobalPermissionManager.class);
                // The context class loader is switched after the component lookup and restored in
                // finally, even if a permission or role query throws.
                ct.setContextClassLoader(GlobalPermissionManager.class.getClassLoader());
                hasGlobalAdminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);

                ApplicationRoleManager applicationRoleManager = ComponentLocator.getComponent(ApplicationRoleManager.class);
                // hasAnyRole is true when the user holds at least one Jira application role.
                hasAnyRole = applicationRoleManager.hasAnyRole(user);
            } finally {
                ct.setContextClassLoader(oldCcl);
            }
            return this;
        }
    }

    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
        // Adds four Jira REST prefixes to the shared set of internal Atlassian paths; each is
        // tested against the internal path with a null-safe startsWith.
        return super.isRestPathInternalAtlassianFunctionality(request) ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/api/2/field") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-link-aggregation") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-event-consumer") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/gadgets");
    }
}
