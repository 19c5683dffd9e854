/*
 * Adapts the single sign-on filter to Confluence. It decides which request paths get preemptive or
 * login-page Kerberos handling, and whether an unauthenticated request is redirected or passed on.
 * It also turns a Kerberos-authenticated principal into a Confluence session. The constructor
 * fetches Confluence components from ComponentLocator and keeps them in fields. The login manager
 * and access manager may be null, and each method that uses them checks for that and falls back.
 * Access checks, profile properties, remember-me tokens and user creation events are delegated to
 * Confluence components, while login pages, links and the port are fixed constants.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.confluence.event.events.user.UserCreateEvent;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Optional;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
class ConfluenceHostApp extends DefaultHostApp {

    /**
     * Reflective handle on onSuccessfulLoginAttempt(String, HttpServletRequest); when it is null,
     * successful logins are not reported to Confluence.
     */
    private final Method onSuccessfulLoginAttemptMethod;
    /**
     * Instance the method above is invoked on; the constructor sets it and the method from the
     * same lookup, so on a failed lookup neither is set.
     */
    private final Object loginManager;
    /**
     * Null when the access manager class cannot be loaded; isPublicAccessEnabled and canLogin then
     * use their fallbacks.
     */
    private final ConfluenceAccessManager confluenceAccessManager;
    private final UserDetailsManager userDetailsManager;
    /**
     * Package-private and non-final, unlike the other components; used only by the profile value
     * getter and setter.
     */
    UserManager userManager;
    private final PermissionManager permissionManager;
    private final Logger log = LoggerFactory.getLogger(getClass());

    public ConfluenceHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService directoryService, CrowdService crowdService, SafeRedirect safeRedirect, KerbConfManager kerbConfManager) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, directoryService, crowdService, safeRedirect, kerbConfManager);
        hasRestApi = true;
        // Locals collect the lookup results so each final field is assigned exactly once, even
        // when the lookup throws halfway.
        Method onSuccessfulLoginAttemptMethod = null;
        Object loginManager = null;
        // Confluence's LoginManager is looked up reflectively through the parent class loader
        try {
            // When the plugin loader has no parent, nothing is looked up and both fields stay
            // null.
            ClassLoader classLoader = getClass().getClassLoader().getParent();
            if(classLoader != null) {
                Class<?> loginManagerClass = classLoader.loadClass("com.atlassian.confluence.security.login.LoginManager");
                loginManager = ComponentLocator.getComponent(loginManagerClass);
                onSuccessfulLoginAttemptMethod = loginManagerClass.getMethod("onSuccessfulLoginAttempt", String.class, HttpServletRequest.class);
            }
        } catch(Exception e) {
            // Any failure (class, component or method not found) turns the login-count feature off
            // instead of failing construction.
            log.warn("Could not load Confluence LoginManager. Login count / time update disabled", e);
        }
        this.onSuccessfulLoginAttemptMethod = onSuccessfulLoginAttemptMethod;
        this.loginManager = loginManager;
        // These patterns match the prefixes tested by hand in isPreemptiveRequestMapped; a path
        // added to one list should be added to the other.
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/index.action*");
        preemptivePathMappings.add("/dashboard*");
        preemptivePathMappings.add("/display/*");
        preemptivePathMappings.add("/dosearchsite.action*");
        preemptivePathMappings.add("/labels/*");
        preemptivePathMappings.add("/mail/archive/viewmailarchive.action*");
        preemptivePathMappings.add("/pages/*");
        preemptivePathMappings.add("/spaces/*");
        preemptivePathMappings.add("/spacedirectory/*");
        preemptivePathMappings.add("/users/*");
        preemptivePathMappings.add("/viewpage.action*");
        preemptivePathMappings.add("/plugins/inlinetasks/mytasks.action*");
        preemptivePathMappings.add("/plugins/servlet/sitemapservlet*");
        // May be null; see tryToGetConfluenceAccessManager.
        confluenceAccessManager = tryToGetConfluenceAccessManager();
        permissionManager = (PermissionManager) ComponentLocator.getComponent(PermissionManager.class);
        userDetailsManager = ComponentLocator.getComponent(UserDetailsManager.class);
        userManager = (UserManager) ComponentLocator.getComponent(UserManager.class);
    }

    @Override
    public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
        // Strips the context path, e.g. URI /wiki/display/DOC/Home with context /wiki gives
        // /display/DOC/Home, which matches the /display/ prefix; only "/" must match exactly, and
        // the query string is never part of the URI.
        String r = req.getRequestURI().substring(req.getContextPath().length());
        return super.isPreemptiveRequestMapped(req) ||
                r.equals("/") ||
                r.startsWith("/index.action") ||
                r.startsWith("/dashboard") ||
                r.startsWith("/display/") ||
                r.startsWith("/labels/") ||
                r.startsWith("/mail/archive/viewmailarchive.action") ||
                r.startsWith("/pages/") ||
                r.startsWith("/spaces/") ||
                r.startsWith("/spacedirectory/") ||
                r.startsWith("/users/") ||
                r.startsWith("/viewpage.action") ||
                r.startsWith("/plugins/inlinetasks/mytasks.action") ||
                r.startsWith("/plugins/servlet/sitemapservlet") ||
                r.startsWith("/dosearchsite.action");
    }

    @Override
    public boolean shouldDisableHardRedirect(HttpServletRequest req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Remote page views always disable the hard redirect, whatever the superclass would
        // decide.
        if(requestPath.startsWith("/plugins/servlet/remotepageview")) {
            return true;
        }
        return super.shouldDisableHardRedirect(req);
    }

    private ConfluenceAccessManager tryToGetConfluenceAccessManager() {
        try {
            // Only ClassNotFoundException is caught here; any other failure of the lookup
            // propagates out of the constructor.
            Class camClass = Thread.currentThread().getContextClassLoader().loadClass("com.atlassian.confluence.security.access.ConfluenceAccessManager");
            return (ConfluenceAccessManager) ComponentLocator.getComponent(camClass);
        }catch (ClassNotFoundException e){
            return null;
        }
    }

    @Override
    public boolean isProductMatch(String product) {
        return "confluence".equals(product);
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String r) {
        // Because && binds tighter than ||, this reads: a login form page, or a WebDAV request
        // with a keytab configured and Kerberos and WebDAV both enabled, or a remote page view
        // while the knowledge base option is on.
        return isPageWithLoginForm(req, r) ||
                (isWebdavRequest(req) &&
                        kerbConfManager.isKeytabConfigured() &&
                        kerbConfManager.isKerberosEnabled()) &&
                        kerbConfManager.isWebdavEnabled() ||
                (kerbConfManager.isKerberosKnowledgeBaseEnabled() && r.startsWith("/plugins/servlet/remotepageview"));
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest request, String requestUrl) {
        String qs = request.getQueryString();
        // The desktop and mobile login pages both count, but only if avoidSSOForUserAvatar passes,
        // so a login page whose query points at a user avatar is skipped unless SSO for avatars is
        // enabled.
        return (
                isMainLoginPage(requestUrl)
                        || (requestUrl.startsWith("/m/login/login.action")))
                && avoidSSOForUserAvatar(qs);
    }

    @Override
    public boolean isMainLoginPage(String requestUrl) {
        return  requestUrl.startsWith("/login.action");
    }

    private boolean avoidSSOForUserAvatar(String qs) {
        return kerbConfManager.isSSOEnabledForUserAvatar() || !isUserAvatar(qs);
    }

    private boolean isUserAvatar(String qs) {
        // Matches the still-encoded query, e.g.
        // os_destination=%2Fdownload%2Fattachments%2F1234%2Fuser-avatar.png; a null or blank query
        // is never an avatar.
        return StringUtils.isNotBlank(qs) && qs.matches(".*%2Fdownload%2Fattachments%2F.*%2Fuser-avatar.*");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // parseBoolean yields true only for "true" in any letter case; a missing parameter or any
        // other value counts as false.
        Boolean logout = (Boolean) Option.of(req.getParameter("logout")).map(Boolean::parseBoolean).getOrElse(false);
        // WebDAV requests go to the manual login whenever WebDAV support is switched off.
        Boolean webdavRequestButDisabled = isWebdavRequest(req) && !kerbConfManager.isWebdavEnabled();
        return logout || webdavRequestButDisabled;
    }

    private boolean isWebdavRequest(HttpServletRequest req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // A request counts as WebDAV by this path prefix alone.
        return requestPath.startsWith("/plugins/servlet/confluence");
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        String r = req.getRequestURI().substring(req.getContextPath().length());
        // Only a POST to /dologin.action counts; a GET to the same path does not.
        return "/dologin.action".equals(r) && "POST".equals(req.getMethod());
    }

    @Override
    public String getLoginRequestUsername(HttpServletRequest req) {
        return req.getParameter("os_username");
    }

    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // A null query string becomes empty so the contains check below cannot throw.
        String qs = Optional.ofNullable(req.getQueryString()).orElse("");
        // Checked before the WebDAV and REST cases, so remote page views always continue down the
        // chain.
        if (requestPath.startsWith("/plugins/servlet/remotepageview")){
            chain.doFilter(req, resp);
        } else if(!isWebdavRequest(req)) {
            if(isRestApi(requestPath)) {
                // REST calls are never redirected; the chain continues with the response wrapped
                // in StatusPreservingResponse.
                chain.doFilter(req, new StatusPreservingResponse(resp));
            } else if(!requestPath.startsWith("/login.action") && !requestPath.startsWith("/m/login/login.action")) {
                if(shouldDispatchToLoginPage()) {
                    // Example: /display/DOC/Home with query a=1 under context /wiki redirects to
                    // /wiki/login.action?os_destination= followed by the URL-encoded
                    // /display/DOC/Home?a=1.
                    String returnUrl = requestPath;
                    returnUrl += StringUtils.isNotBlank(qs) ? "?" + qs : "";
                    resp.sendRedirect(req.getContextPath() + "/login.action?os_destination=" + HttpUrlUtils.urlEncode(returnUrl));
                }else {
                    chain.doFilter(req, resp);
                }
            } else {
                // On the login pages themselves, a query holding logout%3FSAMLResponse is
                // redirected to the login page with an empty destination, which drops that target;
                // other login page requests pass through.
                if(qs.contains("logout%3FSAMLResponse")) {
                    resp.sendRedirect(req.getContextPath() + "/login.action?os_destination=");
                } else
                    chain.doFilter(req, resp);
            }
        }

    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        return Option.of("/admin/permissions/globalpermissions.action");
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequest request, HttpServletResponse response, Principal user) {
        // Runs before the attributes are set, so they go on whatever session getSession returns
        // after this call.
        this.seraphLikeInvalidateSession(request);
        // Stores the principal under seraph_defaultauthenticator_user and clears the logged-out
        // marker key, then reports the login.
        request.getSession().setAttribute("seraph_defaultauthenticator_user", user);
        request.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
        recordSuccessfulLoginEventWithLoginManager(user, request);

        return user;
    }

    private void recordSuccessfulLoginEventWithLoginManager(Principal user, HttpServletRequest request) {
        // Skipped when the reflective lookup failed; an invocation error is only logged and does
        // not stop the login.
        if(onSuccessfulLoginAttemptMethod != null && loginManager != null) {
            try {
                onSuccessfulLoginAttemptMethod.invoke(loginManager, user.getName(), request);
            }catch (Exception e) {
                log.warn("Failing registering successful login in Confluence", e);
            }
        }
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // WebDAV and REST requests get the Confluence user set on AuthenticatedUserThreadLocal for
        // this thread and continue down the chain, instead of the superclass handling used for
        // page requests.
        if(isWebdavRequest(req)||isRestApi(requestPath)) {
            UserAccessor accessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
            ConfluenceUser confluenceUser = accessor.getUserByName(user.getName());
            AuthenticatedUserThreadLocal.set(confluenceUser);
            chain.doFilter(req, res);
        } else {
            super.postSuccessfulLoginWithKerberosAction(user, req, res, chain);
        }
    }

    @Override
    public boolean isPublicAccessEnabled() {
        if(confluenceAccessManager == null) {
            log.warn("No ConfluenceAccessManager available, unable to determine public access");
            return super.isPublicAccessEnabled();
        }
        // Queried with a null user; public access counts as on when either anonymous or unlicensed
        // authenticated access is allowed.
        AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(null);
        return userAccessStatus.hasAnonymousAccess() || userAccessStatus.hasUnlicensedAuthenticatedAccess();
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.confluence.user.ConfluenceAuthenticator";
    }

    @Override
    public boolean canLogin(Principal user, HttpServletRequest request) {
        UserAccessor accessor = (UserAccessor) ComponentLocator.getComponent(UserAccessor.class);
        User confluenceUser = accessor.getUser(user.getName());
        // The access manager takes precedence, the global VIEW permission is the fallback, and
        // with neither component available login is refused.
        if (confluenceAccessManager != null) {
            AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(confluenceUser);
            return userAccessStatus.canUseConfluence();
        }
        if(permissionManager != null) {
            return permissionManager.hasPermission(confluenceUser, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
        }
        return false;
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/users/browseusers.action";
    }

    @Override
    public boolean supportsRemoveAllRememberMeTokens() {
        return true;
    }

    @Override
    public void removeAllRememberMeTokens() {
        // Clears every stored remember-me token, not just those of one user.
        ConfluenceRememberMeTokenDao component = ComponentLocator.getComponent(ConfluenceRememberMeTokenDao.class);
        component.removeAll();
    }

    @Override
    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups) {
        // The superclass creates the user first; only then is the creation event published.
        super.addUser(directory, username, fullName, email, groups);
        // Minimal anonymous User carrying just the given name, full name and email, built for the
        // event rather than read back from the directory.
        User user = new User() {
            @Override
            public String getFullName() {
                return fullName;
            }

            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getName() {
                return username;
            }
        };
        UserCreateEvent event = new UserCreateEvent(this, user);
        eventPublisher.publish(event);
    }

    @Override
    public String getLoginPage() {
        return "/login.action";
    }

    @Override
    public String getLogoutPage() {
        return "/login.action?logout=true";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5502;
    }

    @Override
    public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        RemembermeUtils.setRememberMeCookie(request, response, username);
    }

    @Override
    public List<String> getUserProfileKeys() {
        // Flattens the keys of every profile group in group order, e.g. groups A{x,y} and B{z}
        // give x, y, z.
        return List.ofAll(userDetailsManager.getProfileGroups())
                .map(userDetailsManager::getProfileKeys)
                .flatMap(List::ofAll);
    }

    @Override
    public void setUserProfileValue(String username, String key, String value) {
        // Try catches errors from lookup, setting and saving, and nothing reaches the caller; the
        // save step still runs when setting the property threw.
        Try.of(() -> username)
                .mapTry(userManager::getUser)
                .peek(user -> Try.run(() -> userDetailsManager.setStringProperty(user, key, value)))
                .peek(user -> Try.run(() -> userManager.saveUser(user)));
    }

    @Override
    public String getUserProfileValue(String username, String key) {
        // Any exception yields an empty string; a lookup that succeeds with a null property
        // returns null.
        return Try.of(() -> username)
                .mapTry(userManager::getUser)
                .mapTry(user -> userDetailsManager.getStringProperty(user, key))
                .getOrElse("");
    }

    @Override
    public void setUserProfilePicture(String username, String url) {
        throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
    }

    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
        // Adds Confluence's content, search and my-work REST prefixes to the superclass list.
        return super.isRestPathInternalAtlassianFunctionality(request) ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/api/content") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/prototype/1/search.json") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/mywork");
    }
}
