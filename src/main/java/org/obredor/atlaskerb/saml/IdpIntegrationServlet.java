/*
 * Serves the admin page for an identity provider's connection settings, for both OIDC and SAML
 * providers. GET loads the provider whose id comes from the request and answers 404 if none
 * exists. For OIDC it also builds OidcData from the stored client settings and runs discovery to
 * show the supported scopes and the issuer. POST with action editIdp validates the form field by
 * field and collects the errors; if any occurred it re-renders the page with error flags and saves
 * nothing. Otherwise it saves, and then redirects either to the test evaluation URL or back to the
 * page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Vector;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpIntegrationServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcLibWrapper oidcLibWrapper;
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The host app instance is resolved once here from the bucket's factory and reused by every
     * request.
     */
    @Inject
    public IdpIntegrationServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        idpConfManager = bucket.getIdpConfManager();
        applicationProperties = bucket.getApplicationProperties();
        userLookupService = bucket.getUserLookupService();
        hostApp = bucket.getHostAppFactory().getInstance();
        oidcLibWrapper = bucket.getOidcLibWrapper();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp,
                            Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        // Load the configuration for the id in the request
        String requestId = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);
        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        // For OIDC providers only, the stored client settings are turned into OidcData; when a
        // discovery URL is set, discovery runs on it, otherwise the data passes through unchanged.
        // A Left at either step is logged with its code and the page still renders, with no
        // supported scopes and no known issuer.
        if (configuration.isOidc()) {
            OidcIdpConfiguration idpConfig = (OidcIdpConfiguration) configuration;
            //fills the model with supported scopes
            List<String> scopesSupported = List.empty();
            String knownIssuer = null;
            Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(HashMap.of(
                    "client_id", idpConfig.getClientId(),
                    "client_secret", idpConfig.getClientSecret(),
                    "discovery_url", idpConfig.getDiscoveryUrl(),
                    "workaround", idpConfig.getOidcLibRepresentation(),
                    "issuer_allowlist", idpConfig.getIssuerAllowList()
            )).flatMap(data -> (data.get("discovery_url").filter(StringUtils::isNotBlank).isDefined()
                    ? oidcLibWrapper.discover(data) : Either.right(data)));

            if (maybeOidcData.isLeft()) {
                log.warn(ErrorUtils.createErrorMessage("KSSO-GY912UU9Q2", maybeOidcData.getLeft()));
            } else {
                OidcData oidcData = maybeOidcData.get();
                scopesSupported = oidcData.getScopesSupported();

                // knownIssuer stays null unless discovery returned a document containing an issuer
                // field.
                Option<JSONObject> maybeDiscovery = oidcData.get("discovery", JSONObject.class);
                if (!maybeDiscovery.isEmpty()) {
                    JSONObject discovery = maybeDiscovery.get();
                    if (discovery.has("issuer")) {
                        knownIssuer = discovery.getString("issuer");
                    }
                }
            }

            model.put("scopesSupported", scopesSupported);
            Set<String> savedScopes = ((OidcIdpConfiguration) configuration).getScope();
            // Saved scopes are shown as a single comma-joined string.
            model.put("savedScopes", String.join(",", savedScopes));
            model.put("knownIssuer", knownIssuer);

            String[] issuerAllowList = idpConfig.getIssuerAllowList();
            model.put("issuerAllowList", issuerAllowList);

            // Text form of the allow list. doPost reads it back from issuerAllowListString, strips
            // all whitespace and splits it on commas.
            String issuerAllowListString = ListParseUtils.iterableToCommaSeparatedAndSpacedString(Arrays.asList(issuerAllowList));
            model.put("issuerAllowListString", issuerAllowListString);
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "providerSettings");
        model.put("usernameAttributes", IdpConfiguration.UsernameAttribute.values());
        model.put("customUsernameAttributeName", configuration.getCustomUsernameAttributeName());
        model.put("idp", configuration);

        // The callback URL is added for SAML and OIDC providers alike.
        model.put("callbackUrl", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties));

        model.put("canAddUser", hostApp.canAddUser());
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("serviceURL", idpConfManager.getServiceProviderLoginUrl(req, requestId));
        model.put("testingURL", idpConfManager.getServiceProviderTestUrl(req, requestId));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataUrl(req, requestId));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("defaultGroups", idpConfManager.commaSeparated(configuration.getDefaultGroups()));
        model.put("serverName", req.getServerName());
        model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());

        model.put("test", req.getParameter("test"));
        getTemplateRenderer().render("templates/saml/idp-integration.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = IdpConfManager.IdpServletUtil.getId(req);
        String addIssuer = req.getParameter("add-issuer");
        String deleteIssuer = req.getParameter("delete-issuer");

        String action = req.getParameter("action");
        // Only editIdp edits and saves; other actions go straight to the redirect at the end, so
        // add-issuer and delete-issuer take effect only together with editIdp.
        if ("editIdp".equals(action)) {
            IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);
            // Errors are stored as named flags and later merged into the model, so every failing
            // field is reported in one pass instead of stopping at the first.
            Map<String, Object> validationErrors = new java.util.HashMap<>();


            // fold runs the first lambda for an OIDC configuration and the second for SAML. Each
            // returns a builder seeded from the stored configuration with its type-specific fields
            // applied.
            IdpConfigurationBuilder<?, ?> builder = existing.fold(
                    oidc -> {
                        IdpConfigurationBuilder.Oidc oidcBuilder = IdpConfigurationBuilder.of(oidc);

                        // Client id and secret are required after trimming; an empty value raises
                        // an error flag and leaves the stored value in the builder.
                        String clientIdParam = StringUtils.trim(req.getParameter("clientId"));
                        if (StringUtils.isNotEmpty(clientIdParam)) {
                            oidcBuilder.setOidcClientId(clientIdParam);
                        } else {
                            validationErrors.put("clientIdRequired", true);
                        }

                        String clientSecretParam = StringUtils.trim(req.getParameter("clientSecret"));
                        if (StringUtils.isNotEmpty(clientSecretParam)) {
                            oidcBuilder.setOidcClientSecret(clientSecretParam);
                        } else {
                            validationErrors.put("clientSecretRequired", true);
                        }

                        // A blank discovery URL keeps the stored one and is not an error; a
                        // non-blank value must pass URL validation before it replaces the stored
                        // one.
                        String discoveryUrl = StringUtils.trim(req.getParameter("discoveryUrl"));
                        if (StringUtils.isNotEmpty(discoveryUrl)) {
                            if (HttpUrlUtils.validateURL(discoveryUrl)) {
                                oidcBuilder.setOidcDiscoveryUrl(discoveryUrl);
                            } else {
                                validationErrors.put("discoveryUrlInvalid", true);
                            }
                        }

                        String oidcScopesString = StringUtils.trim(req.getParameter("oidcScopes"));
                        Set<String> oidcScopes = SamlXmlParser.parseSet(oidcScopesString);
                        oidcBuilder.setScopes(oidcScopes);

                        // A missing parameter gives an empty list. Whitespace is removed before
                        // splitting, so " a.com, b.com " becomes [a.com, b.com].
                        List<String> oidcIssuerAllowList = Option.of(req.getParameter("issuerAllowListString"))
                                .map(StringUtils::deleteWhitespace)
                                .map(CharSeq::of)
                                .map(charSeq -> charSeq.split(","))
                                .getOrElse(Vector.empty())
                                .map(CharSeq::toString)
                                .toList();


                        // Delete takes precedence over add. Delete drops every entry equal to the
                        // named issuer. Add strips whitespace from add-issuer-value and pushes it
                        // to the front of the list, so [b] plus a gives [a, b]; if that value is
                        // missing, the list stays as it was.
                        if (Objects.nonNull(deleteIssuer)) {
                            oidcIssuerAllowList = oidcIssuerAllowList.filter(issuer -> !Objects.equals(issuer, deleteIssuer));
                        } else if (Objects.nonNull(addIssuer)) {
                            oidcIssuerAllowList = Option.of(req.getParameter("add-issuer-value"))
                                    .map(StringUtils::deleteWhitespace)
                                    .map(oidcIssuerAllowList::push)
                                    .getOrElse(oidcIssuerAllowList);
                        }

                        String[] oidcIssuerAllowArray = oidcIssuerAllowList.asJava()
                                .toArray(new String[0]);
                        oidcBuilder.setIssuerAllowList(oidcIssuerAllowArray);

                        return oidcBuilder;
                    },
                    saml -> {
                        // SAML requires a location: an empty value flags locationRequired, an
                        // invalid URL flags locationInvalid, and only a valid URL replaces the
                        // stored one.
                        IdpConfigurationBuilder.Saml samlBuilder = IdpConfigurationBuilder.of(saml);
                        String location = StringUtils.trim(req.getParameter("location"));
                        if (!StringUtils.isEmpty(location)) {
                            if (HttpUrlUtils.validateURL(location)) {
                                samlBuilder.setIdpUrl(location);
                            } else {
                                validationErrors.put("locationInvalid", true);
                            }
                        } else {
                            validationErrors.put("locationRequired", true);
                        }
                        return samlBuilder;
                    });

            // The name applies to both provider types and is required after trimming.
            String name = StringUtils.trim(req.getParameter("name"));
            if (StringUtils.isNotEmpty(name)) {
                builder.setName(name);
            } else {
                validationErrors.put("nameRequired", true);
            }

            // An empty lookup attribute keeps the stored one; otherwise the text is passed to
            // valueOf and must be an exact UserLookupAttribute constant name.
            String userLookupAttributeParam = StringUtils.trim(req.getParameter("userLookupAttribute"));
            if (!StringUtils.isEmpty(userLookupAttributeParam)) {
                builder.setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.valueOf(userLookupAttributeParam));
            }

            // On any error nothing is saved and the builder's edits are dropped. The page is
            // re-rendered from the stored configuration with the error flags set and the location
            // tab active.
            if (!validationErrors.isEmpty()) {
                Map<String, Object> model = newModel(req);
                model.putAll(validationErrors);
                model.put("activeTab", "location");
                renderPage(req, resp, model);
                return;

            }

            idpConfManager.updateIdpConfiguration(builder.build());


        }

        // After a save, or for any other action, a test parameter redirects to the provider's
        // evaluate-test URL with ?id= and that value appended; without it the request redirects
        // back to idp-integration.
        String testId = req.getParameter("test");
        if (testId != null) {
            resp.sendRedirect(idpConfManager.getServiceProviderEvaluateTestUrl(req, id) +
                    "?id=" + testId);
        } else {
            resp.sendRedirect("idp-integration");
        }


    }
}
