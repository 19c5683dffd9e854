/*
 * Serves an admin page for the on/off Kerberos JSM flag held by KerbConfManager. GET renders the
 * current flag and the product display name into the disable-kerberos-jsm template. POST stores
 * the submitted checkbox state and redirects back to the same page, so a browser reload repeats
 * the GET rather than the form submission.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Scanned
public class ConfigureKerberosJSMAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  @Inject
  public ConfigureKerberosJSMAction(RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    this.kerbConfManager = bucket.getKerbConfManager();
    this.renderer = bucket.getTemplateRenderer();
    this.applicationProperties = bucket.getApplicationProperties();
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Map<String, Object> model = newModel(req);
    // The template reads this boolean to show whether the checkbox starts ticked.
    model.put("kerberosJsmEnabled", kerbConfManager.isKerberosJsmEnabled());
    model.put("displayName", applicationProperties.getDisplayName());
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/disable-kerberos-jsm.vm", model, resp.getWriter());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // A ticked checkbox sends "on", compared here without regard to case; an unticked one sends
    // nothing, so the null parameter compares unequal and the flag is turned off.
    kerbConfManager.setKerberosJsmEnabled(StringUtils.equalsIgnoreCase("on", req.getParameter("kerberosJsmEnabled")));
    resp.sendRedirect("disable-kerberos-jsm");
  }
}
