/*
 * Admin page showing user and group sync options for one identity provider. The provider is looked
 * up by the id in the request, and an unknown id gets 404. Otherwise the connector types, plus the
 * connectors and connector type matching the provider's kind, go into the model for the template.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
public class UserSyncServlet extends RequireAdminServlet {
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;

    @Inject
    public UserSyncServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        // Set before the lookup; for an unknown id sendError replaces the body with an error
        // response.
        resp.setContentType("text/html");
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        model.put("topMenu", "SAML");
        model.put("menuItem", "userGroupSync");
        model.put("idp", configuration);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        // Both lookups are keyed on the provider's kind, so the page offers only connectors suited
        // to that kind of provider.
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(configuration.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(configuration.getKind()));

        getTemplateRenderer().render("templates/saml/user-group-sync.vm", model, resp.getWriter());

    }
}
