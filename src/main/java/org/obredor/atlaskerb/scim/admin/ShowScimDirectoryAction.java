/*
 * Renders an admin page that describes one SCIM directory, found by the tenant id in the last
 * segment of the request path. A GET that carries an internalId parameter is handled as a lookup
 * by numeric internal id instead, and is answered with a redirect: to the tenant's page when a
 * directory matches, otherwise to the provisioning overview. In the normal case the directory is
 * loaded, a model is filled with its identity, provider kind, auth method and endpoint URLs, and
 * the show-directory template is rendered into the response.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.ScimVersion;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;

@Scanned
public class ShowScimDirectoryAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ApiServerConfManager apiServerConfManager;
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ShowScimDirectoryAction(
            final RequireAdminServletDependencyBucket dependencyBucket,
            final ApiServerConfManager apiServerConfManager,
            final ScimConfManager scimConfManager) {
        super(dependencyBucket);
        this.applicationProperties = dependencyBucket.getApplicationProperties();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.apiServerConfManager = apiServerConfManager;
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)throws ServletException, IOException {
        // The parameter only selects this branch; the id itself still comes from the path, not
        // from the parameter's value.
        if (req.getParameter("internalId") != null) {
            // Everything from a literal question mark onward is cut before parsing, so a last
            // segment like "42?x=1" yields "42".
            var internalId = getId(req).replaceFirst("\\?.*$", "");
            try {
                var internalIdent = Long.parseLong(internalId);
                var tenantDirectory = scimConfManager.getScimDirectoryByInternalId(internalIdent);
                // The tenant id is sent as a relative redirect, so the browser resolves it against
                // the current path and it replaces the last segment.
                resp.sendRedirect(
                        tenantDirectory.isDefined() ? tenantDirectory.get().getTenantId() : "../../provisioning/overview");
            } catch (NumberFormatException e) {
                // A non-numeric segment such as "abc" lands here and goes to the same overview as
                // an unknown id.
                resp.sendRedirect("../../provisioning/overview");
            }
            // Both redirect outcomes end the request here, so no page is rendered after a
            // redirect.
            return;
        }
        var tenantId = getId(req);
        // An unknown tenant on the normal path surfaces as a RuntimeException rather than a 404
        // response.
        var directory = scimConfManager.getScimDirectory(tenantId)
                .getOrElseThrow(() -> new RuntimeException("SCIM tenant not found: " + tenantId));

        var model = newModel(req);
        renderPage(resp, model, directory);
    }

    private void renderPage(final HttpServletResponse resp, final Map<String, Object> model, final ScimDirectory directory) throws IOException {
        var apiServerConfig = apiServerConfManager.getConfig();
        var tenantId = directory.getTenantId();
        var config = directory.getConfig();
        // Okta V1 providers get SCIM 1.1 endpoints and every other kind gets SCIM 2.0; the chosen
        // version feeds both endpoint URLs below.
        var version = config.getKind() == ScimProviderKind.OKTA_V1 ? ScimVersion.V1_1 : ScimVersion.V2_0;
        model.put("topMenu", "connectors");
        model.put("menuItem", "showScimDirectory");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("currentScimDirectory", directory);
        model.put("tenantId", tenantId);
        model.put("tenantName", directory.getTenantName());
        model.put("kind", config.getKind());

        model.put("apiServerEnabled", apiServerConfig.isEnabled());
        model.put("scimBaseUrlEnabled", scimConfManager.isScimBaseUrlEndpointEnabled());
        model.put("apiServerUrl", scimConfManager.getApiServerEndpoint(tenantId, version));
        model.put("scimBaseUrl", scimConfManager.getBaseUrlEndpoint(tenantId, version));
        model.put("authMode", config.getScimAuthMethod().toString());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/scim/show-scim-directory.vm", model, resp.getWriter());
    }

    /**
     * Returns the text after the last slash of the path info, so "/tenant/abc" gives "abc" and a
     * path ending in a slash gives an empty string.
     */
    private String getId(final HttpServletRequest req) {
        var p = req.getPathInfo();
        return p.substring(p.lastIndexOf("/") + 1);
    }

}
