/*
 * Shows and saves the SAML protocol settings of one identity provider. GET loads the provider by
 * the request's id, answers 404 when it is missing, and renders the settings template with the
 * provider, a suggested next id, the comparison choices and a default issuer. POST may first
 * rename the provider, then reads the SAML form fields and rebuilds the stored SAML configuration
 * with them. It saves the result and redirects to the settings page under whichever id is now
 * current.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class IdpSamlSettingsServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public IdpSamlSettingsServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        renderPage(req, resp, newModel(req));
    }

    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        String id = IdpConfManager.IdpServletUtil.getId(req);

        IdpConfiguration configuration = idpConfManager
                .getIdentityProviderById(id);

        if (configuration == null) {
            resp.sendError(404);
            return;
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "samlSettings");
        model.put("idp", configuration);
        model.put("nextId", idpConfManager.nextId());
        model.put("idpIdLen", 20);
        model.put("productName", applicationProperties.getDisplayName());
        model.put("comparisons", SamlIdpConfiguration.RequestedAuthnContextComparison.values());
        // The default issuer offered is the service provider login URL for this provider, derived
        // from the request and the id.
        model.put("defaultIssuer", idpConfManager.getServiceProviderLoginUrl(req, id));

        getTemplateRenderer().render(
                "templates/saml/saml-idp-saml-settings.vm", model,
                resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A new id is used only when newIdpId is present and, after trimming, passes
        // IdpConfManager.isValidIdpId; updateId then renames the stored provider. A missing or
        // invalid newIdpId keeps the id from the URL, e.g. newIdpId " idp2 " becomes idp2 if
        // valid.
        String idFromRequestUrl = IdpConfManager.IdpServletUtil.getId(req);
        // The id is changed first so that the configuration below is fetched under the new id
        String id = Option.of(req.getParameter("newIdpId"))
                .map(StringUtils::trim)
                .filter(IdpConfManager::isValidIdpId)
                .peek(newIdpId -> idpConfManager.updateId(idFromRequestUrl, newIdpId))
                .getOrElse(idFromRequestUrl);

        // Every parameter read from here on must be present: valueOf on null throws
        // NullPointerException, an unknown constant name throws IllegalArgumentException, and trim
        // on a missing field throws as well. By then any rename has already been stored.
        SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.valueOf(req
                .getParameter("issuerPolicy"));
        String issuer = req.getParameter("issuer").trim();
        IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.valueOf(req
                .getParameter("allowCreate"));

        IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.valueOf(req
                .getParameter("nameIdFormat"));
        String customNameIdFormat = req.getParameter("customNameIdFormat").trim();

        SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy
                .valueOf(req.getParameter("requestedAuthnContext"));

        // The comparison value is upper-cased before the lookup, so lower-case form values still
        // match the constant names.
        SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison =
                SamlIdpConfiguration.RequestedAuthnContextComparison.valueOf(req.getParameter("requestedAuthnContextComparison").toUpperCase());

        String authnContextClassRef = req.getParameter("authnContextClassRef").trim();
        // These flags accept on in any letter case; a missing parameter gives false.
        boolean encryptedAssertionsRequired = StringUtils.equalsIgnoreCase("on", req.getParameter("encryptedAssertionsRequired"));
        boolean usePostBinding = StringUtils.equalsIgnoreCase("on", req.getParameter("usePostBinding"));

        // The configuration is fetched under the possibly new id. Only SAML configurations can be
        // updated here: an OIDC one makes the fold throw a RuntimeException naming the id, and
        // nothing is saved. The SAML builder starts from the stored configuration and sets the ten
        // fields read above.
        IdpConfiguration updated = idpConfManager.getIdentityProviderById(id)
                .fold(
                        oidc -> {throw new RuntimeException("OIDC config not expected: " + id);},
                        saml -> IdpConfigurationBuilder
                                .of(saml)
                                .setAllowCreate(allowCreate)
                                .setAuthnCtxClassRef(authnContextClassRef)
                                .setCustomNameIdFormat(customNameIdFormat)
                                .setEncryptedAssertionsRequired(encryptedAssertionsRequired)
                                .setUsePostBinding(usePostBinding)
                                .setIssuer(issuer)
                                .setIssuerPolicy(issuerPolicy)
                                .setNameIdFormat(nameIdFormat)
                                .setRequestedAuthnContextComparison(requestedAuthnContextComparison)
                                .setRequestedAuthnContextPolicy(requestedAuthnContextPolicy)
                                .build()
                );
        idpConfManager.updateIdpConfiguration(updated);

        // The absolute URL is built from the base URL and the current id, so after a rename the
        // browser lands on the settings page of the new id.
        String newUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/providers/" + id + "/samlsettings";

        resp.sendRedirect(newUrl);
    }

    private boolean isEmpty(String nameParam) {
        return nameParam == null || nameParam.trim().isEmpty();
    }
}
