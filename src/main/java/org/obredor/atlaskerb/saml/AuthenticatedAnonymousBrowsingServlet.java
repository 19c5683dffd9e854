/*
 * Admin page that shows and toggles authenticated anonymous browsing for one identity provider,
 * which idpConfManager picks out of the request path. GET builds a template model from that
 * provider and from the host application's anonymous browsing settings link, then renders the
 * Velocity template. POST rebuilds the provider's configuration with the new flag, stores it
 * through idpConfManager, and redirects back so that the browser reloads the page with GET. Both
 * paths depend on findIdentityProviderByIdFromPath resolving the same provider from the request.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class AuthenticatedAnonymousBrowsingServlet extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;

    public AuthenticatedAnonymousBrowsingServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        idpConfManager = bucket.getIdpConfManager();
        hostApp = bucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        buildModelAndRenderTemplate(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // StringUtils.equals treats a missing parameter as unequal, so only this exact form action
        // leads to an update; any other POST just redirects.
        var correctFormAction = StringUtils.equals("setAuthenticatedAnonymousBrowsing", req.getParameter("action"));
        // A ticked checkbox sends "on" and an unticked one sends nothing, so an absent parameter
        // turns the feature off.
        var toggleEnabled = StringUtils.equals("on", req.getParameter("authenticatedAnonymousBrowsing"));

        // Every step is skipped when no provider matches the path or the action is wrong, so
        // nothing is saved then. The cast turns the setter's result back into an
        // IdpConfigurationBuilder so that build can be called on it.
        idpConfManager.findIdentityProviderByIdFromPath(req)
                .filter($ -> correctFormAction)
                .map(IdpConfigurationBuilder::ofGeneric)
                .map(builder -> builder.setAuthenticatedAnonymousBrowsingEnabled(toggleEnabled))
                .map(IdpConfigurationBuilder.class::cast)
                .map(IdpConfigurationBuilder::build)
                .peek(idpConfManager::updateIdpConfiguration);

        // The relative target resolves against the current URL, which brings the browser back to
        // this page's GET view.
        resp.sendRedirect("authenticated-anonymous-browsing");
    }

    private void buildModelAndRenderTemplate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        var model = newModel(req);
        resp.setContentType("text/html");

        var maybeIdpConfiguration = idpConfManager.findIdentityProviderByIdFromPath(req);
        // Menu and provider keys are only filled when a provider was found; putIfAbsent keeps any
        // displayName that newModel already set.
        maybeIdpConfiguration.peek(idpConfiguration -> {
            model.put("topMenu", "SAML");
            model.put("menuItem", "authenticatedAnonymousBrowsing");
            model.putIfAbsent("displayName", applicationProperties.getDisplayName());
            model.put("infoJitCreateTurnedOn", idpConfiguration.getUserNotFoundPolicy().equals(IdpConfiguration.UserNotFoundPolicy.CREATE));
            model.put("isAuthenticatedAnonymousBrowsingEnabled", idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled());
            model.put("idp", idpConfiguration);
        });

        // The key is left out when the host app offers no settings path; otherwise the path is
        // appended to the absolute base URL, so base B and path /p give B/p.
        hostApp.getAnonymousBrowsingSettingsUrl()
            .map(relativePath -> applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)+relativePath)
            .peek(url -> model.put("anonymousBrowsingSettingsUrl", url));

        // A missing provider sets a 404 status, and the model then holds none of the provider
        // keys.
        if (maybeIdpConfiguration.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        renderer.render("templates/saml/authenticated-anonymous-browsing.vm", model, resp.getWriter());
    }
}
