/*
 * Admin page for the Crowd auto-add groups setting: GET renders the stored value into the
 * crowd-auto-add-groups template, and POST saves the submitted text through KerbConfManager, then
 * redirects to the main config page.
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
public class ConfigureCrowdAutoAddGroupsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ConfigureCrowdAutoAddGroupsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String crowdAutoAddGroups = kerbConfManager.getCrowdAutoAddGroups();

        model.put("crowdAutoAddGroups", crowdAutoAddGroups);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/crowd-auto-add-groups.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The value is trimmed and a blank submission is stored as null, so entering only spaces
        // clears the setting rather than saving an empty string.
        String crowdAutoAddGroups = req.getParameter("crowdAutoAddGroups").trim();
        if(crowdAutoAddGroups.isEmpty()) {
            crowdAutoAddGroups = null;
        }

        kerbConfManager.setCrowdAutoAddGroups(crowdAutoAddGroups);
        // Redirecting after the save keeps a browser refresh from posting the form again.
        resp.sendRedirect("config");
    }
}
