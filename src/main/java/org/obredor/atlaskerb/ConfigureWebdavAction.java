/*
 * Admin servlet for a single WebDAV on/off flag. doGet renders webdav.vm with the current value.
 * doPost sets the flag from whichever submit button was pressed and redirects to "config".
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
public class ConfigureWebdavAction extends RequireAdminServlet {
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;



    @Inject
    public ConfigureWebdavAction(final RequireAdminServletDependencyBucket bucket)
    {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);
        model.put("webdavEnabled", kerbConfManager.isWebdavEnabled());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/webdav.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // If both "enable" and "disable" are sent, "enable" wins. If neither is sent, the flag is
        // not changed.
        if (req.getParameter("enable") != null) {
            kerbConfManager.setWebdavEnabled(true);

        }
        else if (req.getParameter("disable") != null){
            kerbConfManager.setWebdavEnabled(false);
        }

        resp.sendRedirect("config");
    }
}
