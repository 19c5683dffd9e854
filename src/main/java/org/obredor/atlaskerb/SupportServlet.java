/*
 * Renders the support page: it builds the shared page model from the request, marks the support
 * entries of the top and side menus as selected, and renders the support template as HTML.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SupportServlet extends RequireAdminServlet {
    @Inject
    public SupportServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "support");
        model.put("menuItem", "support");
        templateRenderer.render("templates/support.vm", model, resp.getWriter());
    }
}
