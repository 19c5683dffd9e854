/*
 * Shows the authentication counters page and switches logging of manual logins on or off. A GET
 * puts the shared Stats counters, the application properties and the current logging flag into the
 * model and renders the stats template. A POST stores the new flag and redirects back to the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Scanned
public class UsageCountersAction extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final KerbConfManager kerbConfManager;

    @Inject
    public UsageCountersAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("menuItem", "counters");
        model.put("topMenu", "dashboard");
        model.put("stats", kerbConfManager.getStats());
        model.put("applicationProperties", kerbConfManager.getApplicationProperties());
        model.put("manualLoginLogEnabled", kerbConfManager.isManualLoginLogEnabled());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/stats.vm", model, resp.getWriter());

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only the value "on", in any letter case, enables logging; a missing parameter gives
        // null, which StringUtils treats as unequal, so it turns logging off.
        boolean manualLoginLog = StringUtils.equalsIgnoreCase("on", req.getParameter("manualLoginLog"));
        kerbConfManager.setManualLoginLogEnabled(manualLoginLog);
        // Redirecting after the POST means a browser reload repeats the GET, not the setting
        // change.
        resp.sendRedirect("counters");
    }


}
