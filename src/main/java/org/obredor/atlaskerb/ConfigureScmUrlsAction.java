/*
 * Admin servlet that shows and changes the SCM URL settings kept in KerbConfManager. doGet copies
 * the four stored flags into the template model and renders the page. doPost updates flags from
 * the form and then redirects to "bitbucketscm" instead of rendering.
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
public class ConfigureScmUrlsAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ConfigureScmUrlsAction(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");

        Map<String, Object> model = newModel(req);

        model.put("bitbucketScmUrlsEnabled", kerbConfManager.isBitbucketScmUrlsEnabled());
        model.put("bitbucketScmUrlsUsed", kerbConfManager.isBitbucketScmUrlsUsed());
        model.put("bitbucketKerberosScmUrlsEnabled", kerbConfManager.isBitbucketKerberosScmUrlsEnabled());
        model.put("bitbucketKerberosScmUrlsDefault", kerbConfManager.isBitbucketKerberosScmUrlsDefault());

        renderer.render("templates/atlaskerb/bitbucketscm.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The "scm" parameter has three outcomes: when it is absent the feature is turned off,
        // when it is "on" it is turned on, and any other value leaves the stored flag as it was.
        if (req.getParameter("scm") == null) {
            kerbConfManager.setBitbucketScmUrlsEnabled(false);
        }
        else if ("on".equals(req.getParameter("scm"))) {
            kerbConfManager.setBitbucketScmUrlsEnabled(true);
        }
        // The "kerberosScm" parameter marks that the Kerberos part of the form was sent. Its
        // checkboxes are sent only when they are ticked, so a checkbox's presence is its value.
        if (req.getParameter("kerberosScm") != null) {
            boolean enabled = req.getParameter("kerberosScmEnabled") != null;
            kerbConfManager.setBitbucketKerberosScmUrlsEnabled(enabled);
            // Default can be true only while the feature is enabled. For example, with default
            // ticked and enabled unticked, both are stored as false.
            kerbConfManager.setBitbucketKerberosScmUrlsDefault(enabled && req.getParameter("kerberosScmDefault") != null );
        }

        resp.sendRedirect("bitbucketscm");
    }
}
