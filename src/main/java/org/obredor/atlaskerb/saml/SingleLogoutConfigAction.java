/*
 * Admin servlet that shows and edits the single-logout settings of one identity provider, picked
 * by the id in the request. GET only renders the page. A POST with action editSingleLogout
 * rebuilds the configuration through IdpConfigurationBuilder, branching on OIDC versus SAML,
 * applies the return URL to both, saves it, and renders with the same model so flags set during
 * the update reach the template. renderPage reloads the configuration after any save, answers 404
 * for an unknown id, and adds protocol-specific values before rendering.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.obtetro.oidc.OidcData;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.validation.SAMLSessionIdentification;

@Scanned
public class SingleLogoutConfigAction extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final ApplicationProperties applicationProperties;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public SingleLogoutConfigAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        renderPage(req, resp, newModel(req));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Created before the update so the OIDC branch can record outcome flags and error text
        // that renderPage then shows.
        final Map<String, Object> model = newModel(req);

        String action = req.getParameter("action");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

        // An unknown id or any other action skips the update; renderPage still runs and answers
        // 404 when the id is unknown.
        if (configuration != null && StringUtils.equals("editSingleLogout", action)) {
            // A checked HTML checkbox submits "on"; an unchecked one sends nothing, which reads as
            // disabled.
            boolean singleLogoutEnabled = StringUtils.equals(req.getParameter("singleLogoutEnabled"), "on");

            final IdpConfigurationBuilder<?, ?> builder =
                    configuration.fold(oidc -> {
                                IdpConfigurationBuilder.Oidc oidcBuilder = IdpConfigurationBuilder.of(oidc);

                                if (singleLogoutEnabled) {
                                    // The cast assumes fold calls this first function only for
                                    // OIDC configurations.
                                    final OidcIdpConfiguration oidcConf = (OidcIdpConfiguration) configuration;
                                    // Builds OIDC data from the stored discovery URL and library
                                    // representation. flatMap runs only on a Right, and discovery
                                    // is attempted only when the discovery URL is non-blank;
                                    // otherwise the data is used as built. Any Left carries an
                                    // error message.
                                    final Either<String, OidcData> maybeOidcData =
                                            oidcLibWrapper.createOidcData(HashMap.of(
                                                    "discovery_url", oidcConf.getDiscoveryUrl(),
                                                    "workaround", oidcConf.getOidcLibRepresentation()
                                            ))
                                                    .flatMap(data -> data.get("discovery_url").filter(StringUtils::isNotBlank).isDefined() ?
                                                            oidcLibWrapper.discover(data) : Either.right(data));

                                    if (maybeOidcData.isRight()) {
                                        // Single logout is switched on only if the resulting data
                                        // has an end_session_endpoint that HttpUrlUtils accepts as
                                        // a valid, non-empty URI; the two model flags are always
                                        // opposite to each other.
                                        final String sessionEndpoint = (String) maybeOidcData.get().get("end_session_endpoint").getOrNull();
                                        final boolean oidcSloProbablySupported = HttpUrlUtils.isValidAndNonEmptyUri(sessionEndpoint);

                                        model.put("oidcSloNotSupported", !oidcSloProbablySupported);
                                        model.put("oidcSuccessfullyEnabled", oidcSloProbablySupported);

                                        return oidcBuilder.setSingleLogoutEnabled(oidcSloProbablySupported);
                                    } else {
                                        // The error is shown, and the flow falls through to the
                                        // disabled default below.
                                        model.put("errorMessageFromOidc", maybeOidcData.getLeft());
                                    }
                                }

                                // Default case if discovery fails OR single logout is disabled in the UI
                                return oidcBuilder.setSingleLogoutEnabled(false);
                            },
                            saml -> {
                                // A missing policy parameter falls back to getDefault; a present
                                // value must name a policy for valueOf.
                                final SAMLSessionIdentification.ValidationPolicy validationPolicy = Option.of(req.getParameter("sessionIdentificationValidationPolicy"))
                                        .map(SAMLSessionIdentification.ValidationPolicy::valueOf)
                                        .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault);

                                // trim keeps an absent parameter as null and turns whitespace-only
                                // input into an empty string; blank URLs are not rejected here but
                                // flagged by validateSingleLogoutURL when the page renders.
                                String logoutServiceUrl = StringUtils.trim(req.getParameter("logoutUrl"));

                                return IdpConfigurationBuilder.of(saml)
                                        .setSessionIdValidationPolicy(validationPolicy)
                                        .setIdpSingleLogoutServiceURL(logoutServiceUrl)
                                        .setSingleLogoutEnabled(singleLogoutEnabled);
                            }
                    );

            // Logout return url can be set regardless of protocol.
            String logoutReturnUrl = StringUtils.trimToNull(req.getParameter("logoutReturnUrl"));

            // trimToNull means a blank field clears the stored return URL rather than saving
            // whitespace.
            builder.setSingleLogoutReturnURL(logoutReturnUrl);
            idpConfManager.updateIdpConfiguration(builder.build());
        }
        renderPage(req, resp, model);
    }

    /**
     * Flags the stored SAML logout URL only when single logout is enabled and the URL is blank or
     * fails validateURL; a disabled setting never raises the warning.
     */
    private void validateSingleLogoutURL(Map<String, Object> model, boolean singleLogoutEnabled, String logoutUrl) {
        if (singleLogoutEnabled && (StringUtils.isBlank(logoutUrl) || !HttpUrlUtils.validateURL(logoutUrl))) {
            model.put("invalidIdpSingleLogoutServiceURL", true);
        }
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        // Looked up again rather than reusing the copy from doPost, so the page shows what
        // updateIdpConfiguration stored.
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // SAML providers get their policy, defaulted when unset, plus the logout URL check; OIDC
        // providers get their return URL made absolute using ApplicationProperties.
        configuration.ifSaml(samlConf -> {
                    model.put("sessionIdentificationValidationPolicy",
                            Option.of(samlConf.getSessionIdentificationValidationPolicy())
                                    .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault));
                    validateSingleLogoutURL(model, samlConf.isSingleLogoutEnabled(), samlConf.getSingleLogoutServiceURL());
                }
        );
        configuration.ifOidc(oidcConf -> model.put("transformedReturnUrl",
                HttpUrlUtils.transformToAbsoluteUrl(oidcConf.getSingleLogoutReturnURL(), applicationProperties)));

        model.put("topMenu", "SAML");
        model.put("menuItem", "singlelogout");
        model.put("idp", configuration);
        model.put("serviceProviderLogoutServiceURL", idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
        model.put("kerberosConfigured", kerbConfManager.isKeytabConfigured());
        model.put("displayName", applicationProperties.getDisplayName());
        getTemplateRenderer().render("templates/saml/saml-idp-single-logout.vm", model, resp.getWriter());
    }

}
