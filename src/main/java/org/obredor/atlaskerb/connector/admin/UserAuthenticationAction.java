/*
 * Admin page showing the user authentication setup of one connector, chosen by the "id" request
 * parameter. doGet looks the directory up and answers 404 if none is found. Otherwise it resolves
 * the connector type from the directory's kind, takes that type's identity provider kind, and
 * passes the type, the kind and every configured identity provider of that kind to the
 * user-authentication template.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

@Scanned
public class UserAuthenticationAction extends RequireAdminServlet {
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;


    @Inject
    public UserAuthenticationAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        idpConfManager = bucket.getIdpConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        // A missing or unknown id gives null, which ends the request with 404 before anything is
        // rendered.
        Directory dir = connectorConfManager.getDirectory(id);
        if (dir == null) {
            resp.sendError(404);
            return;
        }

        model.put("currentConnector", dir);

        model.put("topMenu", "connectors");
        model.put("menuItem", "userAuthentication");
        model.put("displayName", applicationProperties.getDisplayName());

        // The directory's kind is the key into the map of connector types. The type found there
        // decides which identity provider kind is used to filter providers below.
        ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(dir.getKind());
        IdpConfiguration.Kind identityProviderKind = connectorType.getIdentityProviderKind();
        // The configuration manager returns the providers matching that kind. The template
        // receives these along with the kind itself, so the page can offer only providers
        // compatible with this connector.
        List<IdpConfiguration> providersOfKind = idpConfManager.getProvidersByKind(identityProviderKind);

        model.put("connectorType", connectorType);
        model.put("identityProviderKind", identityProviderKind);
        model.put("providersOfKind", providersOfKind);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/user-authentication.vm", model, resp.getWriter());
    }

}
