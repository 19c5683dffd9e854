/*
 * Handles the admin form for restoring one snapshot. The posted filename is cut down to its last
 * path segment and looked up among the snapshots SnapshotService lists, and a name not found sends
 * the browser back to the snapshots page. A listed file that can't be read renders the page with
 * an unreadable flag. A readable one either renders a confirmation page or, when the restore
 * parameter is present, is restored and followed by a redirect to the list with a restored marker.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

@Scanned
public class RestoreSnapshotAction extends RequireAdminServlet {

    private final SnapshotService snapshotService;
    private final TemplateRenderer renderer;

    @Inject
    public RestoreSnapshotAction(RequireAdminServletDependencyBucket bucket,
                                 SnapshotService snapshotService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.snapshotService = snapshotService;
    }

    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "snapshots");
        model.put("dateTool", new DateTool());
        renderer.render("templates/atlaskerb/restore-snapshot.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        // FilenameUtils.getName keeps only the part after the last separator, so
        // "../x/sso-snapshot-a.zip" becomes "sso-snapshot-a.zip". A missing parameter stays null,
        // matches no snapshot and ends in the redirect at the bottom.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));

        Option<File> maybeSnapshotFile = snapshotService.getSnapshotFile(filenameInput);
        if (maybeSnapshotFile.isDefined()) {
            File snapshotFile = maybeSnapshotFile.get();
            if (!snapshotFile.canRead()) {
                model.put("unreadable", true);
                renderPage(resp, model);
            } else {
                SnapshotInfo snapshot = snapshotService.findSnapshot(filenameInput);
                if (snapshot != null) {
                    if (req.getParameter("restore") != null) {
                        // Any value of makeSnapshot, even an empty one, asks for a snapshot of the
                        // current home before it is replaced.
                        snapshotService.restoreFromFile(snapshotFile, req.getParameter("makeSnapshot") != null);
                        resp.sendRedirect("snapshots?restored");
                    } else {
                        String pluginVersion = PluginKey.getVersion();
                        model.put("pluginVersion", pluginVersion);
                        // Restore is offered only when the plugin versions match exactly, or for
                        // any snapshot when the running version contains -SNAPSHOT. Running 2.1.0
                        // with a 2.0.0 snapshot gives false; running 2.1.0-SNAPSHOT gives true.
                        boolean canRestore = pluginVersion.contains("-SNAPSHOT") || pluginVersion.equals(snapshot.getPluginVersion());
                        model.put("canRestore", canRestore);
                        model.put("snapshot", snapshot);
                        renderPage(resp, model);
                    }
                } else {
                    resp.sendRedirect("snapshots");
                }
            }
        } else {
            resp.sendRedirect("snapshots");
        }
    }

}
