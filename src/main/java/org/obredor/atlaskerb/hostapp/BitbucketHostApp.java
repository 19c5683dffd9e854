/*
 * Adapts the Kerberos single sign-on filter to Bitbucket by deciding which requests it intercepts
 * and how unauthenticated ones are answered. The intercepted requests are login pages, preemptive
 * paths, /scm requests when enabled, and /kerberos-scm requests. Unauthenticated REST calls pass
 * through with their status preserved, SCM clients get a 401 challenge, and other pages are
 * redirected to /login with a next parameter. After a Kerberos login, authenticateWithProduct
 * stores a reflectively built user-state object under the session attribute that isAppLoggedIn
 * reads. postSuccessfulLoginWithKerberosAction then either forwards the request as the
 * authenticated user or redirects to the next target. invalidateSession clears the Spring security
 * context through a method handle resolved once in the constructor.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BitbucketHostApp extends DefaultHostApp {
    private final MailService mailService;
    /**
     * Resolved once in the constructor and invoked with a null receiver because clearContext is
     * static.
     */
    private final Method clearSecurityContextHolderMethod;

    /**
     * Handed to the authentication listener on each Kerberos authentication; it has a fixed key
     * and null arguments.
     */
    private final Message SUCCESS_MESSAGE = new Message() {
        @Override
        public Serializable[] getArguments() {
            return null;
        }

        @Override
        public String getKey() {
            return "Successful authentication";
        }
    };

    private final Logger log = LoggerFactory.getLogger(getClass());

    public BitbucketHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, SafeRedirect safeRedirect, KerbConfManager kerbConfManager) {
        super(transactionTemplate,applicationProperties, authenticationListener,eventPublisher,authenticationController,crowdDirectoryService,crowdService,safeRedirect,kerbConfManager);
        // Adds these patterns to the inherited list; isPreemptiveRequestMapped below also matches
        // the same paths directly against the request path.
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/repos?visibility=public");
        preemptivePathMappings.add("/projects");
        preemptivePathMappings.add("/projects/*");

        mailService = (MailService) ComponentLocator.getComponent(MailService.class);
        hasRestApi = true;

        try {
            // SecurityContextHolder is looked up through the parent of this class's loader; if the
            // class or its clearContext method is missing, construction fails with a
            // RuntimeException.
            ClassLoader loader = getClass().getClassLoader().getParent();
            Class<?> clazz = loader.loadClass("org.springframework.security.core.context.SecurityContextHolder");
            clearSecurityContextHolderMethod = clazz.getMethod("clearContext");
        } catch (ClassNotFoundException|NoSuchMethodException e) {
            throw new RuntimeException("Could not load SecurityContextHolder.clearContext method", e);
        }
    }

    @Override
    public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
        // The path excludes the context path: with context "/bb", URI "/bb/projects/ABC" gives
        // "/projects/ABC", which matches the "/projects/" prefix. The /repos case needs the query
        // to be exactly "visibility=public", so "visibility=public&start=25" does not match.
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        return super.isPreemptiveRequestMapped(req) ||
                requestPath.equals("/projects") ||
                requestPath.startsWith("/projects/") ||
                requestPath.equals("/") ||
                (requestPath.equals("/repos") && "visibility=public".equals(req.getQueryString()));
    }

    @Override
    public boolean isProductMatch(String product) {
        return "bitbucket".equals(product);
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/users?create";
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String requestUrl) {
        // A /scm request counts only when the SCM-URL option is on, while a /kerberos-scm request
        // counts regardless of that option.
        return isPageWithLoginForm(req,requestUrl) || (isScmRequest(req) && kerbConfManager.isBitbucketScmUrlsEnabled()) || isKerberosScmRequest(req);
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl) {
        return isMainLoginPage(requestUrl) || requestUrl.equals("/mvc/login");
    }

    @Override
    public boolean isMainLoginPage(String requestUrl) {
        return requestUrl.equals("/login");
    }

    @Override
    protected boolean isAppLoggedIn(HttpSession session) {
        // The session counts as logged in once authenticateWithProduct has stored its user-state
        // object under this attribute.
        return !(session.getAttribute("__bbs.security.ctx") == null);
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {

        // With the SCM-URL option off, plain /scm requests are left to manual login.
        if (isScmRequest(req) && !kerbConfManager.isBitbucketScmUrlsEnabled()) {
            return true;
        }

        // Check the login page when the request is not a scm or kerberos-scm request,
        // or when a basic auth Authorization header has been sent.
        if (!isScmRequest(req) && !isKerberosScmRequest(req) || hasBasicAuth(req)) {

            // A /scm request carrying basic auth also reaches here and returns false, since its
            // path is not /login; a bare "/login" returns true, but "/login?next=/projects"
            // returns false.
            String requestPath = req.getRequestURI().substring(req.getContextPath().length());
            // Only intercept to force login if it is a direct visit to .../login
            // Bitbucket likes to forward to login with a next parameter, this code ensures that this does not trigger
            // Kerberos login.
            return requestPath.equals("/login") && req.getParameter("next") == null && req.getParameter("nextUrl")==null;
        }

        // scm request without basic auth headers.
        return false;
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        // Only a POST counts; a GET to the same path is not treated as a login request.
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        return "/j_atl_security_check".equals(requestPath) && "POST".equals(req.getMethod());
    }

    @Override
    public boolean isPasswordLoginRequest(HttpServletRequest req) {
        // A missing, empty or whitespace-only j_password means the login is not a password login.
        return StringUtils.isNotBlank(req.getParameter("j_password"));
    }

    @Override
    public String getLoginRequestUsername(HttpServletRequest req) {
        return req.getParameter("j_username");
    }

    /**
     * Checks if a basic auth 'Authorization' header is sent in the provided request.
     */
    private boolean hasBasicAuth(HttpServletRequest req) {
        // The scheme match is case-sensitive, so "basic xyz" is not detected.
        String authorization = req.getHeader("Authorization");

        return (authorization != null && authorization.startsWith("Basic "));
    }

    private boolean isScmRequest(HttpServletRequest req) {
        // Matches on the servlet path, so the context path is not part of it; "/kerberos-scm" does
        // not start with "/scm", so this check and the next never both match the same request.
        return req.getServletPath().startsWith("/scm");
    }

    private boolean isKerberosScmRequest(HttpServletRequest req) {
        return req.getServletPath().startsWith("/kerberos-scm");
    }

    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());

        // The REST check runs first so that REST calls are never redirected and their status
        // survives through the wrapper. For SCM paths, setHeader followed by addHeader leaves both
        // Basic and Negotiate challenges on the 401.
        if (isRestApi(requestPath)) {
            chain.doFilter(req, new StatusPreservingResponse(resp));
        } else if (isScmRequest(req) || isKerberosScmRequest(req)) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Atlassian Bitbucket\"");
            resp.addHeader("WWW-Authenticate","Negotiate");
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (req.getQueryString()!=null && req.getQueryString().contains("logout?SAMLResponse")) {
            // A query containing "logout?SAMLResponse" is answered with a meta refresh to the
            // login page with an empty next.
            metaRefresh(resp,"login?next=");
        } else if (shouldDispatchToLoginPage() && !requestPath.startsWith("/login")) {
            // For example, path "/projects/ABC" with query "a=1" redirects to context +
            // "/login?next=" + the URL-encoded "/projects/ABC?a=1". Paths starting with /login are
            // excluded, so the login page does not redirect to itself.
            String qs = req.getQueryString()!=null ? "?" + req.getQueryString() : "";
            resp.sendRedirect(req.getContextPath() + "/login?next=" + HttpUrlUtils.urlEncode(requestPath+qs));
        } else {
            chain.doFilter(req,resp);
        }
    }

    @Override
    public void invalidateSession(HttpServletResponse res, HttpServletRequest req) {
        try {
            // The Spring context is cleared before the inherited invalidation; if the invocation
            // fails, the exception stops the method before the session is invalidated.
            clearSecurityContextHolderMethod.invoke(null);
        } catch (IllegalAccessException|InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke SecurityContextHolder.clearContext", e);
        }
        super.invalidateSession(res, req);
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {

        // The listener is notified first, and only then is the user id read and the user state
        // built. Any later failure, including a null id for the int constructor parameter, is
        // wrapped in a RuntimeException.
        authenticationListener.authenticationSuccess(new Authenticator.Result.Success(SUCCESS_MESSAGE, user), req, res);

        Integer userId = getUserId(user);

        try {
            Class ausClass = CrowdDirectoryService.class.getClassLoader().loadClass("com.atlassian.stash.internal.spring.security.AuthenticatedUserState");
            // The state object is built from the numeric user id and an empty map, then stored
            // under the attribute that isAppLoggedIn checks.
            Object userState = ausClass.getConstructor(int.class,Map.class).newInstance(userId, Collections.emptyMap());

            req.getSession().setAttribute("__bbs.security.ctx",userState);
            return user;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Integer getUserId(Principal user) {
        try {
            // The "id" field is looked up on the principal's direct superclass, not its own class.
            // A principal without that field causes a RuntimeException, and the value is cast to
            // Integer.
            Field id = user.getClass().getSuperclass().getDeclaredField("id");
            id.setAccessible(true);

            return (Integer) id.get(user);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }


    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Caching is disabled before either branch writes anything. SCM, kerberos-scm and REST
        // requests continue down the chain as the Kerberos user, while page requests are
        // redirected.
        preventCaching(res);

        if (isScmRequest(req) || isKerberosScmRequest(req) || isRestApi(req.getRequestURI().substring(req.getContextPath().length()))) {
            String userAgent = req.getHeader("User-Agent");
            // Only JGit user agents get the extra Negotiate header on the successful response.
            if (userAgent != null && userAgent.contains("JGit")) {
                res.setHeader("WWW-Authenticate", "Negotiate");
            }
            chain.doFilter(new AuthenticatedRequest(user,req),res);
        } else {
            // The target is taken from next, falling back to nextUrl. A value starting with "http"
            // is used as is, a relative one is prefixed with the context path, and with neither
            // the same URI is requested again; all redirects go through safeRedirect.
            String next = req.getParameter("next");
            if (next == null) {
                next = req.getParameter("nextUrl");
            }

            if (next != null) {
                if (next.startsWith("http")) {
                    safeRedirect.sendRedirect(next,req,res);
                } else {
                    safeRedirect.sendRedirect(req.getContextPath() + next,req,res);
                }
            } else {
                safeRedirect.sendRedirect(req.getRequestURI(),req,res);
            }
        }
    }

    @Override
    public String getRedirectTarget(HttpServletRequest req) {
        // The target is resolved the same way as in postSuccessfulLoginWithKerberosAction: with
        // context "/bb", next "/projects" gives "/bb/projects", and with neither parameter the
        // result is "/bb".
        String next = req.getParameter("next");
        if (next == null) {
            next = req.getParameter("nextUrl");
        }

        if (next != null) {
            if (next.startsWith("http")) {
                return next;
            } else {
                return req.getContextPath() + next;
            }
        }
        return req.getContextPath();
    }

    @Override
    public boolean isSMTPSupported() {
        return true;
    }

    @Override
    public boolean isSMTPEnabled() {
        // SMTP is reported as supported unconditionally, but as enabled only when the mail service
        // has a host configured.
        return mailService.isHostConfigured();
    }

    @Override
    public void sendEmail(String recipient, String subject, String body) {
        mailService.submit(new MailMessage.Builder().to(recipient).subject(subject).text(body).build());
    }

    /**
     * Returns the kerberos directory in the home directory, or the one in the shared home directory
     * if the former does not exist.
     */
    @Override
    public File getHomeDirectory() {
        // With home "/var/bb", this returns "/var/bb/kerberos" if that exists, otherwise
        // "/var/bb/shared/kerberos", whose existence is not checked.
        File localHome = new File(applicationProperties.getHomeDirectory(),"kerberos");
        if (localHome.exists()) {
            return localHome;
        } else {
            // Fall back to the shared home directory
            return new File(applicationProperties.getHomeDirectory()+"/shared/","kerberos");
        }
    }

    @Override
    public String getLoginPage() {
        return "/login";
    }

    @Override
    public String getLogoutPage() {
        return "/logout";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5503;
    }

    @Override
    public boolean isRestApiExcluded(String requestPath) {
        // Mirroring and ssh REST requests are excluded.
        return requestPath.startsWith("/rest/mirroring/") || requestPath.startsWith("/rest/ssh/") ||
                super.isRestApiExcluded(requestPath);
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = super.asJson();
        // Extends the inherited JSON with the mail host status that isSMTPEnabled also reports.
        json.put("mailServiceIsHostConfigured",mailService.isHostConfigured());
        return json;
    }


    /**
     * Only the remote user and principal are overridden, so downstream code sees the Kerberos
     * user; every other call goes to the wrapped request.
     */
    private class AuthenticatedRequest extends HttpServletRequestWrapper {
        private final Principal user;

        public AuthenticatedRequest(Principal user,HttpServletRequest request) {
            super(request);
            this.user = user;
        }
        @Override
        public String getRemoteUser() {
            return user.getName();
        }

        @Override
        public Principal getUserPrincipal() {
            return user;
        }
    }

    @Override
    public List<String> getUserProfileKeys() { return List.empty(); }

    @Override
    public void setUserProfileValue(String username, String key, String value) { }

    @Override
    public String getUserProfileValue(String username, String key) { return ""; }

    @Override
    public void setUserProfilePicture(String username, String url) {
        throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
    }

    @Override
    public boolean isRESTRequestMapped(HttpServletRequest req, String requestPath) {
        String referer = req.getHeader("referer");

        // The referer's query is stripped so that "…/login?next=x" still ends with "/login". A
        // null referer is handled by StringUtils and excludes nothing.
        if (StringUtils.contains(referer,"?")) {
            referer = StringUtils.substring(referer, 0, referer.indexOf("?"));
        }

        // Even when the inherited check maps a request, calls made from the login or logout pages
        // and the analytics-publish and batching endpoints are not mapped.
        return super.isRESTRequestMapped(req,requestPath) &&
                !StringUtils.endsWith(referer,"/login") &&
                !StringUtils.endsWith(referer,"/logout") &&
                !StringUtils.endsWith(requestPath, "/rest/analytics/1.0/publish/bulk") &&
                !StringUtils.endsWith(requestPath, "/rest/qr/1.0/batching");
    }
}
