/*
 * Handles the OpenID Connect callback. It takes the state and code from the query and pops the
 * saved login data for that state from oidcDataCache. It then resumes the flow through
 * oidcLibWrapper to get a user profile and evaluates that profile with OidcResponseEvaluator. On a
 * test run the outcome is recorded and shown as a test result page. On a real login,
 * performAtlassianLogin creates, updates or activates the account in the JIT directory, syncs
 * groups, signs the user into the host product and redirects. Each failure branch logs or audits,
 * renders a page and returns, so later steps never run after a response has been written.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.obtetro.oidc.OidcData;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PrincipalEntry;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set in the constructor, so instances hold no per-request state.
 * Per-login data lives in oidcDataCache, keyed by the state parameter, and in the HTTP session.
 */
@Scanned
public class ResumeOidcLoginServlet extends HttpServlet {
    public static final String SESSION_IDENTIFICATION_KEY = "sessionIdentification";
    /**
     * Appended unchanged to the base URL, so a base URL B becomes
     * B/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/callback. A base URL ending in
     * a slash would therefore produce a double slash.
     */
    private static final String RELATIVE_SERVLET_URL = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/callback";
    private static final Logger log = LoggerFactory.getLogger(ResumeOidcLoginServlet.class);
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final UserManager userManager;
    private final OidcDataCache oidcDataCache;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final AuditLogFacade auditLogFacade;
    private final OidcResponseEvaluator responseEvaluator;
    private final ConnectorConfManager connectorConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final String USERNAME_ATTR = ServiceProviderSpi.class.getName() + "_username";
    private final SafeRedirect safeRedirect;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public ResumeOidcLoginServlet(
          @ComponentImport ApplicationProperties applicationProperties,
          @ComponentImport UserManager userManager,
          OidcDataCache oidcDataCache,
          IdpConfManager idpConfManager,
          AuditLogFacade auditLogFacade,
          KerbConfManager kerbConfManager,
          OidcResponseEvaluator responseEvaluator,
          ConnectorConfManager connectorConfManager,
          SafeRedirect safeRedirect,
          HostAppFactory hostAppFactory,
          OidcLibWrapper oidcLibWrapper,
          ErrorPageRenderer errorPageRenderer
    ) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.oidcDataCache = oidcDataCache;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.connectorConfManager = connectorConfManager;
        this.responseEvaluator = responseEvaluator;
        this.safeRedirect = safeRedirect;
        // The host-app adapter is obtained once from the factory, and every request handled by
        // this servlet uses that same instance.
        this.hostApp = hostAppFactory.getInstance();
        this.oidcLibWrapper = oidcLibWrapper;
        this.errorPageRenderer = errorPageRenderer;
    }

    /**
     * Builds the redirect URI from the absolute base URL, so the value does not depend on the
     * incoming request's host.
     */
    public static String getCallbackUrl(ApplicationProperties applicationProperties) {
        var baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        return getCallbackUrl(baseUrl);
    }

    public static String getCallbackUrl(String baseUrl) {
        // URI.create checks the syntax and throws IllegalArgumentException if the base URL plus
        // path is not a valid URI. Otherwise the string is returned as built.
        return URI.create(baseUrl + RELATIVE_SERVLET_URL).toString();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Filled only on the branch without a usable state and code pair, from the provider's
        // error parameters.
        var errors = new ArrayList<String>();
        String state = req.getParameter("state");
        String code = req.getParameter("code");
        String error = req.getParameter("error");
        String errorDescription = req.getParameter("error_description");

        // Both state and code must be non-blank to resume a login. For example, a callback
        // carrying only error=access_denied and no code goes to the else branch and becomes an
        // error page.
        if (!(StringUtils.isBlank(state) || StringUtils.isBlank(code))) {
            // The entry is fetched by state and kept only if the state stored inside its OidcData
            // equals the request's state. A stored state that is absent counts as a mismatch and
            // yields an empty Option.
            Option<OidcDataWrapper> maybeOidcResumeDataWrapper = oidcDataCache.pop(state)
                    .filter(oidcDataWrapper -> oidcDataWrapper.getOidcData().get("state")
                            .map(restoredState -> restoredState.equals(state))
                            .getOrElse(false)
                    );
            // An unknown state or a mismatch gives a 400 page with a retry hint. Nothing is logged
            // and nothing is recorded as a test result, because the cached entry that would
            // identify a test run is not available.
            if (maybeOidcResumeDataWrapper.isEmpty()) {
                errorPageRenderer.renderError(
                        Response.Status.BAD_REQUEST,
                        ErrorUtils.createErrorMessage(" KSSO-CIK2G41VZA", "Unable to resume login. Try logging in again."),
                        null,
                        resp);
                return;
            }
            OidcDataWrapper oidcResumeDataWrapper = maybeOidcResumeDataWrapper.get();
            OidcData oidcResumeData = oidcResumeDataWrapper.getOidcData();
            String idpConfigurationId = oidcResumeDataWrapper.getIdpId();
            String targetUrl = oidcResumeDataWrapper.getTargetUrl();
            boolean isTest = oidcResumeDataWrapper.isTest();
            // The cast assumes the id saved with the cached entry refers to an OIDC configuration.
            OidcIdpConfiguration idpConfiguration = (OidcIdpConfiguration) idpConfManager.getIdentityProviderById(idpConfigurationId);

            // resume returns either an error message on the left or the updated OidcData on the
            // right. peekLeft runs only for the left side: it logs the failure and, on a test run,
            // records it before the branch below renders the response.
            Either<String, OidcData> maybeResumed = oidcLibWrapper.resume(oidcResumeData, state, code)
                    .peekLeft(leftMessage -> {
                        ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-I54BMS31JV", "Failed OIDC resume login: " + leftMessage);
                        log.error(kssoError.asMessage());
                        if (isTest) {
                            // If recording the test failure fails, onFailure only logs a warning,
                            // so the test page is still rendered afterwards.
                            TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, oidcResumeData, kssoError,
                                            ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                                    .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-TP7XLL997P", "Error recording test result: " + throwable.getMessage()), throwable));
                        }
                    });
            // If resuming failed, render the test result on a test, or an error page on a login.
            if (maybeResumed.isLeft()) {
                if (isTest) {
                    TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
                } else {
                    // Rebuilds the message with the same code as the logged error so the page and
                    // the log line can be matched.
                    String message = ErrorUtils.createErrorMessage("KSSO-I54BMS31JV", "Failed OIDC resume login: " + maybeResumed.getLeft());
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, message, null, resp);
                }
                return;
            }

            OidcData oidcDataAfterResume = maybeResumed.get();
            // The profile is the only input to evaluation. An empty one is handled like a failed
            // resume, with its own error code.
            Option<JSONObject> maybeProfileJson = oidcDataAfterResume.getProfile();
            if (maybeProfileJson.isEmpty()) {
                ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-5B9PSJG932", "profile is empty.");
                log.error(kssoError.asMessage());
                if (isTest) {
                    TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), kssoError, ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                            .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-PS9T75D3O2", "Error recording test result: " + throwable.getMessage()), throwable));
                    TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
                } else {
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, kssoError.asMessage(), null, resp);
                }
                return;
            }

            JSONObject profileJson = maybeProfileJson.get();
            // Passes the configured attribute mappings so the result carries the resolved
            // principal and directory, the user recipe, the domain check and the group evaluation
            // that performAtlassianLogin reads later.
            Either<String, OidcResponseEvaluationResult> maybeEvaluationResult = responseEvaluator.evaluate(
                    idpConfiguration,
                    profileJson,
                    idpConfiguration.getUsernameAttribute(),
                    idpConfiguration.getUserLookupAttribute(),
                    idpConfiguration.getUserLookupTransform(),
                    idpConfiguration.getCustomNameAttribute(),
                    idpConfiguration.getCustomEmailAttribute(),
                    idpConfiguration.getCustomUsernameAttributeName(),
                    true);

            // Evaluation errors follow the same pattern as an empty profile: log, record on a test
            // run, then render either the test page or a 400 page.
            if (maybeEvaluationResult.isLeft()) {
                ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-W7OR4T3R8R", "Response evaluation failed: " + maybeEvaluationResult.getLeft());
                log.error(kssoError.asMessage());
                if (isTest) {
                    TestUtils.recordTestFailedAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), kssoError, ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                            .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-9G5KATZURV", "Error recording test result: " + throwable.getMessage()), throwable));
                    TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
                } else {
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, kssoError.asMessage(), null, resp);
                }
                return;
            }

            OidcResponseEvaluationResult evaluationResult = maybeEvaluationResult.get();
            // A test run records the evaluation and the test procedure and shows the result page.
            // No account is created or changed and no session is started.
            if (isTest) {
                idpConfManager.recordOidcTestResult(idpConfigurationId, state, evaluationResult, profileJson);
                TestUtils.recordTestProcedureAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), evaluationResult.getCode());
                TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
            } else {
                // The target URL comes from the cached entry saved when the login began, not from
                // this callback request.
                performAtlassianLogin(oidcDataAfterResume, profileJson, targetUrl, evaluationResult, idpConfiguration, req, resp);
            }
            return;
        } else {
            // The provider's error and error_description are collected when present. The generic
            // message is added only when the provider sent neither.
            if (error != null) {
                errors.add(error);
            }
            if (errorDescription != null) {
                errors.add(errorDescription);
            }
            if (errors.isEmpty()) {
                errors.add(ErrorUtils.createErrorMessage("KSSO-B7O6HYJBLH", "Did not retrieve a valid state and code pair from OpenID Connect provider."));
            }
        }
        // Reached only from the else branch, because the resume branch always returns. The
        // messages are joined into one line, so error "access_denied" with description "cancelled"
        // renders as "access_denied; cancelled".
        errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST, Collections.singletonList(StringUtils.join(errors, "; ")), null, resp);
    }

    /**
     * Collects failures in errors and renders them as one 400 page at the end. Success paths
     * (redirect after login, or an anonymous browsing session) and the Crowd failure return early
     * with their own response.
     */
    private void performAtlassianLogin(OidcData oidcData, JSONObject profileJson, String requestedUrl, OidcResponseEvaluationResult evaluationResult
            , OidcIdpConfiguration idpConfiguration, HttpServletRequest req, HttpServletResponse resp) throws IOException {

        var errors = new ArrayList<String>();
        // Checked before any provisioning, so an invalid license stops the login with 401 before
        // directories or groups are touched.
        if (!idpConfManager.isLicenseValid()) {
            errorPageRenderer.renderError(Response.Status.UNAUTHORIZED, "Obredor SSO Plugin license is not valid. Please contact your administrator.", requestedUrl, resp);
            return;
        }
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();
        AttributeInfo configuredUsernameAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
        // Fails only when the evaluator resolved no configured username attribute and the profile
        // also lacks preferred_username.
        if (configuredUsernameAttribute == null && !profileJson.has("preferred_username")) {
            errors.add("The response did not contain the expected OIDC username attribute");
        } else if (evaluationResult.isUserDomainRejected()) {
            String userDomain = evaluationResult.getUserDomain();
            if (userDomain != null) {
                errors.add("Identity provider does not allow logging in users from domain @" + userDomain);
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Identity provider does not allow logging in users from domain");
            } else {
                errors.add("Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain");
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain");
            }
        } else {
            var username = evaluationResult.getSearchedUsername();
            Set<String> idpGroupParameters = idpConfiguration.getIdpGroupsAttributes();
            Set<String> appGroupAssertions = new HashSet<>();

            //Collect all groups from the configured IdP group attributes
            for (String gp : idpGroupParameters) {
                // getJSONArray throws JSONException when the claim is missing or is not an array,
                // so a claim sent as a single string is skipped as well.
                try {
                    appGroupAssertions.addAll(profileJson.getJSONArray(gp).toList()
                            .stream().map(Object::toString).collect(Collectors.toList()));
                } catch (JSONException e) {
                    //This attribute was not included as claim in response
                }
            }

            //With these assertions, determine all groups which should be removed or added.
            List<ManagedGroup> managedOrAutoGroups = idpConfiguration.isCreateAllIncomingGroups() ? idpConfiguration.getAutoGroups() : idpConfiguration.getManagedGroups();
            // The return value is not used here. The same GroupEvaluation object is read later by
            // createUser and updateGroupMemberships. When all incoming groups are created, the
            // auto groups are used in place of the managed groups.
            responseEvaluator.evaluateGroups(username, managedOrAutoGroups, appGroupAssertions,
                    evaluationResult.getGroupEvaluation(), idpConfiguration.isCreateAllIncomingGroups());

            UserRecipe userRecipe = evaluationResult.getUserRecipe();
            // Without a JIT directory, no account is created, updated or activated, and profile
            // values are not copied.
            Optional<Directory> jitDirectory = hostApp.findJitDirectory(idpConfiguration.getJitDirectory());
            if (jitDirectory.isPresent()) {
                // A null entry means the evaluator found no existing account. Creation happens
                // only under the CREATE policy; otherwise the user gets an anonymous session or an
                // error.
                if (principalEntry == null) {
                    if (idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
                        // createUser receives null as the starting entry, so it returns null
                        // unless the account was actually created.
                        principalEntry = createUser(jitDirectory.get(), idpConfiguration, errors, evaluationResult, null, userRecipe, username);
                    } else {
                        if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                            addAuthenticatedAnonymousBrowsingSession(idpConfiguration, req, resp, username);
                            return;
                        } else {
                            errors.add(String.format("Account not found in %s for username %s using OIDC", applicationProperties.getDisplayName(), username));
                            auditLogFacade.loginFailed(username, "OIDC", "Account not found in " + applicationProperties.getDisplayName());
                        }
                    }
                } else if (userExistInJITDirectory(jitDirectory.get(), evaluationResult)) {
                    // Update if possible - Active or inactive state
                    if (principalEntry.getUserState() == PrincipalEntry.UserState.FOUND || principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                        // Updates under the UPDATE policy keep an inactive user inactive, because
                        // isActive is false for INACTIVE.
                        if (idpConfiguration.getUserUpdatePolicy() == IdpConfiguration.UserUpdatePolicy.UPDATE) {
                            updateUser(jitDirectory.get(), errors, userRecipe, principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE);
                        }
                    }
                    // Further IF inactive
                    if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                        // Activation is separate from updating: with ACTIVATE, updateUser runs
                        // again with isActive true. The entry is then rebuilt as FOUND so the
                        // login steps below treat the user as active.
                        if (idpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE) {
                            updateUser(jitDirectory.get(), errors, userRecipe, true);
                            Principal p = principalEntry.getPrincipal().get();
                            principalEntry = new PrincipalEntry(p, PrincipalEntry.UserState.FOUND);
                        }
                    }
                }

                // Copies profile values only under the CREATE or UPDATE policy. Keys mapped to a
                // blank claim name are dropped, and claims missing from oidcData are skipped. For
                // example, a map {"phone":"phone_number"} with phone_number = "123" in the data
                // calls setUserProfileValue(username, "phone", "123").
                Option.of(idpConfiguration)
                        .filter(idp -> idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE
                                || idp.getUserUpdatePolicy() == IdpConfiguration.UserUpdatePolicy.UPDATE)
                        .peek(idp -> HashMap.ofAll(idp.getUserProfileKeyMap())
                        .filterValues(StringUtils::isNotBlank)
                        .mapValues(oidcData::get)
                        .filterValues(Option::isDefined)
                        .mapValues(Option::get)
                        .forEach((key, value) ->
                            hostApp.setUserProfileValue(username, key, value)
                        ));
            } else {
                // An error added here is shown only if the login below also fails, because a
                // successful login with an already resolved principal returns before errors are
                // rendered.
                if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                    addAuthenticatedAnonymousBrowsingSession(idpConfiguration, req, resp, username);
                    return;
                } else {
                    errors.add("Count not create or update user with Just-in-time provisioning (JIT). JIT directory is not specified.");
                }
            }

            // A user can be signed in only with a resolved principal. A null entry or an empty
            // principal goes to anonymous browsing or an error.
            if ((principalEntry != null) && principalEntry.getPrincipal().isPresent()) {
                var principal = principalEntry.getPrincipal().get();
                Directory userDirectory = evaluationResult.getResolvedUserDirectory();
                // For a remote Crowd directory, an SSO authentication is made against the remote
                // server first. An OperationFailedException from that step ends the login with
                // 401.
                if (userDirectory != null && (userDirectory.getType() == DirectoryType.CROWD)) {
                    try {
                        authenticateUserInCrowdSSO(principal, userDirectory);
                    } catch (OperationFailedException e) {
                        errorPageRenderer.renderError(Response.Status.UNAUTHORIZED, "Failed to authenticate user in remote Crowd directory", requestedUrl, resp);
                        auditLogFacade.loginFailed(principal.getName(), "OIDC", "Failed to authenticate user in remote Crowd directory.");
                        return;
                    }
                }

                // Failing to set groups blocks the login, so a user is never signed in with partly
                // applied memberships.
                if (!updateGroupMemberships(evaluationResult, principal, idpConfiguration, username)) {
                    errors.add("Failed updating group memberships for user");
                    auditLogFacade.loginFailed(principal.getName(), "OIDC", "Failed updating group memberships for user.");
                } else {
                    // Only FOUND users are signed in. An INACTIVE user falls through to the "not
                    // active" message below, but the authenticated event is published only for
                    // FOUND users.
                    boolean isPrincipalFound = (principalEntry.getUserState() == PrincipalEntry.UserState.FOUND);
                    if (isPrincipalFound) {
                        hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get());
                    }
                    // canLogin is the host product's own access check and is separate from the
                    // account state.
                    boolean canLogin = hostApp.canLogin(principal, req);
                    if (canLogin && isPrincipalFound) {
                        CookieUtil.setLastIdpAccountCookie(idpConfiguration.getId(), req, resp);

                        // The resumed data must hold an id_token, because get on an empty vavr
                        // Option throws. The token and the provider id are stored in the session
                        // before the product login.
                        req.getSession().setAttribute("ksso.oidc.idtoken", oidcData.get("id_token").get());
                        req.getSession().setAttribute("ksso.oidc.idp.id", idpConfiguration.getId());
                        // The product login runs before the web-sudo session id and the
                        // remember-me cookie are set, and both of those act on the now
                        // authenticated request.
                        hostApp.authenticateWithProduct(req, resp, principal);
                        WebSudoServlet.setForcedAuthSessionId(req, idpConfiguration.getId());
                        if (kerbConfManager.isRemembermeCookieEnabled()) {
                            hostApp.setRememberMeCookie(req, resp, principal.getName());
                        }
                        // A requested target goes through SafeRedirect. Without one, the user is
                        // sent to the context root.
                        if (!StringUtils.isBlank(requestedUrl)) {
                            safeRedirect.sendRedirect(requestedUrl, req, resp);
                        } else {
                            resp.sendRedirect(req.getContextPath() + "/");
                        }
                        auditLogFacade.loginSuccess(principal.getName(), "OIDC");
                        return;
                    } else if (!canLogin) {
                        errors.add(String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                        auditLogFacade.loginFailed(principal.getName(), "OIDC",
                                String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                    }
                    if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                        errors.add(String.format("User %s is not active", principal.getName()));
                        auditLogFacade.loginFailed(principal.getName(), "OIDC", "User is not active.");
                    }
                }
            } else {
                if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                    addAuthenticatedAnonymousBrowsingSession(idpConfiguration, req, resp, username);
                    return;
                } else {
                    errors.add(String.format("Principal (account) for %s not found. Unable to authenticate user", username));
                }
            }
        }
        // Renders every failure collected above as one 400 page, passing the requested URL along
        // to the renderer.
        errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST, errors, requestedUrl, resp);
    }

    /**
     * Compares directory ids only. The caller uses this when principalEntry is non-null, where the
     * evaluator is expected to have resolved the user's directory.
     */
    private boolean userExistInJITDirectory(Directory directory, OidcResponseEvaluationResult evaluationResult) {
        Directory existingDirectory = evaluationResult.getResolvedUserDirectory();
        return directory.getId().equals(existingDirectory.getId());
    }

    /**
     * Returns a new FOUND entry when the account was created, and null when the groups required
     * for creation are missing and anonymous browsing is enabled. In all other cases it returns
     * the principalEntry passed in, with any reason added to errors.
     */
    private PrincipalEntry createUser(Directory directory, OidcIdpConfiguration idpConfiguration, List<String> errors, OidcResponseEvaluationResult evaluationResult, PrincipalEntry principalEntry, UserRecipe userRecipe, String usernameFromIdp) {
        if (userRecipe != null && userRecipe.isComplete()) {
            try {
                // Creation needs the groups required by the configuration in the group evaluation.
                // Otherwise the checks below decide between anonymous browsing and an error.
                if (IdpConfManager.hasRequiredGroupsForCreation(idpConfiguration, evaluationResult.getGroupEvaluation())) {
                    addUser(userRecipe, directory, idpConfiguration, usernameFromIdp);
                    // The new user is resolved by the normalized recipe username, the same form
                    // that addUser stores.
                    principalEntry = new PrincipalEntry(userManager.resolve(hostApp.normalizeUsername(userRecipe.getUsername().getValue())), PrincipalEntry.UserState.FOUND);
                    log.debug("Successfully");
                } else if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                    // A null result makes the caller's principal check fail, which leads it to
                    // start the anonymous browsing session.
                    return null;
                } else if (idpConfiguration.isManagedGroupsRequiredForJITCreation() && !idpConfiguration.isCreateAllIncomingGroups()) {
                    errors.add("Account could not be created.  did not have any managed groups in the user info endpoint from " + idpConfiguration.getName());
                    auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account could not be created. User did not have any managed groups in the user info endpoint from " + idpConfiguration.getName());
                } else if (idpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
                    errors.add("Account could not be created. User did not have any matched auto create groups in the user info endpoint from " + idpConfiguration.getName());
                    auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account could not be created. User did not have any matched auto create groups in the user info endpoint from " + idpConfiguration.getName());
                }
            } catch (Exception e) {
                // The random correlation id appears in the audit entry, the log line and the page,
                // so a user report can be matched to the stack trace.
                UUID uuid = UUID.randomUUID();
                String message = "Failed creating account for OIDC user " + userRecipe.getUsername().getValue() + " in directory \"" + directory.getName() + "\" (Log correlation ID: " + uuid + ")";
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", message);
                log.error(message, e);
                errors.add(message);
            }
        } else if (userRecipe == null) {
            errors.add("Account cannot be created because of missing user recipe");
            auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account can not be created because of missing user recipe.");
        } else {
            // An incomplete recipe can lack both the name and the email, and each missing part
            // adds its own message and audit entry.
            if (userRecipe.getName() == null) {
                errors.add("Account cannot be created because no name attributes were included in the user info endpoint");
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account can not be created because configured name attribute was not included in the user info endpoint.");
            }
            if (userRecipe.getEmail() == null) {
                errors.add("Account cannot be created because no email attribute was included in the user info endpoint");
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account can not be created because configured email attribute was not included in the user info endpoint.");
            }
        }
        return principalEntry;
    }

    /**
     * Starts a session without a product account. A null username is written to the log and the
     * audit as "[anonymous]".
     */
    private void addAuthenticatedAnonymousBrowsingSession(
            OidcIdpConfiguration idpConfiguration,
            HttpServletRequest req,
            HttpServletResponse resp,
            String username
    ) throws IOException {
        hostApp.addAuthenticatedAnonymousBrowsingSession(username, idpConfiguration, req, resp);
        log.debug("Added authenticated anonymous browsing session after verified OIDC login"
                + " for: " + Option.of(username).getOrElse("[anonymous]"));
        auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"), "Authenticated anonymous browsing OIDC");
    }

    /**
     * The username is normalized the same way as in addUser, so the update targets the account
     * under the name it was stored with.
     */
    private void updateUser(Directory directory, List<String> errors, UserRecipe userRecipe, boolean isActive) {
        if (userRecipe != null && userRecipe.isComplete()) {
            String username = hostApp.normalizeUsername(userRecipe.getUsername().getValue());
            String fullname = userRecipe.getName().getValue();
            String email = userRecipe.getEmail().getValue();

            hostApp.updateUser(directory, username, fullname, email, isActive);
        } else if (userRecipe == null) {
            errors.add("Account cannot be updated because of missing user recipe");
        } else {
            if (userRecipe.getName() == null) {
                errors.add("Account cannot be updated because no name attributes were included in the user info endpoint");
            }
            if (userRecipe.getEmail() == null) {
                errors.add("Account cannot be updated because no email attribute was included in the user info endpoint");
            }
        }
    }

    /**
     * Runs only when the directory names a remote application that has no connector configured
     * here, and only when its group sync-after-auth mode is ALWAYS.
     */
    private void authenticateUserInCrowdSSO(Principal principal, Directory userDirectory) throws OperationFailedException {
        String appName = userDirectory.getAttributes().get("application.name");
        if (appName != null && connectorConfManager.getDirectory(appName) == null) {
            try {
                SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth groupSyncMode = SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory);
                if (groupSyncMode == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) {
                    // The directory is loaded as a caching remote directory, and its authoritative
                    // directory is cast to a remote Crowd directory to reach the Crowd client.
                    DbCachingRemoteDirectoryInstanceLoader instanceLoader = (DbCachingRemoteDirectoryInstanceLoader) ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                    DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory) instanceLoader.getDirectory(userDirectory);
                    RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) hostApp.getAuthorativeDirectory(directory);
                    try {
                        // An SSO token is obtained without a password for the user and then
                        // invalidated right away.
                        String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(
                                new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null));
                        //In this case, this token will not be used by user and can therefore be
                        //invalidated immediately.
                        crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                    } catch (OperationFailedException e) {
                        // Remote call failures are logged and the login continues. Only an
                        // OperationFailedException thrown outside this inner try reaches the
                        // caller.
                        log.debug("REST-call failed. Likely because of a remote jira");
                    } catch (ApplicationPermissionException | InactiveAccountException | InvalidAuthenticationException |
                             ApplicationAccessDeniedException e) {
                        log.error("Error authenticating user remotely", e);
                    }
                }
            } catch (NoClassDefFoundError e) {
                // Older Crowd APIs lack these classes. The login continues and group sync is left
                // to the scheduled synchronisation.
                log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation");
            }
        }
    }

    /**
     * The account is stored under the normalized username, but default groups are filtered using
     * the username as the identity provider sent it.
     */
    private void addUser(UserRecipe userRecipe, Directory dir, OidcIdpConfiguration idpConfiguration, String usernameFromIdp) {
        hostApp.addUser(dir, hostApp.normalizeUsername(userRecipe.getUsername().getValue()), userRecipe.getName().getValue(), userRecipe.getEmail().getValue(),
                idpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp));
    }

    /**
     * Update group membership.
     *
     * @param evaluationResult the OIDC response evaluation result
     * @param principal        the principal
     * @return true if group membership was updated, false otherwise
     */
    boolean updateGroupMemberships(OidcResponseEvaluationResult evaluationResult, Principal principal, OidcIdpConfiguration idpConfiguration, String usernameFromIdp) {
        GroupEvaluation groupEvaluation = evaluationResult.getGroupEvaluation();
        // With creation of all incoming groups enabled, the user's groups are synced from the
        // identity provider first. If that call returns true, the method returns false and skips
        // setting the managed and default groups.
        if (idpConfiguration.isCreateAllIncomingGroups()
                && groupEvaluation.syncUserIdpGroups(hostApp, principal, idpConfiguration.isRemoveNonIdpGroupsFromUser(), idpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp))) {
            return false;
        }
        Set<String> defaultGroupsForUser = idpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp);
        // The && short-circuits, so default groups are set only when setting the managed groups
        // returned true.
        return groupEvaluation.setManagedGroups(hostApp, principal, defaultGroupsForUser) &&
                groupEvaluation.setDefaultGroups(hostApp, principal, defaultGroupsForUser);
    }
}
