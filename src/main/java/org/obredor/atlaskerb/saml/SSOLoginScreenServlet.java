/*
 * An admin page that shows and toggles whether SAML login is enabled. GET renders the login-screen
 * template with menu markers and the current state, and POST changes the flag and redirects. The
 * model and dependencies come from RequireAdminServlet and its dependency bucket.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

@Scanned
public class SSOLoginScreenServlet extends RequireAdminServlet {

  private final TemplateRenderer templateRenderer;
  private final IdpConfManager idpConfManager;

  @Inject
  public SSOLoginScreenServlet(RequireAdminServletDependencyBucket bucket) {
    super(bucket);

    this.templateRenderer = bucket.getTemplateRenderer();
    this.idpConfManager = bucket.getIdpConfManager();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/html");

    Map<String, Object> model = newModel(req);
    model.put("topMenu", "SAML");
    model.put("menuItem", "loginScreen");

    model.put("samlEnabled", idpConfManager.isSamlEnabled());

    templateRenderer.render("templates/saml/saml-login-screen.vm", model, resp.getWriter());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // "disable" is applied before "enable", so a request carrying both ends up enabled; with
    // neither, the flag is unchanged but the redirect still happens.
    if (req.getParameter("disable") != null) idpConfManager.setSamlEnabled(false);
    if (req.getParameter("enable") != null) idpConfManager.setSamlEnabled(true);

    // A relative redirect, resolved against the current URL's path.
    resp.sendRedirect("providers");
  }

}
