/*
 * Serves as the shared base for plugin admin pages, which only system administrators may open.
 * service() redirects anonymous users to login, rejects non-admins with 401 and puts a CSRF token
 * in the session. It then checks that token, and the Origin or Referer if enabled, for
 * non-multipart requests, and requires WebSudo before passing control to the logged-in-user base
 * and the subclass handlers. Multipart servlets defer the token check to getMultipartRequest,
 * whose CsrfException is caught back in service(). newModel() builds the template model that
 * subclasses render, and doPost() runs a pending configuration upgrade unless a subclass overrides
 * it.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.Fingerprint;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequireAdminServlet extends RequireLoggedInUserServlet {

    private static final Logger log = LoggerFactory.getLogger(RequireAdminServlet.class);

    /**
     * Collaborators are public and final so subclass servlets can use them directly; all come from
     * the dependency bucket passed to the constructor.
     */
    public final UserManager userManager;
    public final TemplateRenderer templateRenderer;
    public final WebSudoManager webSudoManager;
    public final PluginLicenseManager pluginLicenseManager;
    /**
     * Resolved once, at construction, from the host-app factory and shared by every request this
     * servlet handles.
     */
    public final HostApp hostApp;
    public final UserLookupService userLookupService;
    public final ApplicationProperties applicationProperties;
    public final PluginAccessor pluginAccessor;
    public final KerbConfManager kerbConfManager;
    public final ScimConfManager scimConfManager;
    public final IdpConfManager idpConfManager;
    public final ConnectorConfManager connectorConfManager;
    public final OidcLibWrapper oidcLibWrapper;
    public final KssoUpgradeManager kssoUpgradeManager;
    /**
     * Source of the random bytes behind each session's CSRF token; one instance per servlet.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * The user manager goes both to the parent, which keeps its own private copy for the logged-in
     * check, and to the public field here.
     */
    public RequireAdminServlet(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket.getUserManager(), requireAdminServletDependencyBucket.getLoginUriProvider());
        this.userManager = requireAdminServletDependencyBucket.getUserManager();
        this.templateRenderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.webSudoManager = requireAdminServletDependencyBucket.getWebSudoManager();
        this.pluginLicenseManager = requireAdminServletDependencyBucket.getPluginLicenseManager();
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();
        this.userLookupService = requireAdminServletDependencyBucket.getUserLookupService();
        this.kerbConfManager = requireAdminServletDependencyBucket.getKerbConfManager();
        this.idpConfManager = requireAdminServletDependencyBucket.getIdpConfManager();
        this.connectorConfManager = requireAdminServletDependencyBucket.getConnectorConfManager();
        this.scimConfManager = requireAdminServletDependencyBucket.getScimConfManager();
        this.oidcLibWrapper = requireAdminServletDependencyBucket.getOidcLibWrapper();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.pluginAccessor = requireAdminServletDependencyBucket.getPluginAccessor();
        this.kssoUpgradeManager = requireAdminServletDependencyBucket.getKssoUpgradeManager();


    }

    /**
     * Upgrade step: runs the configuration migration only when one is needed and no earlier
     * upgrade failure is recorded, otherwise only stamps the current version if none is saved. Any
     * exception is logged and swallowed, and nothing is written to the response. Subclasses that
     * override doPost replace this unless they call super.
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
    {
        try {
            if (kssoUpgradeManager.isKssoConfigMigrationNeeded() && !kerbConfManager.hasUpgradeFailures()) {
                kssoUpgradeManager.doUpgrade();
            } else {
                // Record the current KSSO version when none is saved yet
                if (kerbConfManager.getSavedKssoVersion().isEmpty()) {
                    kerbConfManager.updateKssoVersionInConfig();
                }
            }
        } catch(Exception e) {
            log.error("Encountered an error during upgrade.", e);
        }
    }

    /**
     * Order matters: the login and admin checks run first, then the session token is created so
     * the CSRF check and any page rendered later by newModel can use it. Only after CSRF passes is
     * WebSudo required and the request dispatched through the parent.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");

        UserKey remoteUserKey = userManager.getRemoteUserKey(request);
        // No remote user key: send the browser to login with this page as the return target.
        if (remoteUserKey == null) {
            redirectToLogin(request, response);
            return;
        }

        if (!userManager.isSystemAdmin(remoteUserKey)) {
            response.setContentType("text/html");
            response.sendError(401, "Page requires system administrator access");
            return;
        }

        // Done before the CSRF check so that a first GET in a new session already gets a token
        // into its rendered form.
        ensureCsrfTokenInSession(request);

        try {

            // Multipart servlets skip this pre-dispatch check; the token is then checked in
            // getMultipartRequest on the parsed request instead.
            if (!expectsMultipart()  && !checkCsrf(request)) {
                renderCsrfFailed(request, response);
                return;
            }

            // Throws WebSudoSessionException when the admin has no current WebSudo session, which
            // is handled below.
            webSudoManager.willExecuteWebSudoRequest(request);
            super.service(request, response);

        } catch (WebSudoSessionException wes) {
            // The WebSudo manager takes over the response to make the admin reauthenticate.
            webSudoManager.enforceWebSudoProtection(request, response);

        } catch (CsrfException e) {
            // Reached when getMultipartRequest, called during dispatch, finds a bad token.
            renderCsrfFailed(request, response);
        }
    }

    /**
     * Answers 400 with the CSRF failure template, built from the full admin model so the page
     * keeps its normal layout.
     */
    private void renderCsrfFailed(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        templateRenderer.render("templates/atlaskerb/csrf-failed.vm", newModel(request), response.getWriter());
    }

    /**
     * GET, HEAD, OPTIONS and TRACE always pass. Other methods need the krb_token parameter to
     * equal the session token, and also pass the Origin/Referer check when that option is on. A
     * missing session token, or a missing parameter, fails.
     */
    private boolean checkCsrf(final HttpServletRequest request) {
        final HttpSession httpSession = request.getSession();
        if(isSafeHttpMethod(request)){
            return true;
        }
        // Guarantees the session holds a token, so a request whose session lacks one fails on a
        // mismatch rather than a null.
        ensureCsrfTokenInSession(request);
        final String tokenParam = request.getParameter("krb_token");
        final String token = (String) httpSession.getAttribute(KRB_CSRF_TOKEN_ATTR);

        // A null parameter never equals a non-null token, so a request without krb_token is
        // rejected.
        final boolean tokenIsValid = token != null && token.equals(tokenParam);

        if(kerbConfManager.isCsrfOriginCheckEnabled()) {
            return tokenIsValid && isSameOriginOrReferer(request);
        }

        return tokenIsValid;
    }

    /**
     * Compares the authority (host plus any port) of the Origin header, or of Referer when Origin
     * is absent, with the authority of the absolute base URL. A different authority returns false.
     * Any exception along the way is logged with all inputs and the result is true. That covers
     * neither header present (peek on an empty list throws), an unparseable header or base URL,
     * and a header with no authority.
     */
    private boolean isSameOriginOrReferer(final HttpServletRequest request) {
        final Try<String> expectedOrigin = Try.of(() -> new URI(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getAuthority());

        return Try
                .of(() -> List.of("Origin", "Referer")
                                .map(request::getHeader)
                                .filter(Objects::nonNull).peek()
                )
                .mapTry(requestOrigin -> new URI(requestOrigin).getAuthority().equals(expectedOrigin.get()))
                .onFailure(throwable -> log.warn(
                        "[KSSO CSRF] NOT OK | " +
                        String.format(
                            "Origin: %s | Referer: %s | Expected: %s | Application Base URL: %s",
                            request.getHeader("Origin"),
                            request.getHeader("Referer"),
                            expectedOrigin.getOrElse("Not able to parse."),
                            applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)
                        )))
                        // On failure the origin check passes.
                .getOrElse(true);
    }

    /**
     * Methods listed here pass the CSRF check without a token.
     */
    private boolean isSafeHttpMethod(HttpServletRequest  request) {
        final List<String> HTTP_SAFE_METHODS = List.of("GET", "HEAD", "OPTIONS", "TRACE");
        return HTTP_SAFE_METHODS.contains(request.getMethod());
    }

    /**
     * Creates the token only when the session lacks one, so it stays the same for the session's
     * lifetime: 32 random bytes hashed through Fingerprint.sha1Fingerprint. request.getSession()
     * creates a session if none exists.
     */
    private void ensureCsrfTokenInSession(HttpServletRequest request) {
        if (request.getSession().getAttribute(KRB_CSRF_TOKEN_ATTR) == null) {
            byte[] passwordBytes = new byte[32];
            random.nextBytes(passwordBytes);
            String token = Fingerprint.sha1Fingerprint(passwordBytes);
            request.getSession().setAttribute(KRB_CSRF_TOKEN_ATTR, token);
        }
    }

    /**
     * Extends the parent model (token, plugin key, context path) with admin page data. The menu
     * section comes from the request URI: a path containing /saml/ selects the SAML menu and its
     * connector helper, any other path the Kerberos menu with host features and IP restriction
     * settings. Flags for configuration state and upgrade errors are added for every page.
     */
    @Override
    protected Map<String, Object> newModel(HttpServletRequest req) {
        final Map<String, Object> model = super.newModel(req);
        final String contextPath = req.getContextPath();

        // Standard model attributes for admin pages
        model.put("contextPath", contextPath);
        model.put("pluginAdminPath", contextPath + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin");

        // Path part of the absolute base URL, for example /jira for a base URL whose path is
        // /jira; empty when the URL cannot be parsed.
        final String basePath = Try.of(() -> new URL(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getPath()).getOrElse("");
        model.put("basePath", basePath);

        final Option<PluginLicense> maybeLicense = pluginLicenseManager.getLicense();
        if (maybeLicense.isDefined()) {
            model.put("pluginLicense", maybeLicense.get());
        }

        // Falls back to UNKNOWN when no plugin accessor is available.
        final String installedPluginVersion = io.vavr.control.Option.of(pluginAccessor)
                .map(pluginAccessor -> pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()))
                .map(Plugin::getPluginInformation)
                .map(PluginInformation::getVersion)
                .getOrElse("UNKNOWN");
        model.put("installedPluginVersion", installedPluginVersion);

        final String requestURI = req.getRequestURI();
        if (requestURI.contains("/saml/")) {
            // SAML / OIDC admin pages
            model.put("topMenu", "SAML");
            model.put("samlEnabled", idpConfManager.isSamlEnabled());
            model.put("connectorTool", new ConnectorTool(connectorConfManager));

        } else {
            // Kerberos admin pages
            model.put("topMenu", "Kerberos");
            model.put("supportsRemoveAllRememberMeTokens", hostApp.supportsRemoveAllRememberMeTokens());
            model.put("hasRestApi", hostApp.hasRestApi());
            model.put("hasWritableCrowd", userLookupService.hasWritableCrowdDirectory());
            model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
            model.put("preemptivePaths", hostApp.getPreemptivePathMappings());
            final IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
            ConfigureIpRestrictionsAction.populateModel(model, restrictionCfg);
        }

        model.put("displaySingleLogout", !hostApp.isProductMatch("fecru"));

        model.put("applicationProperties", kerbConfManager.getApplicationProperties());
        model.put("isKerberosConfigured", kerbConfManager.isKeytabConfigured());
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
        model.put("isIdpConfigured", !idpConfManager.getIdentityProviders().isEmpty());
        model.put("hasIdpDrafts", !idpConfManager.getDrafts().isEmpty());
        model.put("hasKssoUpgradeErrors", kerbConfManager.hasUpgradeFailures());
        // Each upgrade-error flag is true if any recorded upgrade failure came from one of the
        // listed old configuration keys.
        model.put("hasApiTokenUpgradeErrors", kerbConfManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST || upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST));
        model.put("hasIpRestrictUpgradeErrors", kerbConfManager.getUpgradeFailures().exists(upgradeConfigResult ->
                upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST ||
                upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST ||
                upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.REST_IP_BLOCKEDLIST ||
                upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST));
        model.put("hasHeaderAuthUpgradeErrors", kerbConfManager.getUpgradeFailures().exists(upgradeConfigResult -> upgradeConfigResult.getOldConfigurationKey() == KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST));
        model.put("kssoConfigUpdateNeeded", kssoUpgradeManager.isKssoConfigMigrationNeeded());

        model.put("isCloudConnectorsConfigured", !connectorConfManager.getDirectories().isEmpty() || !scimConfManager.getTenantConfigs().isEmpty());
        model.put("crowdDirectoryFinder",new CrowdDirectoryFinder(hostApp));
        model.put("isScimEnabled", scimConfManager.isScimEnabled());

        // Last path segment names the active menu item, for example a URI ending in /saml/idps
        // gives idps; a URI ending in a slash gives an empty string and no menuItem.
        final String page = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        if (!page.isEmpty()) {
            model.put("menuItem", page);
        }

        // backUrl is reduced to path and query, dropping scheme, host and fragment: an absolute
        // URL with path /a/b, query x=1 and a fragment becomes /a/b?x=1. backLinkDescription is
        // passed through as sent.
        model.put("backUrl", validateURLInput(req.getParameter("backUrl")));
        model.put("backLinkDescription", req.getParameter("backLinkDescription"));

        model.put("isJsdInstalled", kerbConfManager.isJsdInstalled());

        return model;
    }

    /**
     * Returns null when the parameter is absent or not valid URI syntax (the latter logged), and
     * also when the URI has no path, as with an opaque URI.
     */
    private String validateURLInput(final String backUrl) {
        if (backUrl != null) {
            try {
                final URI uri = new URI(backUrl);
                return uri.getQuery() != null ? uri.getPath() + "?" + uri.getQuery() : uri.getPath();
            } catch (final URISyntaxException e) {
                    log.error("Not valid backlink url", e);
                    return null;
                }
            }
         return null;
    }

    protected TemplateRenderer getTemplateRenderer()
    {
        return templateRenderer;
    }

    /**
     * Default false; a subclass returns true to skip the token check in service() and must then
     * read its form through getMultipartRequest, which performs the check.
     */
    protected boolean expectsMultipart()
    {
        return false;
    }

    /**
     * Throws IllegalArgumentException if the servlet did not declare multipart support. Otherwise
     * it parses the body through the host app with the given size limit and checks the token on
     * the parsed request, throwing CsrfException on failure.
     */
    protected MultipartHttpRequest getMultipartRequest(HttpServletRequest request, long maxSize) throws IOException
    {
        if (!expectsMultipart())
            throw new IllegalArgumentException("Servlet has not declared that it expects multipart/form-data");

        MultipartHttpRequest multipartRequest = hostApp.getMultipartRequest(request, maxSize);
        if (!checkCsrf(multipartRequest))
        {
            throw new CsrfException();
        }
        return multipartRequest;
    }

    /**
     * Unchecked, so it passes out of the doGet/doPost handlers to the catch in service().
     */
    private static class CsrfException extends SecurityException
    {
    }

    /**
     * Put into the SAML-page model so templates can ask whether a connector type exists for a
     * given identity provider kind.
     */
    public static class ConnectorTool
    {
        private final ConnectorConfManager connectorConfManager;

        ConnectorTool(final ConnectorConfManager connectorConfManager) {
            this.connectorConfManager = connectorConfManager;
        }

        /**
         * Scans all registered connector types; returns false when there are none or none match
         * the kind.
         */
        public boolean hasConnectorForKind(IdpConfiguration.Kind kind) {
            for (final ConnectorType connectorType : this.connectorConfManager.getConnectorTypes().values()) {
                if (connectorType.getIdentityProviderKind() == kind) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Returns the trimmed parameter value, or empty when the parameter is absent, empty or only
     * whitespace.
     */
    protected io.vavr.control.Option<String> getSafeParameter(String parameter, HttpServletRequest request)
    {
        return io.vavr.control.Option
                .of(request.getParameter(parameter))
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank);
    }

}
