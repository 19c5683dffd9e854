/*
 * Serves the admin page for required groups and two related flags: SSO for user avatars and user
 * details in comments. GET shows the stored groups one per line together with both flags. POST
 * hands the raw submitted text to KerbConfManager, stores the two checkbox states and redirects
 * back to the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Scanned
public class ConfigureRequiredGroupsAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public ConfigureRequiredGroupsAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("displayName", applicationProperties.getDisplayName());
        // Joined with newlines, one group per line, so the template can show the list in a
        // multi-line field.
        model.put("requiredGroups", StringUtils.join(kerbConfManager.getRequiredGroups(), "\n"));

        model.put("SSOEnabledForUserAvatar", kerbConfManager.isSSOEnabledForUserAvatar());
        model.put("userdetailsInComments", kerbConfManager.isUserdetailsInCommentsEnabled());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/required-groups.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String requiredGroups = req.getParameter("requiredGroups");
        // The raw text is passed on unchanged, so splitting it into groups happens inside
        // setRequiredGroups; a missing field arrives as null.
        kerbConfManager.setRequiredGroups(requiredGroups);

        // Matches "on" exactly and with its case, so any other value, or an absent unticked
        // checkbox, stores false.
        kerbConfManager.setSSOEnabledForUserAvatar("on".equals(req.getParameter("SSOEnabledForUserAvatar")));
        kerbConfManager.setUserdetailsInCommentsEnabled("on".equals(req.getParameter("userdetailsInComments")));

        resp.sendRedirect("requiredgroups");
    }

}
