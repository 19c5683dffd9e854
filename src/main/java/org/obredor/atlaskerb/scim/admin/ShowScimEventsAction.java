/*
 * Admin page that lists the provisioning events of one SCIM tenant, with the tenant id taken from
 * the last segment of the request path. GET renders the stored events in reversed order. POST
 * checks that the tenant exists, clears its events if asked, and then redirects to the listing so
 * that the browser's follow-up request is a GET.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;

public class ShowScimEventsAction extends RequireAdminServlet {

    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ShowScimEventsAction(final RequireAdminServletDependencyBucket dependencyBucket, final ScimConfManager scimConfManager) {
        super(dependencyBucket);
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        var tenantId = getId(req);
        // An unknown tenant raises a RuntimeException here, while the POST handler below answers
        // 404 instead.
        var directory = scimConfManager.getScimDirectory(tenantId)
                .getOrElseThrow(() -> new RuntimeException("SCIM tenant not found: " + tenantId));

        var model = newModel(req);
        renderPage(resp, model, directory);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        var tenantId = getId(req);
        var maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(404);
            return;
        }
        // Without the clear parameter nothing is changed and the request only redirects.
        if (req.getParameter("clear") != null) {
            scimConfManager.clearProvisioningEvents(tenantId);
        }
        // A relative redirect to "events/<tenantId>", resolved against the current request path.
        resp.sendRedirect("events/" + tenantId);
    }

    private void renderPage(final HttpServletResponse res, final Map<String, Object> model, final ScimDirectory directory) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "provEvents");
        model.put("currentScimDirectory", directory);
        // A fresh DateTool on each render gives the template its date helpers.
        model.put("dateTool", new DateTool());
        // The stored order of events is reversed before it reaches the template.
        model.put("events", scimConfManager.getProvisioningEvents(directory.getTenantId()).reverse());

        res.setContentType("text/html");
        renderer.render("templates/atlaskerb/scim/scim-events.vm", model, res.getWriter());
    }

    private String getId(final HttpServletRequest req) {
        var p = req.getPathInfo();
        return p.substring(p.lastIndexOf("/") + 1);
    }

}
