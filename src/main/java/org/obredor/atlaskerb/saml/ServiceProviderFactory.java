/*
 * Builds per-identity-provider SAML service-provider callbacks that a SAML library calls to create
 * authentication requests, look up signing credentials and act on validated or rejected responses
 * and logout messages. The factory owns state that every callback object it creates shares: a
 * strict replay cache and an authentication-state cache, both stored in the host cache manager,
 * plus one request-ID generator. After a response is validated, the callback evaluates its
 * attributes and groups, may create, update or activate the user in a just-in-time directory, may
 * trigger a remote Crowd sync, updates group memberships, then logs the user in and redirects. Any
 * failure along that path adds a message and ends on a 401 error page. Responses whose relay state
 * is "test" are recorded as connection test results instead of logging anyone in.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.cache.CacheManager;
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
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.Array;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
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
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.saml.cache.AtlassianAuthnStateCache;
import org.obredor.atlaskerb.saml.cache.AtlassianCacheStorageService;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.IdGenerator;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.ValidationResult;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.storage.ReplayCache;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring-scanned component. One instance holds the caches that every SpConfSpi from getInstance
 * shares, so replay detection and stored authentication state span all configured identity
 * providers.
 */
@Component
public class ServiceProviderFactory {

    /**
     * Session attribute key. The successful-login path stores the session identification under it
     * as JSON, and getSessionIdentification reads it back with SessionIdentificationHelper.
     */
    public static final String SESSION_IDENTIFICATION_KEY = "sessionIdentification";

    private static final Logger log = LoggerFactory.getLogger(ServiceProviderFactory.class);
    private final ConnectorConfManager connectorConfManager;
    private final IdpConfManager idpConfManager;
    private final ReplayCache replayCache;
    private final AuthnStateCache authnStateCache;
    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    /**
     * One generator is shared by every SpConfSpi, so outgoing request IDs come from a single
     * source whichever identity provider is used.
     */
    private final IdGenerator random = new IdGenerator();
    private final TemplateRenderer renderer;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final SAMLResponseEvaluator responseEvaluator;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final SafeRedirect safeRedirect;

    /**
     * The host application and the logout helper are resolved once from their factories here, and
     * every later call uses those same instances.
     */
    @Inject
    public ServiceProviderFactory(@ComponentImport UserManager userManager,
                                  @ComponentImport ApplicationProperties applicationProperties,
                                  @ComponentImport CacheManager cacheManager,
                                  @ComponentImport TemplateRenderer renderer,
                                  IdpConfManager idpConfManager,
                                  KerbConfManager kerbConfManager,
                                  AuditLogFacade auditLogFacade,
                                  ConnectorConfManager connectorConfManager,
                                  HostAppFactory hostAppFactory,
                                  SAMLResponseEvaluator responseEvaluator,
                                  SafeRedirect safeRedirect,
                                  SingleLogoutAppHelperFactory singleLogoutAppHelperFactory) {
        this.connectorConfManager = connectorConfManager;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.renderer = renderer;
        hostApp = hostAppFactory.getInstance();
        logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.responseEvaluator = responseEvaluator;
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.safeRedirect = safeRedirect;
        // In OpenSAML, a strict replay cache reports a message as replayed when its storage fails,
        // instead of letting the message through.
        replayCache = new ReplayCache();
        replayCache.setStrict(true);
        // Storage must be set before the cache is used. Backing it with the host cache manager
        // lets a message ID seen by one SpConfSpi be recognised by any other.
        replayCache.setStorage(new AtlassianCacheStorageService(cacheManager));
        authnStateCache = new AtlassianAuthnStateCache(cacheManager);
    }

    /**
     * Returns the URI string only when it parses and passes the absolute or relative checks below,
     * and returns null otherwise. A null input also gives null, because URI::new throws inside
     * mapTry and the Try becomes a failure. Example: "/secure/Dashboard.jspa" has no scheme, goes
     * through validateRelativeUri and comes back unchanged. A string with illegal characters, such
     * as an unescaped space, fails parsing and gives null.
     */
    public static String getTargetLinkUrl(String urlString, String baseUrl) {
        // Validate URL syntax
        return Try.of(() -> urlString)
                .mapTry(URI::new)
                .filterTry(uri -> uri.isAbsolute() ? validateAbsoluteUri(uri, baseUrl) : validateRelativeUri(uri))
                .map(URI::toString)
                .getOrNull();
    }

    /**
     * Each filterTry turns a false predicate into a failed Try, so the first check that fails
     * makes getOrElse return false. toURL throws for schemes that java.net.URL has no handler for,
     * so those fail before the http/https check. The remaining URL must lie under the base URL, as
     * SafeRedirect.isUnder decides, and must not contain either script marker anywhere in the
     * string.
     */
    private static boolean validateAbsoluteUri(URI uri, String baseurl) {
        return Try.of(() -> uri) // Validate protocol/scheme
                .mapTry(URI::toURL)
                .filterTry(url -> Array.of("http", "https").contains(url.getProtocol()))
                .mapTry(URL::toString)
                .filterTry(absoluteString -> SafeRedirect.isUnder(absoluteString, baseurl)) // Validate domain
                .filterTry(absoluteString -> !StringUtils.contains(absoluteString, "javascript:")) // Avoid JS URLs (XSS)
                .filterTry(absoluteString -> !StringUtils.contains(absoluteString, "<script")) // Avoid browser malform XSS
                .mapTry(success -> true)
                .getOrElse(false);
    }

