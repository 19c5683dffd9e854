/*
 * Serves the login-test page of one identity provider to administrators. A GET request renders the
 * test overview, which shows the recorded tests and the share, admin, config and login URLs. A
 * POST request either deletes a recorded test or saves the notification emails, then redirects.
 * Collaborators come from the dependency bucket once, in the constructor.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;

@Scanned
public class SamlTestServlet extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SamlTestServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = IdpConfManager.IdpServletUtil.getId(req);
        final IdpConfiguration idp = idpConfManager.getIdentityProviderById(id);
        String action = req.getParameter("action");

        // Any other or missing action falls through both branches without a redirect or a body.
        if ("delete".equals(action)) {
            String testId = req.getParameter("testId");
            idpConfManager.deleteTestDirectory(id, testId);
            // A relative redirect, so the browser resolves "test" against the current request
            // path.
            resp.sendRedirect("test");
        } else if ("notification".equals(action)) {
            String notificationEmails = req.getParameter("notificationEmails");
            // Rebuilds the stored configuration with only the notification emails changed, then
            // saves it in place of the old one.
            IdpConfigurationBuilder<?,?> builder = IdpConfigurationBuilder.ofGeneric(idp);
            builder.setNotificationEmails(notificationEmails);
            idpConfManager.updateIdpConfiguration(builder.build());
            // After saving, the browser goes to the shareable non-admin test URL rather than back
            // to this page.
            resp.sendRedirect(idpConfManager.getServiceProviderNonAdminTestUrl(req, id));
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(request));
        // An unknown provider id ends with 404 before any header or model is set.
        if (idp == null) {
            response.sendError(404);
            return;
        }

        // Keeps browsers and proxies from reusing a stale copy, since the recorded tests can
        // change between views.
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");
        response.setContentType("text/html");
        Map<String, Object> model = newModel(request);
        model.put("menuItem", "providerTest");
        model.put("topMenu", "SAML");
        model.put("dateTool", new DateTool());
        model.put("isSystemAdmin", true);
        model.put("idp", idp);
        model.put("recordedTests", idpConfManager.getRecordedTests(idp.getId()));
        model.put("shareURL", idpConfManager.getServiceProviderNonAdminTestUrl(request, idp.getId()));
        model.put("providerUrl", idpConfManager.getProviderAdminUrl(idp.getId(), request));
        model.put("samlConfigUrl", idpConfManager.getIdpConfigUrl(request));
        model.put("loginUrl", idpConfManager.getServiceProviderLoginUrl(request, idp.getId()));
        model.put("displayName", applicationProperties.getDisplayName());
        // True whenever the parameter is present at all, whatever its value; "?ack=" also gives
        // true.
        model.put("ack", request.getParameter("ack") != null);
        renderer.render("templates/idp-login-test/test-overview.vm", model, response.getWriter());
    }
}
