/*
 * Admin page for the MFA settings of one identity provider, chosen by the id in the request. doGet
 * renders the form from newModel; doPost reads the form, copies the provider's configuration
 * through the builder for its type with the new MFA values, stores the copy through idpConfManager
 * and redirects back to the page.
 */
package org.obredor.atlaskerb;

import io.vavr.API;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.springframework.stereotype.Component;

@Component
public class MfaServlet extends RequireAdminServlet {

    @Inject
    public MfaServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        resp.setContentType("text/html");
        templateRenderer.render("templates/saml/idp-mfa.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Checkbox semantics: mfaRequired is true only when the parameter equals "on", so an
        // unchecked box means false; a missing attribute field becomes the empty string.
        boolean isMfaRequired = getSafeParameter("mfaRequired", req).filter(val -> val.equals("on")).isDefined();
        String mfaAttribute = getSafeParameter("mfaAttribute", req).getOrElse("");
        // Only OIDC and SAML configurations match a case; any other kind yields an empty option,
        // so nothing is stored. Each case builds a new configuration from the stored one rather
        // than changing it in place, and only that new object is passed to updateIdpConfiguration.
        Option.of(IdpConfManager.IdpServletUtil.getId(req))
                .map(idpConfManager::getIdentityProviderById)
                .peek(idp -> API.Match(idp).option(
                        API.Case(API.$(IdpConfiguration::isOidc), () -> (OidcIdpConfiguration) IdpConfigurationBuilder.Oidc.of((OidcIdpConfiguration) idp)
                                .setMfaRequired(isMfaRequired)
                                .setMfaAttribute(mfaAttribute)
                                .build()),
                        API.Case(API.$(IdpConfiguration::isSaml), () -> (SamlIdpConfiguration) IdpConfigurationBuilder.Saml.of((SamlIdpConfiguration) idp)
                                .setMfaRequired(isMfaRequired)
                                .setMfaAttribute(mfaAttribute)
                                .build())
                ).peek(idpConfManager::updateIdpConfiguration));
        // Redirects after every post, whether or not an update happened, so reloading the page
        // does not resubmit the form.
        resp.sendRedirect("mfa");
    }

    @Override
    protected Map<String, Object> newModel(HttpServletRequest req) {
       Map<String, Object> model = super.newModel(req);
       IdpConfiguration configuration = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(req));
       model.put("idp", configuration);
       model.put("topMenu", "SAML");
       model.put("menuItem", "mfa");
       return model;
    }
}
