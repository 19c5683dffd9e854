/*
 * Admin servlet for the list of disabled user agents held in the IP restriction configuration.
 * doGet joins the stored list with newlines into one text value for the page. doPost splits the
 * submitted text back into a list through ListParseUtils and stores it, then redirects to
 * "useragentrestrict".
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
import org.obredor.atlaskerb.utils.ListParseUtils;

@Scanned
public class ConfigureUserAgentRestrictionsAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public ConfigureUserAgentRestrictionsAction(final RequireAdminServletDependencyBucket bucket)
    {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);

        IpRestrictionConfig ipRestrictionConfig = kerbConfManager.getIpRestrictionConfig();
        // One entry per line, which matches the newline split in doPost. StringUtils.join gives
        // null, not an empty string, for a null list.
        model.put("userAgents", StringUtils.join(ipRestrictionConfig.getCustomDisabledUserAgents(), "\n"));

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/useragent_restrict.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // This is null when the field is absent from the request; it is passed to the parser
        // unchanged.
        final String userAgents = req.getParameter("disabledUserAgentsText");

        kerbConfManager.setCustomDisabledUserAgents(ListParseUtils.parseArrayFromNewlines(userAgents));
        resp.sendRedirect("useragentrestrict");
    }
}
