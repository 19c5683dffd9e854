/*
 * Admin page for client failures collected by the FailureListener. GET renders the recorded
 * failures, helper tools for formatting exceptions and dates, and the current collection switch.
 * POST flips that switch in KerbConfManager and redirects back to the page, so a reload does not
 * resubmit the form.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.diagnostics.FailureListener;

@Scanned
public class ClientFailureServlet extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final FailureListener failureListener;
    private final TemplateRenderer renderer;

    @Inject
    public ClientFailureServlet(final RequireAdminServletDependencyBucket bucket, final FailureListener failureListener) {

        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.failureListener = failureListener;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("failures", failureListener.failures());
        model.put("exceptionTool", new ExceptionTool());
        model.put("dateTool", new DateTool());
        model.put("enabled", kerbConfManager.isClientFailureCollectionEnabled());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/failures.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // The enable parameter is checked first, so a post carrying both enable and disable turns
        // collection on; a post with neither leaves the setting unchanged but still redirects.
        if (req.getParameter("enable") != null) {
            kerbConfManager.setClientFailureCollectionEnabled(true);
        }
        else if (req.getParameter("disable") != null) {
            kerbConfManager.setClientFailureCollectionEnabled(false);
        }

        // The relative redirect target resolves against this servlet's own URL.
        resp.sendRedirect("failures");
    }
}
