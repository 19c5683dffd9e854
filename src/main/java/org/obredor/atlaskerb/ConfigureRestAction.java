/*
 * Serves the admin page for Kerberos on the REST API. GET shows the on/off flag, the absolute base
 * URL and the excluded paths one per line. POST parses the submitted text into a path set, stores
 * it and then the flag, and redirects back to the page.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Scanned
public class ConfigureRestAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    @Inject
    public ConfigureRestAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("restEnabled", kerbConfManager.isRestAuthEnabled());

        String actualUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);

        model.put("actualBaseUrl", actualUrl);
        model.put("displayName", applicationProperties.getDisplayName());
        // Joined one per line, the same shape that doPost splits the text back into.
        model.put("excludedPaths", StringUtils.join(kerbConfManager.getRestExcludedPaths(), "\n"));
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/restapi.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only a ticked checkbox sends "on", matched in any case; an absent parameter disables
        // REST authentication.
        boolean restAuthEnabled = StringUtils.equalsIgnoreCase("on", req.getParameter("rest_auth"));

        String excludedPathsStr = req.getParameter("excludedPaths");

        Set<String> paths = new LinkedHashSet<>();
        if (excludedPathsStr != null && !excludedPathsStr.isEmpty()) {

            // Lines split on LF or CRLF are trimmed and stripped of commas, and blank lines are
            // dropped. The LinkedHashSet keeps first-seen order and drops repeats, so "/a,\r\n\n
            // /b \n/a" becomes [/a, /b].
            String[] lines = excludedPathsStr.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim().replace(",", "");
                if (!StringUtils.isBlank(line)) {
                    paths.add(line);
                }
            }
        }
        // Always called, so an empty or missing field clears every excluded path.
        kerbConfManager.setRestExcludedPaths(paths);
        kerbConfManager.setRestAuthEnabled(restAuthEnabled);
        resp.sendRedirect("restapi");
    }
}
