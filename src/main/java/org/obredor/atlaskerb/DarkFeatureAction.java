/*
 * Admin page for a SCIM switch held in the JVM system property "ksso.scim.enabled". doPost copies
 * the submitted value into that property and redirects to "dark". doGet reports the state through
 * the inherited scimConfManager. A system property lasts only for the life of the JVM, so the
 * switch does not survive a restart.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class DarkFeatureAction extends RequireAdminServlet {

    public static final String KSSO_SCIM_ENABLED = "ksso.scim.enabled";

    @Inject
    public DarkFeatureAction(final RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The parameter must be present: System.setProperty throws NullPointerException for a null
        // value.
        System.setProperty(KSSO_SCIM_ENABLED, req.getParameter(KSSO_SCIM_ENABLED));
        resp.sendRedirect("dark");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);
        // The SCIM configuration manager reads the property written by doPost.
        model.put("isScimEnabled", scimConfManager.isScimEnabled());

        resp.setContentType("text/html");
        // templateRenderer is an inherited field; this class keeps no renderer of its own.
        templateRenderer.render("templates/atlaskerb/dark_feature.vm", model, resp.getWriter());
    }
}