    private static boolean validateRelativeUri(URI uri) {
        return Try.of(() -> uri) // Avoid "absolute" URIs
                .mapTry(URI::toString)
                .filterTry(absoluteString -> !StringUtils.contains(absoluteString, "://") && !StringUtils.startsWith(absoluteString, "//"))
                .filterTry(absoluteString -> !StringUtils.contains(absoluteString, "javascript:")) // Avoid JS URLs (XSS)
                .filterTry(absoluteString -> !StringUtils.contains(absoluteString, "<script")) // Avoid browser malform XSS
                .mapTry(success -> true)
                .getOrElse(false);
    }

    /**
     * Each call builds a new SpConfSpi, which reads the signing certificates and the SP signing
     * credential once in its constructor. A changed configuration therefore needs a new instance
     * before those credentials change.
     */
    public ServiceProviderSpi getInstance(SamlIdpConfiguration config) {
        return new SpConfSpi(config);
    }

    /**
     * Runs only when the user directory carries an "application.name" attribute that the connector
     * configuration does not know, and only when the directory's group-sync-after-auth mode is
     * ALWAYS. It authenticates the user at the remote server without a password and then
     * invalidates the returned token at once, so no remote SSO session remains. Failures of that
     * remote call are logged rather than rethrown. This exception type thrown outside the inner
     * try reaches responseValidationSucceded, which shows an error page.
     */
    private void authenticateUserInCrowdSSO(Principal principal, Directory userDirectory) throws com.atlassian.crowd.exception.OperationFailedException {
        String appName = userDirectory.getAttributes().get("application.name");
        if (appName != null && connectorConfManager.getDirectory(appName) == null) {
            try {
                SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth groupSyncMode = SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory);
                if (groupSyncMode == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) {
                    // Lookup chain: host component locator, then the caching wrapper for this
                    // directory, then, through hostApp, the remote directory that holds the
                    // authoritative data and exposes the client.
                    DbCachingRemoteDirectoryInstanceLoader instanceLoader = (DbCachingRemoteDirectoryInstanceLoader) ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                    DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory) instanceLoader.getDirectory(userDirectory);
                    RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) hostApp.getAuthorativeDirectory(directory);
                    try {
                        // The validation factors array is empty and the password is null, because
                        // this call only needs the user's name.
                        String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null));
                        crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                    } catch (com.atlassian.crowd.exception.OperationFailedException e) {
                        // A failed REST call does not block the login. Group data is then
                        // refreshed by the normal synchronisation instead.
                        log.debug("REST-call failed. Likely because of a remote jira");
                    } catch (ApplicationPermissionException | InactiveAccountException | InvalidAuthenticationException | ApplicationAccessDeniedException e) {
                        log.error("Error authenticating user remotely", e);
                    }
                }
            } catch (NoClassDefFoundError e) {
                // Thrown when the host's Crowd API lacks the classes used above. Login continues,
                // and the sync is left to the next scheduled synchronisation.
                log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation");
            }
        }
    }

    /**
     * Writes the login error page with status 401 and no-cache headers, through the response
     * writer, so nothing may have been committed to the response before this call. The
     * "requestURI" entry is the relay state only if getTargetLinkUrl accepts it against the
     * absolute base URL, and null otherwise, so the template link never holds a rejected target.
     */
    private void renderErrors(List<String> errors, SamlResponseValidationResult result) throws IOException {
        HttpServletResponse resp = result.getResponse();
        resp.setContentType(MediaType.TEXT_HTML);
        resp.setHeader(HttpHeaders.CACHE_CONTROL, "private, max-age=0, no-cache");
        resp.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
        Map<String, Object> model = newModel();
        model.put("errors", errors);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("requestURI", ServiceProviderFactory.getTargetLinkUrl(result.getRelayState(), applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)));
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());
        renderer.render("templates/saml/login-error.vm", model, resp.getWriter());
    }

    /**
     * Writes the logout error page without setting a status, so the response keeps its current
     * status. The identity provider name comes from a fresh lookup by the callback's ID, and the
     * raw validation results are passed as the "errors" entry.
     */
    private void renderLogoutErrors(SamlLogoutValidationResult result, HttpServletResponse resp) throws IOException {
        resp.setContentType(MediaType.TEXT_HTML);
        resp.setHeader(HttpHeaders.CACHE_CONTROL, "private, max-age=0, no-cache");
        Map<String, Object> model = newModel();
        model.put("errors", result.getResults());
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("displayName", applicationProperties.getDisplayName());
        String id = result.getServiceProviderSpi().getIdentityProviderId();
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        model.put("idp", configuration.getName());
        renderer.render("templates/saml/logout-error.vm", model, resp.getWriter());
    }

    private boolean isSystemAdmin(HttpServletRequest request) {
        return HttpUrlUtils.isSystemAdmin(userManager, request);
    }

    /**
     * Test-mode handler. With no SAML response object it answers 400 and records nothing.
     * Otherwise the steps run in this order: marshal the response to XML, store the test result
     * with the client IP, send notification emails when needed, then redirect to the test result
     * page for this request ID. A marshalling failure is rethrown unchecked and ends the request
     * before the redirect.
     */
    private void recordTest(SamlResponseValidationResult result, ResponseEvaluationCode code, SAMLResponseEvaluationResult evaluationResult, IdpConfiguration idpConfiguration) throws IOException {
        if (result.getResponseObject() == null) {
            result.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Response did not contain a SAML response object");
            return;
        }
        try {
            String xml = result.getResponseObject() == null ? null : AtlSpServletSupport.serializeXml(XMLObjectSupport.marshall(result.getResponseObject()));
            idpConfManager.recordTestResult(idpConfiguration.getId(), result, evaluationResult, xml, kerbConfManager.getRemoteIpAddress(result.getRequest()));

            // Notifications go out only when recipients are configured and the request does not
            // come from a system administrator. Mail errors are logged and never stop the redirect
            // to the result page.
            if (idpConfiguration.getNotificationEmails() != null && !isSystemAdmin(result.getRequest())) {
                try {
                    sendNotificationEmails(result, idpConfiguration);
                } catch (Exception e) {
                    log.error("Could not send notification emails", e);
                }
            }
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
        String location = TestUtils.testResultURL(result.getRequest(), idpConfiguration, idpConfManager, userManager, result.getAuthnRequestID());
        result.getResponse().sendRedirect(location);
    }

    /**
     * Does nothing unless the host both supports and has enabled SMTP. The link uses the canonical
     * base URL, and the context path is cut off the evaluation path because SAL base URLs already
     * include it. Example: context "/app" with path "/app/plugins/servlet/eval" gives base +
     * "/plugins/servlet/eval?id=" + request ID.
     */
    private void sendNotificationEmails(SamlResponseValidationResult result, IdpConfiguration idpConfiguration) {
        if (!hostApp.isSMTPSupported() || !hostApp.isSMTPEnabled())
            return;
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        String evalPath = idpConfManager.getServiceProviderEvaluateTestUrl(result.getRequest(), idpConfiguration.getId());
        // Assumes the evaluation path starts with the context path. A shorter path throws here,
        // and recordTest logs that as a failed notification.
        evalPath = evalPath.substring(result.getRequest().getContextPath().length());
        String url = baseUrl
                + evalPath
                + "?id=" + result.getAuthnRequestID();
        String subject = "New SAML authentication test result";
        String body = "A new SAML authentication test result was received\n\n" +
                "Visit the following URL to see the result:\n\n" + url;
        // The comma-separated list is trimmed item by item and blank items are skipped. Example: "
        // first , ,second" sends two mails.
        for (String recipient : idpConfiguration.getNotificationEmails().split(",")) {
            recipient = recipient.trim();
            if (!recipient.isEmpty()) {
                hostApp.sendEmail(recipient, subject, body);
            }
        }
    }

    /**
     * A new map for each render, seeded with the plugin key and the web-resource key made from it,
     * which the templates use to load their resources. Callers add page-specific entries to it.
     */
    protected Map<String, Object> newModel() {
        Map<String, Object> model = new HashMap<>();

        PluginKey pluginKey = new PluginKey();
        String key = pluginKey.getPluginKey();
        model.put("pluginKey", key);
        model.put("pluginResource", key + ":entrypoint-atlaskerb");
        return model;
    }

    /**
     * Adapter the SAML library calls for one identity provider configuration. It keeps the
     * configuration snapshot it was built with, and reaches the shared caches and generator
     * through the enclosing factory.
     */
    private class SpConfSpi implements ServiceProviderSpi {
        private final String USERNAME_ATTR = ServiceProviderSpi.class.getName() + "_username";

        private final SamlIdpConfiguration samlIdpConfiguration;
        /**
         * Keyed by the SHA-1 fingerprint of each configured certificate's bytes, so a certificate
         * listed twice ends up as a single entry.
         */
        private final Map<String, Credential> idpValidationCredentials = new HashMap<>();
        private final Credential authnSigningCertCredential;

        public SpConfSpi(SamlIdpConfiguration samlIdpConfiguration) {
            this.samlIdpConfiguration = samlIdpConfiguration;
            for (byte[] certBytes : samlIdpConfiguration.getSigningCerts()) {
                idpValidationCredentials.put(Fingerprint.sha1Fingerprint(certBytes), idpConfManager.getIdpSigningCredential(certBytes));
            }
            // One SP signing credential from the manager, used to sign every request this instance
            // builds.
            this.authnSigningCertCredential = idpConfManager.getSpSigningCredential();
        }

        @Override
        public String getIdentityProviderId() {
            return samlIdpConfiguration.getId();
        }

        @Override
        public ReplayCache getReplayCache() {
            return replayCache;
        }

        /**
         * The request is ignored, and every caller gets the factory-wide cache.
         */
        @Override
        public AuthnStateCache getAuthnStateCache(HttpServletRequest req) {
            return authnStateCache;
        }

        /**
         * The configured IdP URL, which createAuthnRequest also uses as the request's Destination.
         */
        @Override
        public String getIdpDestination(HttpServletRequest req) {
            return samlIdpConfiguration.getIdpURL();
        }

        /**
         * Assertion consumer URL for this identity provider's ID. getIssuerName falls back to it
         * as the entity ID.
         */
        @Override
        public String getACSLocation(HttpServletRequest req) {
            return idpConfManager.getServiceProviderLoginUrl(req, samlIdpConfiguration.getId());
        }

        @Override
        public String getLogoutLocation(HttpServletRequest req) {
            return idpConfManager.getServiceProviderLogoutServiceUrl(req, samlIdpConfiguration.getId());
        }

        /**
         * A custom issuer is used only when the policy is CUSTOM and the value is non-null and
         * non-empty; a whitespace-only value still counts. In every other case the ACS URL is the
         * issuer name.
         */
        @Override
        public String getIssuerName(HttpServletRequest req) {
            if (samlIdpConfiguration.getIssuerPolicy() == SamlIdpConfiguration.IssuerPolicy.CUSTOM && samlIdpConfiguration.getIssuer() != null && !samlIdpConfiguration.getIssuer().isEmpty()) {
                return samlIdpConfiguration.getIssuer();
            }
            return getACSLocation(req);
        }

        @Override
        public Credential getSigningCredential() {
            return authnSigningCertCredential;
        }

        @Override
        public String nextSamlRequestId() {
            return random.next();
        }

        /**
         * When the signature embeds X.509 data, only the first certificate found decides the
         * result. If its fingerprint matches a configured certificate, that single credential is
         * returned; if not, the list is empty, so validation fails even when other configured
         * certificates exist. X509Data entries without certificates are skipped. A signature with
         * no key info falls through to all configured credentials.
         */
        @Override
        public List<Credential> getIdentityProviderCredentials(Signature signature) {
            if (signature.getKeyInfo() != null && signature.getKeyInfo().getX509Datas() != null) {
                for (X509Data x509Data : signature.getKeyInfo().getX509Datas()) {
                    for (X509Certificate certificate : x509Data.getX509Certificates()) {
                        String base64 = certificate.getValue();
                        Credential credential = idpValidationCredentials.get(Fingerprint.sha1Fingerprint(Base64.decodeBase64(base64)));
                        if (credential == null) //Explicit x509cert info, but not found in idp config. Reject
                            return Collections.emptyList();
                        return Collections.singletonList(credential);
                    }
                }
            }
            // A new list is returned, so a caller that changes it cannot alter the credential map.
            return new ArrayList<>(idpValidationCredentials.values());
        }

        @Override
        public List<Credential> getAllIdentityProviderCredentials() {
            return new ArrayList<>(idpValidationCredentials.values());
        }

        /**
         * Builds the default request, which buildAuthnRequest then adjusts per configuration. It
         * is not passive, asks for the response over HTTP-POST to the ACS URL, allows NameID
         * creation with the unspecified format, and requests the password-protected-transport
         * context with EXACT comparison.
         */
        private AuthnRequest createAuthnRequest(HttpServletRequest req) {
            AuthnRequest authnRequest = new AuthnRequestBuilder().buildObject();

            if (isForceAuthn(req)) {
                authnRequest.setForceAuthn(true);
                // getSession() creates a session if none exists, so a forced authentication always
                // leaves this marker on a session.
                req.getSession().setAttribute("ForceAuthInitiated", "true");
            }
            authnRequest.setIsPassive(false);
            authnRequest.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
            authnRequest.setAssertionConsumerServiceURL(getACSLocation(req));
            Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(getIssuerName(req));
            issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
            authnRequest.setIssuer(issuer);
            authnRequest.setDestination(getIdpDestination(req));
            authnRequest.setIssueInstant(DateTime.now());
            // This ID also becomes the test run ID in getRelayState, where recordTestStarted
            // stores it.
            authnRequest.setID(nextSamlRequestId());

            NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
            nameIDPolicy.setAllowCreate(true);
            nameIDPolicy.setFormat(NameID.UNSPECIFIED);
            authnRequest.setNameIDPolicy(nameIDPolicy);

            RequestedAuthnContext requestedAuthnContext;
            requestedAuthnContext = new RequestedAuthnContextBuilder().buildObject();
            requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);

            AuthnContextClassRef authnContextClassRef = new AuthnContextClassRefBuilder().buildObject();
            authnContextClassRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX); //PasswordProtectedTransport
            requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
            authnRequest.setRequestedAuthnContext(requestedAuthnContext);

            return authnRequest;
        }

        /**
         * Applies the requested-context policy to the default request. DO_NOT_SEND removes the
         * element; CUSTOM replaces both the comparison and the class references; any other policy
         * keeps EXACT with the password-protected-transport reference. Example for CUSTOM: the
         * text "urn:a\r\n\nurn:b " yields exactly "urn:a" and "urn:b", because trim drops "\r" and
         * spaces and empty lines are skipped. All-blank text leaves the element with no class
         * references.
         */
        @Override
        public AuthnRequest buildAuthnRequest(HttpServletRequest request) {
            // Request object is created in method "createAuthnRequest"
            AuthnRequest authnRequest = createAuthnRequest(request);

            switch (samlIdpConfiguration.getRequestedAuthnContextPolicy()) {
                case DO_NOT_SEND:
                    authnRequest.setRequestedAuthnContext(null);
                    break;
                case CUSTOM:
                    // Create AuthnContextComparisonTypeEnumeration for use in AuthnRequest object
                    AuthnContextComparisonTypeEnumeration comparison;
                    // Any comparison setting other than MINIMUM, MAXIMUM or BETTER falls back to
                    // EXACT.
                    switch (samlIdpConfiguration.getRequestedAuthnContextComparison()) {
                        case MINIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MINIMUM;
                            break;
                        case MAXIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MAXIMUM;
                            break;
                        case BETTER:
                            comparison = AuthnContextComparisonTypeEnumeration.BETTER;
                            break;
                        default:
                            comparison = AuthnContextComparisonTypeEnumeration.EXACT;
                            break;
                    }

                    authnRequest.getRequestedAuthnContext().setComparison(comparison);

                    List<AuthnContextClassRef> refs = authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs();
                    refs.clear();
                    for (String ref : samlIdpConfiguration.getAuthnContextClassRef().split("\n")) {
                        ref = ref.trim();
                        if (!ref.isEmpty()) {
                            AuthnContextClassRef accr = new AuthnContextClassRefBuilder().buildObject();
                            accr.setAuthnContextClassRef(ref);
                            refs.add(accr);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Overwrites the true set in createAuthnRequest. Any setting other than TRUE sends
            // AllowCreate=false.
            authnRequest.getNameIDPolicy().setAllowCreate(samlIdpConfiguration.getAllowCreate() == IdpConfiguration.AllowCreate.TRUE);
            // A CUSTOM format that is null or blank leaves the unspecified format from
            // createAuthnRequest in place.
            if (samlIdpConfiguration.getNameIdFormat() == IdpConfiguration.NameIdFormat.CUSTOM) {
                String customNameIdFormat = samlIdpConfiguration.getCustomNameIdFormat();
                if (customNameIdFormat != null && !customNameIdFormat.trim().isEmpty()) {
                    authnRequest.getNameIDPolicy().setFormat(customNameIdFormat.trim());
                }
            }

            return authnRequest;
        }

        /**
         * getSession(false) keeps a lookup from creating a session. The result is empty when there
         * is no session or no stored JSON.
         */
        @Override
        public Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequest req) {
            return Optional.ofNullable(req.getSession(false))
                    .flatMap(session -> Optional.ofNullable((String) session.getAttribute(SESSION_IDENTIFICATION_KEY)))
                    .map(SessionIdentificationHelper::fromJson);
        }

        @Override
        public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
            // The policy's default is used when the configuration has no value.
            return Option.of(samlIdpConfiguration.getSessionIdentificationValidationPolicy())
                    .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault);
        }

        /**
         * A failed test response is recorded only when the request ID is known. Without it the
         * normal error page is shown. The page lists the failure types through List.toString, e.g.
         * "[TYPE_A, TYPE_B]".
         */
        @Override
        public void responseValidationFailed(SamlResponseValidationResult result) throws IOException {
            if (isTest(result) && result.getAuthnRequestID() != null) {
                recordTest(result, ResponseEvaluationCode.FAILED_SAML_VALIDATION, null, samlIdpConfiguration);
            } else {
                List<ResultType> resultTypes = new ArrayList<>();
                for (ValidationResult validationResult : result.getResults()) {
                    resultTypes.add(validationResult.getType());
                }
                String errorCodes = resultTypes.toString();
                log.error("SAML response validation failed with the following error codes: " + errorCodes);
                renderErrors(Collections.singletonList("SAML Response validation failed: " + errorCodes), result);
            }
        }

        /**
         * Decision chain for a validated response. First evaluate attributes, user and groups.
         * Test runs are recorded and stop there. Otherwise the checks run in order: license,
         * usernames, domain, group evaluation, JIT create, update or activate, profile values,
         * principal lookup, remote Crowd sync, group memberships, permission, then login. Each
         * step that fails adds a message and usually lets later steps run. Paths that do not
         * return early end at the single renderErrors call with all collected messages.
         */
        @Override
        public void responseValidationSucceded(SamlResponseValidationResult result) throws IOException {
            List<String> errors = new ArrayList<>();
            SAMLResponseEvaluationResult evaluationResult = responseEvaluator.evaluate(
                    samlIdpConfiguration,
                    result,
                    samlIdpConfiguration.getUsernameAttribute(),
                    samlIdpConfiguration.getUserLookupAttribute(),
                    samlIdpConfiguration.getUserLookupTransform(),
                    samlIdpConfiguration.getCustomNameAttribute(),
                    samlIdpConfiguration.getCustomEmailAttribute(),
                    samlIdpConfiguration.getCustomUsernameAttributeName(),
                    true
                    );

            // The looked-up username can be null. It appears in messages and audit entries, and
            // profile values are set under it.
            String username = evaluationResult.getSearchedUsername();

            if (isTest(result)) {
                recordTest(result, evaluationResult.getCode(), evaluationResult, samlIdpConfiguration);

            } else {

                // The license is checked only for real logins, so tests still work with an invalid
                // license.
                if (!idpConfManager.isLicenseValid()) {
                    errors.add("Sample Auth Plugin license is not valid");
                    renderErrors(errors, result);
                    return;
                }

                PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();

                // This check does not stop the flow. The username checks below still run and can
                // add further messages.
                if (evaluationResult.getAttributeInfos().isEmpty()) {
                    errors.add("The response contained no attribute which could be used as usernames");
                    auditLogFacade.loginFailed(null, "SAML", "The response contained no attribute which could be used as usernames");
                }

                AttributeInfo configuredUsernameAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
                // Three cases: the configured username attribute is missing, the user's domain is
                // rejected (with or without a domain part), or the response is acceptable and
                // login handling continues.
                if (configuredUsernameAttribute == null) {
                    errors.add("The response did not contain the expected SAML username attribute");
                } else if (evaluationResult.isUserDomainRejected()) {
                    String userDomain = evaluationResult.getUserDomain();
                    if (userDomain != null) {
                        errors.add(String.format("Identity provider does not allow logging in users from domain @%s. Username is %s", userDomain, username));
                        auditLogFacade.loginFailed(username, "SAML", "Identity provider does not allow logging in users from domain");
                    } else {
                        errors.add(String.format("Identity provider configuration restricts login to usernames with a known domain. The authenticated username %s does not end with a domain", username));
                        auditLogFacade.loginFailed(username, "SAML", "Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain");
                    }

                } else {
                    // Auto groups are used when every incoming group is created, and managed
                    // groups otherwise. The call receives the result's GroupEvaluation, which
                    // createUser and updateGroupMemberships read later, so it must come before
                    // both.
                    List<ManagedGroup> managedOrAutoGroups = samlIdpConfiguration.isCreateAllIncomingGroups() ? samlIdpConfiguration.getAutoGroups() : samlIdpConfiguration.getManagedGroups();
                    responseEvaluator.evaluateGroups(username, managedOrAutoGroups, responseEvaluator.findSamlGroups(result.getAssertions()), evaluationResult.getGroupEvaluation(), samlIdpConfiguration.isCreateAllIncomingGroups());
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();

                    Optional<Directory> jitDirectory = hostApp.findJitDirectory(samlIdpConfiguration.getJitDirectory());
                    if (jitDirectory.isPresent()) {
                        // No existing account. The CREATE policy provisions one. Otherwise
                        // anonymous browsing, when enabled, ends the request, and if it is not
                        // enabled a not-found message is added.
                        if (principalEntry == null) {
                            if (samlIdpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
                                principalEntry = createUser(jitDirectory.get(), errors, evaluationResult, null, userRecipe, username);
                            } else {
                                if (samlIdpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                                    addAuthenticatedAnonymousBrowsingSession(result, username);
                                    return;
                                } else {
                                    errors.add(String.format("Account not found in %s for username %s using SAML", applicationProperties.getDisplayName(), username));
                                    auditLogFacade.loginFailed(username, "SAML", "Account not found in " + applicationProperties.getDisplayName());
                                }
                            }
                        } else {
                            // An existing account is changed only when it was resolved in the JIT
                            // directory itself. The update passes false as the active flag for
                            // inactive users, so an update alone never reactivates them.
                            // Activation is a second call with true, and the entry is then rebuilt
                            // as FOUND so the login below proceeds. Example: INACTIVE with UPDATE
                            // and ACTIVATE makes two updateUser calls and ends as FOUND.
                            if (userExistInJITDirectory(jitDirectory.get(), evaluationResult)) {
                                if ((principalEntry.getUserState() == PrincipalEntry.UserState.FOUND || principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE)
                                        && samlIdpConfiguration.getUserUpdatePolicy() == IdpConfiguration.UserUpdatePolicy.UPDATE) {
                                    updateUser(jitDirectory.get(), errors, userRecipe, principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE);
                                }
                                if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE
                                        && samlIdpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE) {
                                    updateUser(jitDirectory.get(), errors, userRecipe, true);
                                    Principal p = principalEntry.getPrincipal().get();
                                    principalEntry = new PrincipalEntry(p, PrincipalEntry.UserState.FOUND);
                                }
                            }
                        }
                        // Update user profile metadata
                        io.vavr.collection.Map<String, String> rawSamlAttributes = io.vavr.collection.List.ofAll(evaluationResult.getAttributeInfos())
                            .toMap(AttributeInfo::getName, AttributeInfo::getValue);
                        // Runs only under the CREATE or UPDATE policy, and also when no account
                        // was found. Each profile key maps to a SAML attribute name; blank names
                        // and attributes absent from the response are skipped. Example:
                        // {"department"->"dept", "title"->""} with dept=Sales sets only
                        // department=Sales.
                        Option.of(samlIdpConfiguration)
                            .filter(idp -> idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE
                                || idp.getUserUpdatePolicy() == IdpConfiguration.UserUpdatePolicy.UPDATE)
                            .peek(idp -> io.vavr.collection.HashMap
                                .ofAll(idp.getUserProfileKeyMap())
                                .filterValues(StringUtils::isNotBlank)
                                .mapValues(rawSamlAttributes::get)
                                .filterValues(Option::isDefined)
                                .mapValues(Option::get)
                                .forEach((key, value) -> hostApp.setUserProfileValue(username, key, value)));
                    } else {
                        // Without a JIT directory, the message added here shows only if the login
                        // below fails. An account that was already resolved can still log in and
                        // return before renderErrors.
                        if (samlIdpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                            addAuthenticatedAnonymousBrowsingSession(result, username);
                            return;
                        } else {
                            errors.add(String.format("Count not create or update user %s with Just-in-time provisioning (JIT). JIT directory is not specified.", username));
                        }
                    }


                    // Login needs a resolved principal. A principal entry without one is handled
                    // like a missing account.
                    if (principalEntry != null && principalEntry.getPrincipal().isPresent()) {
                        Principal principal = principalEntry.getPrincipal().get();
                        Directory userDirectory = evaluationResult.getResolvedUserDirectory();
                        // Only users from a Crowd-type directory trigger the remote sync. If it
                        // throws, an error page is written and the request ends at once.
                        if (userDirectory != null && userDirectory.getType() == DirectoryType.CROWD) {
                            try {
                                authenticateUserInCrowdSSO(principal, userDirectory);
                            } catch (com.atlassian.crowd.exception.OperationFailedException e) {
                                renderErrors(Collections.singletonList(String.format("Failed to authenticate user %s in remote Crowd directory", username)), result);
                                auditLogFacade.loginFailed(principal.getName(), "SAML", "Failed to authenticate user in remote Crowd directory.");
                                return;
                            }
                        }

                        // A failed group update blocks login for this request.
                        if (!updateGroupMemberships(evaluationResult, principal, username)) {
                            errors.add(String.format("Failed updating group memberships for user %s", username));
                            auditLogFacade.loginFailed(principal.getName(), "SAML", "Failed updating group memberships for user.");
                        } else {
                            HttpServletRequest request = result.getRequest();
                            // The authenticated event is published for every FOUND user, before
                            // the permission check and whether or not login then succeeds.
                            boolean isPrincipalFound = principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;

                            if (isPrincipalFound) {
                                hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get());
                            }

                            boolean canLogin = hostApp.canLogin(principal, request);
                            // Login runs only for active, permitted users, in this order: remember
                            // the last IdP in a cookie, create the product session, mark the
                            // session for WebSudo, store the session identification, set
                            // remember-me if enabled, redirect, audit.
                            if (canLogin && isPrincipalFound) {
                                CookieUtil.setLastIdpAccountCookie(samlIdpConfiguration.getId(), result.getRequest(), result.getResponse());
                                hostApp.authenticateWithProduct(request, result.getResponse(), principal);
                                WebSudoServlet.setForcedAuthSessionId(request, samlIdpConfiguration.getId());
                                // Add sessionIdentification to session
                                result.getSessionIdentification().ifPresent(sessionIdentification -> {
                                    String json = SessionIdentificationHelper.toJson(sessionIdentification);
                                    // getSession(true) makes sure a session exists to hold the
                                    // JSON that getSessionIdentification reads later.
                                    request.getSession(true).setAttribute(SESSION_IDENTIFICATION_KEY, json);
                                });
                                if (kerbConfManager.isRemembermeCookieEnabled()) {
                                    HttpServletResponse response = result.getResponse();
                                    hostApp.setRememberMeCookie(request, response, principal.getName());
                                }
                                // A literal "None" relay state counts as no target. Targets go
                                // through SafeRedirect; without one the user lands on the context
                                // root.
                                if (result.getRelayState() != null && !"None".equals(result.getRelayState())) {
                                    safeRedirect.sendRedirect(result.getRelayState(), request, result.getResponse());
                                } else {
                                    result.getResponse().sendRedirect(request.getContextPath() + "/");
                                }
                                auditLogFacade.loginSuccess(principal.getName(), "SAML");
                                return;

                            } else if (!canLogin) {
                                errors.add(String.format("Account %s does not have permission to use %s", username, applicationProperties.getDisplayName()));
                                auditLogFacade.loginFailed(principal.getName(), "SAML", String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                            }
                            if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                                errors.add(String.format("User %s is not active", principal.getName()));
                                auditLogFacade.loginFailed(principal.getName(), "SAML", "User is not active.");
                            }

                        }

                    } else {
                        if (samlIdpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                            addAuthenticatedAnonymousBrowsingSession(result, username);
                            return;
                        }
                        errors.add(String.format("Principal (account) for %s not found. Unable to authenticate user", username));
                    }
                }
                // The single place where collected errors are rendered, for every path that did
                // not return earlier.
                renderErrors(errors, result);
            }
        }

        /**
         * Compares directory IDs, so "exists" means the evaluation resolved the user in this same
         * directory.
         */
        private boolean userExistInJITDirectory(Directory directory, SAMLResponseEvaluationResult evaluationResult) {
            return directory.getId().equals(evaluationResult.getResolvedUserDirectory().getId());
        }

        /**
         * Returns the given entry unchanged unless an account is created, and the only caller
         * passes null. A complete recipe is created only when the required groups are present.
         * When that check fails, an error is reported only under the managed-groups-required
         * setting or the MATCHED_GROUPS policy; otherwise null comes back with no message, and the
         * caller then reports a missing principal. Creation errors get a random correlation ID
         * shared by the log, audit entry and page.
         */
        private PrincipalEntry createUser(Directory directory, List<String> errors, SAMLResponseEvaluationResult evaluationResult, PrincipalEntry principalEntry, UserRecipe userRecipe, String usernameFromIdp) {
            String username = evaluationResult.getSearchedUsername();
            if (userRecipe != null && userRecipe.isComplete()) {
                try {
                    if (IdpConfManager.hasRequiredGroupsForCreation(samlIdpConfiguration, evaluationResult.getGroupEvaluation())) {
                        addUser(userRecipe, directory, usernameFromIdp);
                        // The new user is looked up by the normalized recipe username, the same
                        // form that addUser stores.
                        principalEntry = new PrincipalEntry(userManager.resolve(hostApp.normalizeUsername(userRecipe.getUsername().getValue())), PrincipalEntry.UserState.FOUND);
                    } else if (samlIdpConfiguration.isManagedGroupsRequiredForJITCreation()) {
                        errors.add("Account could not be created. User did not have any managed groups in the group assertions from " + samlIdpConfiguration.getName());
                        auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "SAML", "Account could not be created. User did not have any managed groups in the group assertions from " + samlIdpConfiguration.getName());
                    } else if (samlIdpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
                        errors.add("Account could not be created. User did not have any matched auto create groups in the group assertions from " + samlIdpConfiguration.getName());
                        auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "SAML", "Account could not be created. User did not have any matched auto create groups in the group assertions from " + samlIdpConfiguration.getName());
                    }
                } catch (Exception e) {
                    final UUID uuid = UUID.randomUUID();
                    final String message = String.format("Failed creating account for SAML user %s in directory \"%s\" (Log correlation ID: %s)", userRecipe.getUsername().getValue(), directory.getName(), uuid);
                    auditLogFacade.loginFailed(username, "SAML", message);
                    log.error(message, e);
                    errors.add(message);
                }
            } else if (userRecipe == null) {
                errors.add(String.format("Account cannot be created because of missing user recipe, username %s", username));
                auditLogFacade.loginFailed(username, "SAML", "Account can not be created because of missing user recipe.");
            } else {
                // Name and email are checked separately, so both messages can be added for the
                // same response.
                if (userRecipe.getName() == null) {
                    errors.add(String.format("Account cannot be created because no name attribute were included in the SAML response, username %s", username));
                    auditLogFacade.loginFailed(username, "SAML", "Account can not be created because configured name attribute was not included in the SAML response.");
                }
                if (userRecipe.getEmail() == null) {
                    errors.add(String.format("Account cannot be created because no email attribute was included in the SAML response, username %s", username));
                    auditLogFacade.loginFailed(username, "SAML", "Account can not be created because configured email attribute was not included in the SAML response.");
                }
            }
            return principalEntry;
        }


        /**
         * Normalizes the username as addUser does, so the update reaches the same account that
         * creation made. An incomplete recipe only adds messages and leaves the account unchanged.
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
                    errors.add("Account cannot be updated because no name attributes were included in the SAML response");
                }
                if (userRecipe.getEmail() == null) {
                    errors.add("Account cannot be updated because no email attribute was included in the SAML response");
                }
            }
        }

        /**
         * Reads the configuration again by ID instead of using the snapshot, so a changed return
         * URL takes effect without a new instance. A non-blank return URL gets a plain redirect;
         * otherwise the logout-confirmed page is dispatched.
         */
        @Override
        public void logoutSuccess(SamlLogoutValidationResult result) throws IOException {
            HttpServletResponse res = result.getResponse();
            HttpServletRequest req = result.getRequest();
            String id = getIdentityProviderId();

            SamlIdpConfiguration cfg = idpConfManager.getSamlIdpById(id);
            String returnUrl = cfg.getSingleLogoutReturnURL();
            if (StringUtils.isNotBlank(returnUrl)) {
                res.sendRedirect(returnUrl);
            } else {
                logoutAppHelper.dispatchToLogoutConfirmed(req, res, id);
            }
        }

        @Override
        public void invalidateSession(HttpServletRequest req, HttpServletResponse res) {
            hostApp.invalidateSession(res, req);
        }

        /**
         * Each failure type is logged at debug level with the keys of its model, and the page then
         * shows the raw results.
         */
        @Override
        public void logoutFailed(SamlLogoutValidationResult result) throws IOException {
            List<String> errs = new ArrayList<>();
            HttpServletResponse resp = result.getResponse();
            result.getResults().forEach(r -> {
                String ts = r.getType().name();
                errs.add(ts);
                log.debug("logoutFailed: {} => {}", ts, String.join(",", r.getModel().keySet()));
            });
            renderLogoutErrors(result, resp);
        }

        /**
         * A null username is logged and audited as "[anonymous]". Callers return right after this,
         * so no error page follows.
         */
        private void addAuthenticatedAnonymousBrowsingSession(SamlResponseValidationResult result, String username) throws IOException {
            hostApp.addAuthenticatedAnonymousBrowsingSession(username, samlIdpConfiguration, result.getRequest(), result.getResponse());
            log.debug("Added authenticated anonymous browsing session after verified SAML login for: " + Option.of(username).getOrElse("[anonymous]"));
            auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"), "Authenticated anonymous browsing SAML");
        }

        /**
         * The account is stored under the normalized recipe username, while default groups are
         * filtered by the username from the IdP.
         */
        private void addUser(UserRecipe userRecipe, Directory dir, String usernameFromIdp) {
            hostApp.addUser(
                    dir,
                    hostApp.normalizeUsername(userRecipe.getUsername().getValue()),
                    userRecipe.getName().getValue(),
                    userRecipe.getEmail().getValue(),
                    samlIdpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp));
        }

        /**
         * When every incoming group is created, a true result from syncUserIdpGroups makes this
         * method return false at once. Otherwise managed groups are set first, and default groups
         * are applied only when that succeeds; the default-group result is then returned. Any
         * false result blocks login in responseValidationSucceded.
         */
        boolean updateGroupMemberships(SAMLResponseEvaluationResult evaluationResult, Principal principal, String usernameFromIdp) {
            GroupEvaluation groupEvaluation = evaluationResult.getGroupEvaluation();
            if (samlIdpConfiguration.isCreateAllIncomingGroups() &&
                    groupEvaluation.syncUserIdpGroups(
                            hostApp,
                            principal,
                            samlIdpConfiguration.isRemoveNonIdpGroupsFromUser(),
                            samlIdpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp))) {
                return false;
            }
            Set<String> defaultGroupsForUser = samlIdpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp);
            if (groupEvaluation.setManagedGroups(hostApp, principal, defaultGroupsForUser)) {
                return groupEvaluation.setDefaultGroups(hostApp, principal, defaultGroupsForUser);
            }
            return false;
        }

        @Override
        public int getIssueInstantLifeTimeMs() {
            // 30,000 ms, so the library accepts an IssueInstant within a 30-second window.
            return 30000;
        }

        @Override
        public boolean isForceAuthn(HttpServletRequest request) {
            // Forced for test requests carrying a "force" parameter, or whenever the raw query
            // string contains "ForceAuthn=true". The match is case-sensitive, so "ForceAuthn=TRUE"
            // does not force; a null query string is simply no match.
            return (isTest(request) && request.getParameter("force") != null) || StringUtils.contains(request.getQueryString(), "ForceAuthn=true");
        }

        @Override
        public String getRelayState(HttpServletRequest request, LogoutRequest logoutRequest) {
            return null;
        }

        /**
         * An explicit target wins, with spaces and tildes percent-encoded: "a b~c" becomes
         * "a%20b%7Ec". A test request with a target is therefore not recorded as a test. Otherwise
         * a test request stores the formatted request XML under its ID and returns "test", which
         * isTest(result) recognises when the response comes back.
         */
        @Override
        public String getRelayState(HttpServletRequest request, AuthnRequest authnRequest) {
            String target = request.getParameter("target");
            if (target != null) {
                target = target.replaceAll(" ", "%20");
                return target.replaceAll("~", "%7E");
            }
            if (isTest(request)) {
                try {
                    String authnRequestFormatted = AtlSpServletSupport.formatXml(XMLObjectSupport.marshall(authnRequest));
                    idpConfManager.recordTestStarted(samlIdpConfiguration.getId(), authnRequest.getID(), authnRequestFormatted, kerbConfManager.getRemoteIpAddress(request));
                    return "test";
                } catch (MarshallingException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }

        @Override
        public boolean isEncryptedAssertionsRequired() {
            return samlIdpConfiguration.isEncryptedAssertionsRequired();
        }

        @Override
        public boolean isSingleLogoutEnabled() {
            return samlIdpConfiguration.isSingleLogoutEnabled();
        }

        @Override
        public String getIdpSingleLogoutServiceURL() {
            return samlIdpConfiguration.getSingleLogoutServiceURL();
        }

        /**
         * Matches the exact "test" relay state that getRelayState returns for test runs.
         */
        private boolean isTest(SamlResponseValidationResult result) {
            return "test".equals(result.getRelayState());
        }

        private boolean isTest(HttpServletRequest request) {
            return TestUtils.isTest(request);
        }
    }
}
