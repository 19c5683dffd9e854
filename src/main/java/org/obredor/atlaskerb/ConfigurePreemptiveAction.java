/*
 * Serves the admin page for preemptive authentication. GET shows the preemptive and send-to-login
 * flags, the host application's preemptive path mappings, the forced SSO URLs, the excluded paths
 * and the context path. POST applies each parameter present, in this order: saving the two flags,
 * removing a forced URL, removing an excluded path, adding a forced URL, adding an excluded path.
 * It then redirects back, and any add or remove also switches preemptive authentication on.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;

@Scanned
public class ConfigurePreemptiveAction extends RequireAdminServlet {

    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;

    @Inject
    public ConfigurePreemptiveAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        // The host application is looked up once, when the servlet is constructed, and then reused
        // for every request.
        this.hostApp = bucket.getHostAppFactory().getInstance();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "dashboard");
        model.put("menuItem", "preemptive");
        model.put("preemptiveEnabled", kerbConfManager.isPreemptiveAuthEnabled());
        model.put("sendToLoginEnabled", kerbConfManager.isSendToLoginEnabled());
        model.put("preemptivePaths", hostApp.getPreemptivePathMappings());
        model.put("forcedSsoUrls", kerbConfManager.getForcedSsoUrls());

        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);

        model.put("excludedPaths", kerbConfManager.getPreemptiveAuthExcludedPaths());

        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/preemptive.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        // The flags change only when "save" is sent, so add and remove submissions leave them
        // untouched; within a save, an absent checkbox means false.
        if (req.getParameter("save") != null) {
            kerbConfManager.setPreemptiveAuthEnabled(req.getParameter("preemptiveEnabled") != null);
            kerbConfManager.setSendToLoginEnabled(req.getParameter("sendToLoginEnabled") != null);
        }

        String removeUrl = req.getParameter("removeUrl");
        if (StringUtils.isNotBlank(removeUrl)) {
            kerbConfManager.removeForcedSsoUrls(removeUrl);
            // Changing either list also sets preemptive authentication on, even if it was off
            // before.
            kerbConfManager.setPreemptiveAuthEnabled(true);
        }

        removeUrl = req.getParameter("removeExcludedUrl");
        if (StringUtils.isNotBlank(removeUrl)) {
            kerbConfManager.removePreemptiveAuthExcludedPaths(removeUrl);
            kerbConfManager.setPreemptiveAuthEnabled(true);
        }

        String addUrl = req.getParameter("addUrl");

        if (StringUtils.isNotBlank(addUrl)) {
            addUrl = addUrl.trim();
            String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

            addUrl = StringUtils.removeStart(addUrl, baseUrl);
            addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
            addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));

            if (!StringUtils.startsWith(addUrl, "/")) {
                addUrl = "/" + addUrl;
            }

            kerbConfManager.addForcedSsoUrls(addUrl);

            kerbConfManager.setPreemptiveAuthEnabled(true);
        }

        addUrl = req.getParameter("excludedUrl");

        if (StringUtils.isNotBlank(addUrl)) {
            addUrl = addUrl.trim();
            // Same normalisation as for forced URLs, so an excluded path is always stored relative
            // to the base URL and begins with "/".
            String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

            addUrl = StringUtils.removeStart(addUrl, baseUrl);
            addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
            addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));

            if (!StringUtils.startsWith(addUrl, "/")) {
                addUrl = "/" + addUrl;
            }

            kerbConfManager.addPreemptiveAuthExcludedPaths(addUrl);

            kerbConfManager.setPreemptiveAuthEnabled(true);
        }

        resp.sendRedirect("preemptive");
    }
}
