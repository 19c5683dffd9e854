/*
 * Admin page that turns the CSRF origin check on or off. GET fills a model with the current
 * setting, the context path, the Kerberos home directory and the application's display name, then
 * renders the settings template. POST reads the checkbox, stores the flag through KerbConfManager
 * and redirects back to this page, so the next GET shows the saved value.
 */
package org.obredor.atlaskerb.security;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class ConfigureCsrfCheckServlet extends RequireAdminServlet
{
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final Logger log = LoggerFactory.getLogger(ConfigureCsrfCheckServlet.class);

    @Inject
    public ConfigureCsrfCheckServlet(
            final RequireAdminServletDependencyBucket dependencyBucket,
            @ComponentImport final PluginAccessor pluginAccessor)
    {
        super(dependencyBucket);
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException
    {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "csrfcheck");

        // The stored flag sets the initial state of the checkbox in the template.
        model.put("isCsrfOriginCheckEnabled", kerbConfManager.isCsrfOriginCheckEnabled());
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);
        model.put("homeDirectory", kerbConfManager.getKerberosHomeDirectoryPath());
        model.put("displayName", applicationProperties.getDisplayName());

        StringBuilder sb = new StringBuilder();
        for (String path : kerbConfManager.getPreemptiveAuthExcludedPaths()) {
            sb.append(path).append("\n");
        }

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/enableCsrfOriginCheck.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        // The inherited POST handling runs before the flag is read and stored.
        super.doPost(req, resp);

        // A ticked HTML checkbox submits "on" and a cleared one is left out of the form.
        // StringUtils.equals is null-safe, so an absent parameter, or any value other than "on",
        // gives false and disables the check.
        boolean isCsrfOriginCheckEnabled = StringUtils.equals("on", req.getParameter("isCsrfOriginCheckEnabled"));
        kerbConfManager.setCsrfOriginCheckEnabled(isCsrfOriginCheckEnabled);

        // A relative redirect back to the GET page, so reloading the page does not post the form
        // again.
        resp.sendRedirect("csrfcheck");
    }
}
