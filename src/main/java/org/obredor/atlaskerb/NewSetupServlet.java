/*
 * Admin page that renders the new-setup template, with the top menu marked as "new" and the
 * application's display name added to the admin model.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class NewSetupServlet extends RequireAdminServlet {

    @Inject
    public NewSetupServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");
        // newModel comes from the admin base class, so the keys below are added on top of its
        // defaults.
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "new");
        model.put("displayName", applicationProperties.getDisplayName());
        templateRenderer.render("templates/new-setup.vm", model, resp.getWriter());
    }
}
