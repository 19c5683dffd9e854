/*
 * Serves the snapshots admin page. A GET renders every listed snapshot along with the snapshots
 * directory's path and status, and a POST either deletes a snapshot or passes a restore request on
 * to the restore-snapshot page. Both delete and restore go through SnapshotService lookups by bare
 * file name, so they can only act on files that getSnapshots lists. After a delete, or a post that
 * is neither delete nor restore, the browser is redirected back to this page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Admin page listing, deleting and restoring snapshots
 */
@Scanned
public class SnapshotsAction extends RequireAdminServlet {

    private final SnapshotService snapshotService;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SnapshotsAction(RequireAdminServletDependencyBucket bucket,
                           SnapshotService snapshotService) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.snapshotService = snapshotService;

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        // Set when the restore page redirects to snapshots?restored; a parameter without a value
        // comes back as an empty string, not null.
        model.put("restored", req.getParameter("restored"));
        renderPage(resp, model);
    }

    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        model.put("topMenu", "dashboard");
        model.put("menuItem", "snapshots");
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("snapshots", snapshotService.getSnapshots());

        model.put("dateTool", new DateTool());

        File snapshotsDirectory = snapshotService.getSnapshotsDirectory();
        // The directory is created if absent before the flags are read, so exists reports false
        // only when creation failed.
        snapshotsDirectory.mkdirs();
        model.put("snapshotDirectory", snapshotsDirectory.getAbsolutePath());
        model.put("snapshotDirectoryExists", snapshotsDirectory.exists());
        model.put("snapshotDirectoryReadable", snapshotsDirectory.canRead());

        renderer.render("templates/atlaskerb/snapshots.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> errors = new HashMap<String, Object>();

        // Strips any directory part, so only a bare name reaches the lookups; the value is null
        // when the parameter is absent.
        String filenameInput = FilenameUtils.getName(req.getParameter("filename"));

        if (req.getParameter("delete") != null) {
            Option<File> maybeFile = snapshotService.getSnapshotFile(filenameInput);
            if (maybeFile.isDefined()) {
                // A name not found among the listed snapshots is passed over, and the post still
                // ends in the redirect below.
                maybeFile.get().delete();
            }
        } else if (req.getParameter("restore") != null) {
            // The restore itself happens on the restore-snapshot page; this only forwards the
            // stripped name to it.
            resp.sendRedirect("restore-snapshot?filename=" + filenameInput);
            return;
        }

        if (!errors.isEmpty()) {
            Map<String, Object> model = newModel(req);
            model.putAll(errors);
            renderPage(resp, model);
        } else {
            resp.sendRedirect("snapshots");
        }
    }

}
