/*
 * Serves an admin page for the on/off Kerberos knowledge base flag held by KerbConfManager. GET
 * renders the current flag and the product display name into the disable-kerberos-knowledgebase
 * template. POST stores the submitted checkbox state and redirects back to that page, so reloading
 * the result does not resend the form.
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
public class ConfigureKerberosKnowledgeBaseAction extends RequireAdminServlet {

  private final KerbConfManager kerbConfManager;
  private final TemplateRenderer renderer;
  private final ApplicationProperties applicationProperties;

  @Inject
  public ConfigureKerberosKnowledgeBaseAction(RequireAdminServletDependencyBucket bucket) {
    super(bucket);
    this.kerbConfManager = bucket.getKerbConfManager();
    this.renderer = bucket.getTemplateRenderer();
    this.applicationProperties = bucket.getApplicationProperties();
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    Map<String, Object> model = newModel(req);
    // The template reads this boolean to decide whether the checkbox starts ticked.
    model.put("kerberosKnowledgeBaseEnabled", kerbConfManager.isKerberosKnowledgeBaseEnabled());
    model.put("displayName", applicationProperties.getDisplayName());
    resp.setContentType("text/html");
    renderer.render("templates/atlaskerb/disable-kerberos-knowledgebase.vm", model, resp.getWriter());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Only a ticked checkbox sends "on", matched here in any case; a missing parameter gives null,
    // which never equals "on", so unticking disables the flag.
    kerbConfManager.setKerberosKnowledgeBaseEnabled(StringUtils.equalsIgnoreCase("on", req.getParameter("kerberosKnowledgeBaseEnabled")));
    resp.sendRedirect("disable-kerberos-knowledgebase");
  }
}
