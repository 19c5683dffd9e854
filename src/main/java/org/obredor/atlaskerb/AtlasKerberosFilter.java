/*
 * Decides, for each request, whether and how to sign the user into the host application. Requests
 * it should not touch go straight down the chain, and REST calls restricted to API tokens are
 * blocked with 403. Otherwise it honours authenticated anonymous browsing sessions, then tries a
 * configured username header, then API tokens, and finally an SPNEGO/Kerberos challenge-response,
 * falling back to the host login page or a single-provider SAML meta-refresh redirect. Product
 * behaviour comes from one HostApp fetched at construction, and outcomes feed the audit log,
 * failure listener and stats counters. init must run before doFilter so the product list exists.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.Tuple2;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.restapi.access.RestrictAPIEndpoint;
import org.obredor.atlaskerb.restapi.access.TokenEndpointService;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SSOScriptLoginHookCondition;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.simplericity.serberuhs.DecodedKerberosToken;
import org.simplericity.serberuhs.SpNego;
import org.simplericity.serberuhs.SpNegoResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beyond the final collaborators injected once, the only mutable state is the products array
 * written in init; per-user state lives in request and session attributes.
 */
@Scanned
public class AtlasKerberosFilter implements Filter {

    /**
     * Session attribute key holding the System.nanoTime() value of the last Kerberos login
     * rejected for missing required groups; shouldDoKerberos reads it to suppress new challenges
     * for 30 minutes.
     */
    public static final String LOCKOUT_TIMESTAMP = "lockout_timestamp";
    /**
     * Request attribute key set to the Kerberos principal name when a validated ticket still does
     * not lead to login (user missing, lacking groups or lacking login permission), just before
     * dispatchToLogin.
     */
    public static final String USERNAME_ANONYMOUS_USER = "usernameAnonymousUser";
    private static final Logger log = LoggerFactory.getLogger(AtlasKerberosFilter.class);
    /**
     * Separate logger named after ManualLoginEvent so username/password login attempts can be sent
     * to their own log output through slf4j configuration.
     */
    private static final Logger manualLoginLog = LoggerFactory.getLogger(ManualLoginEvent.class);
    /**
     * Request attribute whose mere presence means doFilter has already started handling this
     * request, so re-entries on the same request are passed straight through.
     */
    private static final String ALREADY_MATCHED_ATTR = AtlasKerberosFilter.class.getName() +
            "_alreadyMatched";
    private final KerbConfManager kerbConfManager;
    private final FailureListener failureListener;
    private final AuditLogFacade auditLogFacade;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SSOScriptLoginHookCondition loginScriptCondition;
    private final ApiTokenService apiTokenService;
    private final TokenEndpointService tokenEndpointService;
    private final UserLookupService userLookupService;
    private final WebResourceManager webResourceManager;
    /**
     * Trimmed, lower-cased product names from the "products" init parameter; stays null when the
     * parameter is absent.
     */
    private String[] products;

