/*
 * Admin page that lists and edits the URL paths covered by API token access. GET renders the page.
 * POST first removes the removeUrl path and then stores a normalised addUrl path. Both GET and
 * POST then build a fresh model from KerbConfManager, so the page shows the stored list after any
 * change. The model also carries whether tokens are enabled, the display name, the absolute base
 * URL, and whether the host matches fecru.
 */
package org.obredor.atlaskerb.apitokens;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiTokenAccessServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(ApiTokenAccessServlet.class);

    public ApiTokenAccessServlet(RequireAdminServletDependencyBucket dependencyBucket) {
        super(dependencyBucket);
        this.renderer = dependencyBucket.getTemplateRenderer();
        this.applicationProperties = dependencyBucket.getApplicationProperties();
        this.kerbConfManager = dependencyBucket.getKerbConfManager();
        this.hostApp = dependencyBucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-access.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        super.doPost(req, resp);

        // Removal runs before addition, so one request can drop one path and add another.
        // removeUrl is passed on as sent, without the trimming and normalising that addUrl gets.
        String removeUrl = req.getParameter("removeUrl");
        if (StringUtils.isNotBlank(removeUrl))
            kerbConfManager.removeApiTokenAccessUrls(removeUrl);

        String addUrl = req.getParameter("addUrl");
        if (StringUtils.isNotBlank(addUrl)) {
            addUrl = addUrl.trim();

            // Some extra services to scrub this a bit before storing it:
            String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            addUrl = StringUtils.removeStart(addUrl, baseUrl); //If the url is given as file path only, nothing is removed here
            addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "https://"));
            addUrl = StringUtils.removeStart(addUrl, StringUtils.removeStart(baseUrl, "http://"));

            // A slash is added only when missing, so rest and /rest end up as the same stored
            // value.
            if (!StringUtils.startsWith(addUrl, "/"))
                addUrl = "/" + addUrl;

            kerbConfManager.addApiTokenAccessUrls(addUrl);
        }

        Map<String, Object> model = buildModel(req);
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/api-tokens-access.vm", model, resp.getWriter());

    }

    /**
     * Both GET and POST call this after any update, so the listed URLs and the enabled flag are
     * read from KerbConfManager after the change.
     */
    private Map<String, Object> buildModel(HttpServletRequest req) {
        Map<String, Object> model = newModel(req);

        model.put("topMenu", "api-tokens");
        model.put("menuItem", "api-tokens-access");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("actualBaseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("isFecru", hostApp.isProductMatch("fecru"));
        model.put("isApiTokensEnabled", kerbConfManager.isApiTokensEnabled());
        model.put("apiAccessUrls", kerbConfManager.getApiTokenAccessUrls());

        return model;
    }

}
