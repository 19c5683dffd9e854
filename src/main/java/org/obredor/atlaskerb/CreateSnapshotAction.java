/*
 * Admin servlet for creating a snapshot. doGet renders the creation form with the dashboard and
 * snapshots menu keys. doPost asks SnapshotService to create a snapshot and redirects to
 * "snapshots". SnapshotService is injected as its own constructor argument; it does not come from
 * the dependency bucket.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class CreateSnapshotAction extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final SnapshotService snapshotService;

    @Inject
    public CreateSnapshotAction(final RequireAdminServletDependencyBucket bucket, SnapshotService snapshotService)
    {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.snapshotService = snapshotService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);
        renderPage(resp, model);
    }

    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "snapshots");

        renderer.render("templates/atlaskerb/create-snapshot.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A snapshot is made only when the "create" parameter is present; any other submission
        // just redirects. The description is passed as sent and is null when absent.
        if (req.getParameter("create") != null) {
            snapshotService.createSnapshot(req.getParameter("description"));
        }
        resp.sendRedirect("snapshots");
    }
}