    /**
     * HostApp is resolved once here and reused for every request; the login-script condition is
     * built from the same context, factory and IdP manager.
     */
    @Inject
    public AtlasKerberosFilter(@ComponentImport HttpContext httpContext, @ComponentImport WebResourceManager webResourceManager, ApiTokenService apiTokenService, TokenEndpointService tokenEndpointService, KerbConfManager kerbConfManager, FailureListener failureListener, AuditLogFacade auditLogFacade, UserLookupService userLookupService, HostAppFactory hostAppFactory, IdpConfManager idpConfManager) {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.tokenEndpointService = tokenEndpointService;
        this.failureListener = failureListener;
        this.auditLogFacade = auditLogFacade;
        this.userLookupService = userLookupService;
        this.webResourceManager = webResourceManager;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.loginScriptCondition = new SSOScriptLoginHookCondition(httpContext, hostAppFactory, idpConfManager);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // A value like " alpha, Beta " becomes ["alpha", "beta"], which isProductMatch then offers
        // to the host app one by one.
        String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // Read before this filter sets the marker, so it reflects only an earlier pass over the
        // same request.
        boolean alreadyMatched = req.getAttribute(ALREADY_MATCHED_ATTR) != null;

        // Runs before any early return so the nokerberosSession toggle in the query string takes
        // effect even on requests this filter otherwise ignores.
        setNokerberosSession(req);
        // A forwarded request keeps the marker from its first pass but carries a new target URI,
        // so it is processed again; a non-forwarded re-entry is not.
        if ((alreadyMatched && !isForwarded(req)) || !isProductMatch()) {
            // if the attribute is set and we are not forwarded, or the product does not match, we just chain
            chain.doFilter(request, response);
            return;
        }

        // Set only after the skip test, so requests skipped above are not marked.
        req.setAttribute(ALREADY_MATCHED_ATTR, true);

        String requestURI = req.getRequestURI();
        // The path handed to the host app is relative to the context, e.g. context "/ctx" and URI
        // "/ctx/login.jsp" give "/login.jsp".
        boolean isLoginPage = hostApp.isPageWithLoginForm(req, requestURI.substring(req.getContextPath().length()));
        // The disable-login resource is added only when traditional login is disabled for everyone
        // and the query string lacks forceUIForTest.
        if (isLoginPage &&
                DisableLoginAction.isTraditionalLoginDisabledForAll(kerbConfManager, userLookupService) &&
                !isForceUIForTest(req)) {
            log.debug("Including disabling-login elements in page since traditional login is disabled for {}", requestURI);
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-disable-login");
        }
        String internalPath = HttpUrlUtils.getInternalPath(req);
        boolean isRestApiRestrictedToApiTokens = kerbConfManager.isRestApiRestrictedToApiTokens();

        log.debug("KSSO Rest API Access. isRestApiRestrictedToApiTokens: " + isRestApiRestrictedToApiTokens);
        // The API-token restriction applies only to REST paths and only while the restriction
        // setting is on.
        if (hostApp.isRestApi(internalPath) && isRestApiRestrictedToApiTokens)  {
            String sanitizedInternalPath = HttpUrlUtils.sanitizeUrlForTrailingSlashes(internalPath);
            log.debug("Requested URL: " + req.getRequestURL().toString());
            List<RestrictAPIEndpoint> restrictAPIEndpoints = tokenEndpointService.findAllRestApiTokenEndpoints();
            log.debug("KSSO Rest API Access. restricted API endpoints: " + ListParseUtils.listToSeparatedString(
                            io.vavr.collection.List.ofAll(restrictAPIEndpoints).map(RestrictAPIEndpoint::getCompleteUrl), KssoStringUtils.StringLiteral.COMMA_AND_SPACE)
            );
            // Each endpoint's internal REST path is prefix-matched against the sanitized request
            // path, e.g. "/rest/api/2" matches "/rest/api/2/issue"; Try turns an endpoint that
            // throws into a non-match instead of failing the request.
            boolean urlIsApiTokenRestricted = restrictAPIEndpoints.stream()
                    .anyMatch(restrictAPIEndpoint -> Try.of(() -> restrictAPIEndpoint)
                            .mapTry(RestrictAPIEndpoint::getInternalPathRest)
                            .mapTry(sanitizedInternalPath::startsWith)
                            .getOrElse(false));
            log.debug("KSSO Rest API Access. urlIsApiTokenRestricted: "+urlIsApiTokenRestricted);
            // A call is external unless HostApp recognises it as coming from itself, as internal
            // REST functionality, or as a Crowd request.
            boolean isExternalCall = !(hostApp.isRequestFromHostApp(req) || hostApp.isRestPathInternalAtlassianFunctionality(req) || hostApp.isJiraCrowdRequest(req));
            log.debug("KSSO REST API Access. isExternalCall: " + isExternalCall);
            boolean requestHasApiToken = apiTokenService.requestHasApiToken(req);
            log.debug("KSSO REST API Access. requestHasApiToken: " + requestHasApiToken);
            boolean isRestApiCompleteLockdown = kerbConfManager.isRestApiCompleteLockdown();
            log.debug("KSSO REST API Access. isRestApiCompleteLockdown: " + isRestApiCompleteLockdown);

            // Restricted path without an API token is blocked when the call is external; with
            // complete lockdown on, internal callers are blocked as well.
            boolean shouldBlockRequest = urlIsApiTokenRestricted && !requestHasApiToken && (isExternalCall || isRestApiCompleteLockdown);
            if (shouldBlockRequest){
                log.debug("KSSO REST API Access. Blocked requested URL: " + req.getRequestURL().toString());
                // A configured message gets the request URI appended; with no configured message
                // the default message for this URI is used.
                String blockedMessage = Option.of(kerbConfManager.getLockedRestApiErrorPageMessage())
                        .map(message -> message + " Requested URL: " + req.getRequestURI())
                        .getOrElse(kerbConfManager.getDefaultLockedRestApiErrorPageMessage(req.getRequestURI()));
                // The 403 is sent before auditing; the audited name is the user part of a Basic
                // Authorization header, or "<unknown>" when there is none.
                res.sendError(HttpServletResponse.SC_FORBIDDEN, blockedMessage);

                String username = HttpUrlUtils.credentialsWithBasicAuthSingleHeader(req).map(Tuple2::_1).getOrElse("<unknown>");
                log.debug("KSSO REST API Access. Blocked login for username: " + username);
                auditLogFacade.loginFailed(username, "REST API Basic Auth", "REST API access is restricted to API Token authentication only.");
                log.debug(blockedMessage);
                return;
            }
        }

        // Users in an authenticated anonymous browsing session are either let through without
        // login or, on the main login page, have that session ended.
        if (idpConfManager.isAuthenticatedAnonymousBrowsingSessionActive(req)){
            HttpSession session = req.getSession(false);
            String sessionUser = Option.of(session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER"))
                    .map(String.class::cast)
                    .getOrElse("<anonymous>");
            String idpId = Option.of(session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID"))
                    .map(String.class::cast)
                    .getOrElse("");

            IdpConfiguration configuration = idpConfManager.getIdentityProviderById(idpId);

            if (hostApp.isMainLoginPage(requestURI)){
                log.debug("Invalidating session of authenticated anonymous browsing session for user: {} ", sessionUser);
                // After invalidation the request continues into the normal SSO steps below, so the
                // login page can start a real login.
                session.invalidate();
            }else if (configuration.isAuthenticatedAnonymousBrowsingEnabled()) {
                log.debug("Authenticated anonymous browsing session is enabled and user: {} has an active session. Aborting login.", sessionUser);
                chain.doFilter(req, res);
                return;
            }
        }


        // is our module mapped to it, if not just chain
        if (!isMappedRequest(req)) {
            log.trace("Request for {} is not mapped", requestURI);
            chain.doFilter(request, response);
            return;
        } else if (isForwarded(req)) {
            SanitizedLogStatement.of(req.getAttribute("javax.servlet.forward.request_uri"))
                    .andThenLog(sanitizedAttribute -> log.debug("Initiating SSO on forwarded request from; {} to: {}", sanitizedAttribute, req.getRequestURI()));
        }

        log.debug("KerberosFilter processing requestUri {}", requestURI);
        if (loginScriptCondition.shouldAddLoginScripts(req)){
            webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");
        }

        // An existing login wins over every other mechanism below.
        if (hostApp.isLoggedIn(req)) {
            log.debug("isLoggedIn(req) -> doFilter");

            // Requests carrying an API token are passed on without their Authorization header
            if (hostApp.shouldTryApiTokenAuthentication(req) && apiTokenService.requestHasApiToken(req)) {
                // The wrapper hides the Authorization header from everything further down the
                // chain.
                chain.doFilter(removeAuthHeader(req), res);
                log.debug("Request has API token. Avoid attempting normal login");
                return;
            }

            chain.doFilter(req, res);
            return;
        }

        // Without a license, with an invalid one, or when reading it throws, no SSO is attempted
        // and the request is chained unchanged.
        PluginLicense pluginLicense = null;
        try {
            if (kerbConfManager.getLicenseManager().getLicense().isDefined()){
                pluginLicense = kerbConfManager.getLicenseManager().getLicense().get();
            }
        } catch (Exception e) {
            log.error("Exception getting Kerberos plugin configuration", e);
            chain.doFilter(request, response);
            return;
        }

        if (pluginLicense == null) {
            chain.doFilter(request, response);
            return;
        }

        if (!pluginLicense.isValid()) {
            log.info("License is not valid" + pluginLicense.getError().get().name());
            chain.doFilter(request, response);
            return;
        }


        // Header login runs only when getUsernameFromHeader returns a value, i.e. the caller's
        // address is permitted, a header name is configured and no opt-out is in the query string.
        String usernameFromHeader = getUsernameFromHeader(req);
        if (usernameFromHeader != null) {
            try {
                PrincipalEntry principalEntry = userLookupService.resolveUserInDirectories(usernameFromHeader, true);
                if (principalEntry.getPrincipal().isPresent()) {
                    Principal principal = principalEntry.getPrincipal().get();
                    // The authenticated event is published before the product session is created
                    // and before auditing.
                    hostApp.publishUserAuthenticatedEvent(principal);
                    authenticateWithProduct(req, res, principal);
                    auditLogFacade.loginSuccess(principal.getName(), "HeaderUsername");
                    chain.doFilter(req, res);
                    return;
                } else {
                    // Any failure here, including a lookup exception, is audited and the request
                    // falls through to the remaining mechanisms.
                    auditLogFacade.loginFailed(null, "HeaderUsername", "Could not find username " + usernameFromHeader + " in any directory. Trying other mechanisms to log in user.");
                }
            } catch (Exception e) {
                auditLogFacade.loginFailed(null, "HeaderUsername", "Failed looking up " + usernameFromHeader + ". Trying other mechanisms to log in user.");
            }
        }

        if (hostApp.shouldTryApiTokenAuthentication(req) && apiTokenService.requestHasApiToken(req)) {
            // The token is verified only when the host app wants token authentication for this
            // request and the request actually carries a token.
            Validation<String, UserProfile> validation = apiTokenService.verifyApiToken(req);

            if (validation.isValid()) {
                UserProfile userProfile = validation.get();
                String username = userProfile.getUsername();

                // Option.of keeps a null lookup result from failing; only a user in FOUND state is
                // logged in, any other state reaches the plain chain call below.
                Option<PrincipalEntry> principalEntry = Option.of(userLookupService.lookupUser(username, false));

                if (principalEntry.isDefined() && principalEntry.get().getUserState() == PrincipalEntry.UserState.FOUND) {
                    principalEntry.get().getPrincipal()
                            .ifPresent(principal -> authenticateWithProduct(req, res, principal));
                    // The product session is created from the token's user, then the Authorization
                    // header is hidden from downstream code.
                    chain.doFilter(removeAuthHeader(req), res);
                    return;
                }
            } else if (apiTokenService.requestHasApiToken(req) && validation.isInvalid()) {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "API Token not valid.");
                return;
            }
            chain.doFilter(req, res);
            return;
        } else if (hostApp.isAuthTokenRequest(req)) {
            log.debug("Not processing request because it already has auth tokens");
            chain.doFilter(req, res);
            return;
        }

        // write a log record for login attempts if manualloginlog
        if (hostApp.isLoginRequest(req)) {
            // The manual-login record includes client IP, submitted username and User-Agent; the
            // request is chained whether or not the record is written.
            if (kerbConfManager.isManualLoginLogEnabled()) {
                String username = hostApp.getLoginRequestUsername(req);
                manualLoginLog.warn("Username/password login attempt recorded: ip: " + kerbConfManager.getRemoteIpAddress(req) + ", username: " + username + ", userAgent: " + req.getHeader("User-Agent"));
            }
            log.debug("isLoginRequest(req) -> doFilter");
            chain.doFilter(req, res);
            return;
        }

        // shouldDoKerberos rules out opted-out clients, unconfigured setups, filtered IPs,
        // manual-login requests and sessions in lockout before any challenge is sent.
        if (shouldDoKerberos(req, res)) {
            String atz = req.getHeader("Authorization");
            // First leg of SPNEGO: without a "Negotiate " header the client gets 401 with
            // WWW-Authenticate: Negotiate, set before dispatching so the login response carries
            // the challenge.
            if (atz == null || !atz.startsWith("Negotiate ")) {
                kerbConfManager.getStats().attempt();

                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                res.setHeader("WWW-Authenticate", "Negotiate");
                log.debug(" Sending WWW-Authenticate header to IP: " + req.getRemoteAddr() + ", X-forwarded-for: " + req.getHeader("x-forwarded-for") + ", UserAgent: " + req.getHeader("User-Agent"));
                dispatchToLogin(req, res, chain);
                return;
            }

            // The SpNego instance holds the negotiation result and authorized principal read
            // below.
            SpNego spNego = new SpNego();
            DecodedKerberosToken decodedKerberosToken;
            try {
                // Decode failures are sorted into wrapped NTLM, bare NTLM, non-Kerberos SPNEGO and
                // other errors, each with its own stats counter; all end in 401 plus the login
                // page.
                decodedKerberosToken = kerbConfManager.decodeKerberosToken(req);
            } catch (Exception e) {
                if(e instanceof SpNego.NtlmTokenException) {
                    kerbConfManager.getStats().wrongTokenNtlm();
                    log.info("Negotiate token is an NTLM token from client " + kerbConfManager.getRemoteIpAddress(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent SPNego token with wrapped NTLM token.", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                } else if (e instanceof SpNego.DirectNtlmTokenException) {
                    kerbConfManager.getStats().wrongTokenNtlm();
                    log.info("Client sent an NTLM token from client " + kerbConfManager.getRemoteIpAddress(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent an NTLM token instead of Kerberos/SPNEGO", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                } else if(e instanceof SpNego.NoKerberosMechException) {
                    kerbConfManager.getStats().wrongTokenNotKerberos();
                    log.info("Negotiate token does not have any Kerberos tokens from client " + kerbConfManager.getRemoteIpAddress(req));
                    failureListener.failed(LoginAttempt.attempt("Client sent an SPNEGO token wrapping a non-Kerberos token", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                } else {
                    failureListener.failed(LoginAttempt.attempt("Failed to parse the client token", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(e), req.getRequestURI());
                    kerbConfManager.getStats().failedDecodingToken();
                    log.error("Exception decoding SPNEGO token from client " + kerbConfManager.getRemoteIpAddress(req), e);
                }
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                log.debug("shouldDoKerberos() -> dispatchToLogin");
                dispatchToLogin(req, res, chain);
                return;
            }

            // Try to do the actual Kerberos negotiation
            try {
                // Any Throwable during negotiation is audited and the request continues
                // unauthenticated, without a 401 status.
                Subject subject = kerbConfManager.getSubject(decodedKerberosToken);
                spNego.negotiate(subject, req, res);
            } catch (Throwable e) {
                log.error("Unexpected error negotiating SPNEGO token", e);
                auditLogFacade.loginFailed(null, "Kerberos", "Unexpected error negotiating SPNEGO token.");
                // Fall-through to regular authentication
                chain.doFilter(request, response);
                return;
            }

            // Check the results and handle all the possible error cases
            if (spNego.getResult() == SpNegoResult.AUTHORIZED) {
                // A valid ticket alone is not enough: the principal must resolve to an account, be
                // active, be in the required groups and, where required, hold login permission.
                PrincipalEntry principalEntry = userLookupService.lookupUser(spNego.getAuthorizedPrincipal(), true);
                if (!principalEntry.getPrincipal().isPresent()) {
                    failureListener.failed(LoginAttempt.attempt("User account not found", kerbConfManager.getRemoteIpAddress(req)).token(atz).user(spNego.getAuthorizedPrincipal()), req.getRequestURI());
                    kerbConfManager.getStats().missingUser();
                    log.debug("Kerberos ticket OK -> User account not found");
                    auditLogFacade.loginFailed(spNego.getAuthorizedPrincipal(), "Kerberos", "User account not found.");
                    req.setAttribute(USERNAME_ANONYMOUS_USER, spNego.getAuthorizedPrincipal());
                    dispatchToLogin(req, res, chain);
                    return;
                }

                Principal principal = principalEntry.getPrincipal().get();
                // The authenticated event fires once the account is found, before the inactive,
                // group and permission checks, so it is published even when those checks then
                // reject the user.
                hostApp.publishUserAuthenticatedEvent(principal);

                if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                    failureListener.failed(LoginAttempt.attempt("User account is not active", kerbConfManager.getRemoteIpAddress(req)).token(atz).user(principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksPermission();
                    log.debug("Kerberos ticket OK -> User account not active");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account not active.");
                    dispatchToLogin(req, res, chain);
                    return;
                }
                if (!hostApp.isUserInRequiredGroups(principal.getName())) {
                    failureListener.failed(LoginAttempt.attempt("User account lacks required group(s) " + StringUtils.join(kerbConfManager.getRequiredGroups(), ","), kerbConfManager.getRemoteIpAddress(req)).token(atz).user(principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksRequiredGroup();
                    // The 30-minute lockout is started only when the user-details-in-comments
                    // setting is off.
                    if (!kerbConfManager.isUserdetailsInCommentsEnabled()) {
                        refreshKerberosLockout(req);
                    }
                    log.debug("Kerberos ticket OK -> User account lacks required group(s)");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User account lacks required group(s).");
                    req.setAttribute(USERNAME_ANONYMOUS_USER, principal.getName());
                    dispatchToLogin(req, res, chain);
                    return;
                }
                if (hostApp.shouldRequireCanLogin(req) && !hostApp.canLogin(principal, req)) {
                    failureListener.failed(LoginAttempt.attempt("User account lacks login permission", kerbConfManager.getRemoteIpAddress(req)).token(atz).user(principal.getName()), req.getRequestURI());
                    kerbConfManager.getStats().lacksPermission();
                    log.debug("Kerberos ticket OK -> User accounts lacks canUse/canLogin");
                    auditLogFacade.loginFailed(principal.getName(), "Kerberos", "User accounts lacks canUse/canLogin.");
                    req.setAttribute(USERNAME_ANONYMOUS_USER, principal.getName());
                    dispatchToLogin(req, res, chain);
                    return;
                } else {
                    // With Kerberos enabled globally the login completes; otherwise the user must
                    // pass the per-directory and allow/disallow group rules.
                    if (kerbConfManager.isKerberosEnabled()) {
                        finishSuccessfulKerberosLogin(req, res, principal, chain);
                        return;
                    } else {
                        // If the directory search throws, the empty list stands and only the group
                        // rules decide.
                        List<Directory> dirsAllowing = new ArrayList<>();
                        try {
                            dirsAllowing = userLookupService.getDirectoriesAllowingKerberosLogin();
                        } catch (RuntimeException e) {
                            log.warn("Not able to search for directories: " + e.getMessage());
                        }

                        if (userLookupService.isUserInAllowedDirectoryOrGroup(req, dirsAllowing, hostApp, kerbConfManager.getAllowKerberosLoginGroups(), kerbConfManager.getDisallowKerberosLoginGroups(), principal.getName())) {
                            finishSuccessfulKerberosLogin(req, res, principal, chain);
                            return;
                        }
                    }
                    // A user not allowed by directory or group rules is passed on without being
                    // logged in and without a 401.
                    chain.doFilter(req, res);
                    return;
                }
            } else if (spNego.getResult() == SpNegoResult.AUTHORIZATION_FAILED) {
                failureListener.failed(LoginAttempt.attempt("Failed to validate client token", kerbConfManager.getRemoteIpAddress(req)).token(atz).exception(spNego.getException()), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Failed to validate client token.");
                kerbConfManager.getStats().authFailed();
            } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_BASIC) {
                failureListener.failed(LoginAttempt.attempt("Client sent a Basic token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Client sent a Basic token.");
                kerbConfManager.getStats().wrongTokenBasic();
            } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NTLM) {
                failureListener.failed(LoginAttempt.attempt("Client sent an NTLM token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Client sent an NTLM token.");
                kerbConfManager.getStats().wrongTokenNtlm();
            } else if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NOT_NEGOTIATE) {
                failureListener.failed(LoginAttempt.attempt("Client sent a non-Negotiate token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Client sent a non-Negotiate token.");
                kerbConfManager.getStats().wrongTokenNotNegotiate();
            } else if (spNego.getResult() == SpNegoResult.FAILED_PARSING_TOKEN) {
                failureListener.failed(LoginAttempt.attempt("Failed parsing token", kerbConfManager.getRemoteIpAddress(req)).token(atz), req.getRequestURI());
                auditLogFacade.loginFailed(null, "Kerberos", "Failed parsing token.");
                kerbConfManager.getStats().failedParsingToken();
            }

            // Reached by every non-AUTHORIZED result, including any value not matched above, which
            // is neither counted nor audited.
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            log.debug("Kerberos ticket INVALID -> dispatchToLogin fallback");
            dispatchToLogin(req, res, chain);
        } else if (loginScriptCondition.shouldDoFederatedSSO(req)) {
            log.debug("shouldAddLoginScript() -> dispatchToLogin");
            dispatchToLogin(req, res, chain);
        }
        else {
            log.debug("Should not do Kerberos or SAML doFilter");
            chain.doFilter(request, response);
        }
    }

    /**
     * Order matters: the product session (and remember-me cookie) is set up before stats, headers
     * and auditing, and the host app's post-login action receives the chain to continue the
     * request.
     */
    private void finishSuccessfulKerberosLogin(HttpServletRequest req, HttpServletResponse res, Principal principal, FilterChain chain) throws ServletException, IOException {
        authenticateWithProduct(req, res, principal);
        kerbConfManager.getStats().success();
        // Persistent-Auth: false tells the client the authentication applies to this request
        // rather than to the connection.
        res.setHeader("Persistent-Auth", "false");
        log.debug("Kerberos ticket OK -> login success");
        auditLogFacade.loginSuccess(principal.getName(), "Kerberos");
        hostApp.postSuccessfulLoginWithKerberosAction(principal, req, res, chain);
    }

    /**
     * Substring test on the raw query string, so "a=1&forceUIForTest=true" and "forceUIForTest"
     * both count.
     */
    private boolean isForceUIForTest(HttpServletRequest req) {
        String qry = req.getQueryString();
        return qry != null && qry.contains("forceUIForTest");
    }

    private void refreshKerberosLockout(HttpServletRequest req) {
        // getSession(true) creates a session when none exists; nanoTime values are only comparable
        // within the same JVM run.
        req.getSession(true).setAttribute(LOCKOUT_TIMESTAMP, System.nanoTime());
    }

    private boolean querystringHas(String queryStringPart, HttpServletRequest req) {
        // StringUtils.contains is null-safe, so a request without a query string never matches.
        return StringUtils.contains(req.getQueryString(), queryStringPart);
    }

    private void setNokerberosSession(HttpServletRequest req) {
        // "nokerberosSession" must be tested first because it contains "kerberosSession" as a
        // substring; req.getSession() creates a session if needed.
        if (querystringHas("nokerberosSession", req))
            req.getSession().setAttribute("nokerberosSession", true);
        else if (querystringHas("kerberosSession", req))
            req.getSession().removeAttribute("nokerberosSession");
    }

    private boolean shouldDoKerberos(HttpServletRequest req, HttpServletResponse res) {
        // getSession() here creates a session when none exists; a query of "nokerberosSession"
        // also trips the "nokerberos" check below.
        if (req.getSession().getAttribute("nokerberosSession") != null) return false;
        if (querystringHas("nokerberos", req)) return false;

        // Kerberos is ruled out entirely only when it is off globally and no directory, allow
        // group or disallow group could enable it for some users.
        if (!kerbConfManager.isKerberosEnabled() &&
                (userLookupService.getDirectoriesAllowingKerberosLogin().size() == 0) &&
                (kerbConfManager.getAllowKerberosLoginGroups().size() == 0) &&
                (kerbConfManager.getDisallowKerberosLoginGroups().size() == 0)) {
            return false;
        }

        if (!kerbConfManager.isKeytabConfigured())  return false;
        if (!kerbConfManager.isUserAgentEnabled(req.getHeader("User-agent"))) return false;

        String internalPathOfReq = HttpUrlUtils.getInternalPath(req);
        String remoteIpAddress = kerbConfManager.getRemoteIpAddress(req);

        boolean isRestApi = hostApp.isRestApi(internalPathOfReq);
        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();

        // REST and non-REST requests are checked against separate IP filters.
        if (!isRestApi && !ipRestrictionConfig.globalIpFilter().isRemoteAddressEnabled(remoteIpAddress)) {
            return false;
        }

        if (isRestApi && !ipRestrictionConfig.restIpFilter().isRemoteAddressEnabled(remoteIpAddress)) {
            return false;
        }

        if (hostApp.shouldLoginManually(req, res)) return false;

        HttpSession session = req.getSession(false);
        if (session != null) {
            // A request 600 seconds after a lockout gives 600 < 1800 and no challenge; a session
            // without the attribute gets Long.MAX_VALUE and passes.
            Long lockoutTime = (Long)session.getAttribute(LOCKOUT_TIMESTAMP);
            long secondsSinceLockout = (lockoutTime == null) ?
                    Long.MAX_VALUE :
                    TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - lockoutTime);
            if (secondsSinceLockout < TimeUnit.MINUTES.toSeconds(30)) {
                if (log.isDebugEnabled()) {
                    log.debug("Not initiating SPNEGO/WWW-Authenticate for request to '{}': Previous lockout {} seconds ago." ,
                            req.getRequestURI(), secondsSinceLockout);
                }
                failureListener.failed(LoginAttempt.attempt("Client session in temporary Kerberos lockout (user missing required group(s))",
                        kerbConfManager.getRemoteIpAddress(req)), req.getRequestURI());
                kerbConfManager.getStats().kerberosLockout();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first of these host-app or configuration checks that accepts the
     * request; preemptive mapping also needs preemptive auth enabled and the path not excluded.
     */
    private boolean isMappedRequest(HttpServletRequest req) {
        String r = HttpUrlUtils.getInternalPath(req);
        if (hostApp.isRequestMapped(req, r)) {
            log.debug("hostApp.isRequestMapped({}) => true", r);
            return true;
        }
        if (hostApp.isRESTRequestMapped(req, r)) {
            log.debug("hostApp.isRestRequestMapped({}) => true", r);
            return true;
        }
        if (hostApp.isPreemptiveRequestMapped(req) && kerbConfManager.isPreemptiveAuthEnabled() && !isPreemptivePathExcluded(req)) {
            log.debug("hostApp.isPreemptiveRequestMapped({}) => true", r);
            return true;
        }
        if (hostApp.isLoginRequest(req)) {
            log.debug("hostApp.isLoginRequest({}) => true", r);
            return true;
        }
        if (hostApp.shouldTryApiTokenAuthentication(req)) {
            log.debug("AtlasKerberosFilter.shouldTryApiAuthentication({}) => true", r);
            return true;
        }
        if (getUsernameFromHeader(req) != null) {
            log.debug("AtlasKerberosFilter.getUsernameFromHeader({}) => true", r);
            return true;
        }
        log.debug("AtlasKerberosFilter.isMappedRequest({}) => FALSE", r);
        return false;
    }

    /**
     * Returns the configured header's value, or null when the address is not permitted, no header
     * name is set or the query opts out; a missing header also yields null.
     */
    private String getUsernameFromHeader(HttpServletRequest req) {
        String remoteAddr = req.getRemoteAddr();

        if (kerbConfManager.isHeaderauthUseXForwardedFor()) {
            // With X-Forwarded-For mode on, the address tested against the allowlist comes from
            // client headers instead of the socket peer.
            remoteAddr = getRemoteIpHeaderAuth(req);
        }

        String headerAttribute = kerbConfManager.getHeaderUsernameAttribute();
        String qs = req.getQueryString();
        // Any of the three opt-out words anywhere in the query string disables header login for
        // this request.
        boolean skipHeaderAuth = StringUtils.contains(qs, "noheadersso") || StringUtils.contains(qs, "noautosso") || StringUtils.contains(qs, "noredirectsso");

        boolean headerUsernameIpUnblocked = InternetAddressUtils.isAddressPermissionMatch(remoteAddr, kerbConfManager.getHeaderUsernameIpUnblockedList());
        if (headerUsernameIpUnblocked && headerAttribute != null && !skipHeaderAuth)
            return req.getHeader(headerAttribute);

        return null;
    }

    /**
     * Forwarded requests are never excluded; otherwise the context-relative path plus "?query" is
     * prefix-matched, ignoring case, against each configured exclusion.
     */
    private boolean isPreemptivePathExcluded(HttpServletRequest req) {
        if (isForwarded(req))
            return false;

        String r = req.getRequestURI().substring(req.getContextPath().length()).toLowerCase();
        if (req.getQueryString() != null)
            r = r + "?" + req.getQueryString();

        for (String excludedPath : kerbConfManager.getPreemptiveAuthExcludedPaths()) {
            if (excludedPath != null && excludedPath.endsWith("*"))
                excludedPath = excludedPath.substring(0, excludedPath.length() - 1);
            if (StringUtils.startsWithIgnoreCase(r, excludedPath))
                return true;
        }
        return false;
    }

    private boolean isForwarded(HttpServletRequest req) {
        // The servlet container sets this attribute on requests dispatched through
        // RequestDispatcher.forward.
        return req.getAttribute("javax.servlet.forward.request_uri") != null;
    }

    /**
     * True when the host app accepts any one configured product name; an empty list gives false.
     */
    private boolean isProductMatch() {
        for (String product : products) {
            if (hostApp.isProductMatch(product))
                return true;
        }
        return false;
    }

    /**
     * Header precedence is "[IP::client_addr]", then X-Forwarded-For, then the socket address;
     * X-Forwarded-For is returned whole, even when it lists several addresses.
     */
    protected static String getRemoteIpHeaderAuth(HttpServletRequest req) {
        String forwardedFor = req.getHeader("[IP::client_addr]");
        if (forwardedFor != null) return forwardedFor;

        forwardedFor = req.getHeader("X-Forwarded-For");
        if (forwardedFor !=null) return forwardedFor;

        return req.getRemoteAddr();
    }

    /**
     * A hard redirect target is returned only when the host allows it, the user is not logging in
     * manually, federated SSO applies and exactly one provider has the HARD policy; zero or
     * several give null.
     */
    private IdpConfiguration getSamlHardRedirectProvider(HttpServletRequest req, HttpServletResponse resp) {
        if (hostApp.shouldDisableHardRedirect(req) || hostApp.shouldLoginManually(req, resp)) {
            return null;
        }
        List<IdpConfiguration> alls = idpConfManager.getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD);
        if (loginScriptCondition.shouldDoFederatedSSO(req) && alls.size() == 1) {
            return alls.get(0);
        }
        return null;
    }

    /**
     * A single hard-redirect provider gets a meta-refresh page; otherwise the host app renders its
     * own login, keeping any status already set on the response.
     */
    private void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws ServletException, IOException {
        log.debug("is response committed {}", resp.isCommitted());
        IdpConfiguration autoRedirect = getSamlHardRedirectProvider(req, resp);
        if (autoRedirect != null) {
            metaRefresh(req, resp, autoRedirect);
            return;
        }
        hostApp.dispatchToLogin(req, resp, chain);
    }

    /**
     * Writes an HTML page that redirects after 1 second to the service provider login URL, with a
     * target back to the original page and a Cancel link.
     */
    protected final void metaRefresh(HttpServletRequest req, HttpServletResponse resp, IdpConfiguration idpConfiguration) throws IOException {

        String target = hostApp.getRedirectTarget(req);

        resp.setContentType("text/html");
        String url = idpConfManager.getServiceProviderLoginUrl(req, idpConfiguration.getId());
        if (target != null) {
            url += "?target=" + HttpUrlUtils.urlEncode(target);
        } else {
            // Without a host-provided target, the current URI and query are used, e.g.
            // "/ctx/page?a=b" is URL-encoded into the target parameter.
            String qs = (req.getQueryString()!= null ? "?"+req.getQueryString() : "");
            url += "?target=" + HttpUrlUtils.urlEncode(req.getRequestURI()+qs);
        }
        // For hosted-domain providers the first known domain is passed as the hd parameter.
        if (idpConfiguration.isHostedDomain() && idpConfiguration.getKnownDomains().iterator().hasNext()){
            url += "&hd=" + idpConfiguration.getKnownDomains().iterator().next();
        }
        // The Cancel link appends "noredirectsso", which getUsernameFromHeader treats as an
        // opt-out from header login.
        String cancelLink = req.getRequestURL().toString() + "?noredirectsso";
        // Both URLs are HTML-escaped because they are placed inside HTML attributes.
        resp.getWriter().print("<html><head><meta http-equiv=\"refresh\" content=\"1;URL='" +
                StringEscapeUtils.escapeHtml(url) + "'\" /></head><p>Redirecting to sign-on.. " +
                "<a style=\"font-size:small\" href=\"" + StringEscapeUtils.escapeHtml(cancelLink) + "\">Cancel</a></p></html>");

    }

    /**
     * Holds no resources needing release.
     */
    @Override
    public void destroy() {

    }

    /**
     * The remember-me cookie, when enabled, is set before the host app creates the authenticated
     * session; the host app's returned principal is passed back.
     */
    private Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
        // before we authenticate we first set the cookie
        if (kerbConfManager.isRemembermeCookieEnabled()) {
            hostApp.setRememberMeCookie(req, res, user.getName());
        }
        return hostApp.authenticateWithProduct(req, res, user);
    }

    /**
     * Hides the Authorization header, matched case-insensitively, from getHeader, getHeaders and
     * getHeaderNames so downstream code does not authenticate the request a second time.
     */
    private HttpServletRequest removeAuthHeader(final HttpServletRequest request) {
        return new HttpServletRequestWrapper(request) {
            private Set<String> headerNameSet;

            @Override
            public Enumeration<String> getHeaderNames() {
                // The filtered name set is built on first use and reused for later calls on the
                // same wrapper.
                if (headerNameSet == null) {
                    headerNameSet = new HashSet<>();
                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();
                        if (!"Authorization".equalsIgnoreCase(headerName)) {
                            headerNameSet.add(headerName);
                        }
                    }
                }
                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                // An empty enumeration stands in for the header rather than null, matching how
                // containers report an absent header.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return Collections.emptyEnumeration();
                } else {
                    return super.getHeaders(name);
                }
            }

            @Override
            public String getHeader(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    return null;
                } else {
                    return super.getHeader(name);
                }
            }
        };
    }
}
