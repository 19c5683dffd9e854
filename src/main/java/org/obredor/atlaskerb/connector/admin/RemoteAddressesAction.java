/*
 * Admin servlet for viewing and editing the remote addresses of one connector directory, chosen by
 * the "id" request parameter. GET looks the directory up through the connector configuration
 * manager and renders the remote-addresses template with it. POST adds or removes one address on
 * that directory and then redirects back to the GET page. Both methods answer 404 when no
 * directory matches the id.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;

@Scanned
public class RemoteAddressesAction extends RequireAdminServlet {
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;

    private final TemplateRenderer renderer;


    @Inject
    public RemoteAddressesAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String id = req.getParameter("id");
        // A missing or unknown id gives null here, so the request ends with 404 before any model
        // values are added or the template is rendered.
        Directory dir = connectorConfManager.getDirectory(id);
        if (dir == null) {
            resp.sendError(404);
            return;
        }

        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "remoteAddresses");
        model.put("displayName", applicationProperties.getDisplayName());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/remote-addresses.vm", model, resp.getWriter());
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = req.getParameter("id");
        String address = req.getParameter("address");

        Directory directory = connectorConfManager.getDirectory(id);
        if (directory != null) {
            // The mere presence of a "remove" parameter, whatever its value, selects removal;
            // without it the same address value is added. The address is passed on exactly as
            // received.
            if (req.getParameter("remove") != null) {
                connectorConfManager.removeRemoteAddress(directory.getId(), address);
            } else {
                connectorConfManager.addRemoteAddress(directory.getId(), address);
            }
            // Redirecting to the GET page with the same id means a browser reload repeats the
            // harmless GET rather than the add or remove.
            resp.sendRedirect("remote-addresses?id="+id);

        } else {
            resp.sendError(404);
        }
    }
}
