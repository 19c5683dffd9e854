/*
 * A web Condition that allows the SAML login scripts only on a page with a login form when
 * federated SSO is allowed for the request. shouldDoFederatedSSO is also called directly by
 * RefinedMobileLoginFilter, without shouldAddLoginScripts. The optional "products" init parameter
 * limits the condition to matching host products.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.web.context.HttpContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class SSOScriptLoginHookCondition implements Condition {
  private final HostApp hostApp;
  private final IdpConfManager idpConfManager;
  private final HttpContext httpContext;
  /**
   * Null means no product restriction; only init sets it.
   */
  private Set<String> products;

  @Inject
  public SSOScriptLoginHookCondition(@ComponentImport HttpContext httpContext,
                                     HostAppFactory hostAppFactory,
                                     IdpConfManager idpConfManager) {
    this.hostApp = hostAppFactory.getInstance();
    this.idpConfManager = idpConfManager;
    this.httpContext = httpContext;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
    // "jira, confluence,," yields {"jira", "confluence"}. An empty string yields an empty set,
    // which matches no product and so turns the condition off.
    String products = params.get("products");
    if (products != null) {
      this.products = new HashSet<>();
      for (String product : products.split(",")) {
        product = product.trim();
        if (!product.isEmpty()) {
          this.products.add(product);
        }
      }
    }
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    HttpServletRequest request = httpContext.getRequest();
    return shouldAddLoginScripts(request);
  }

  public boolean shouldDoFederatedSSO(HttpServletRequest request){
    // Short-circuits in order: the query-string checks, the REST path check, then the product and
    // SAML configuration checks. Every one of them must pass.
    return !querystringHasNoSaml(request)
            && !querystringHasNoSso(request)
            && !hostApp.isRestApi(HttpUrlUtils.getInternalPath(request))
            && isProductMatch()
            && idpConfManager.isSamlEnabled()
            && idpConfManager.isLicenseValid()
            && idpConfManager.countActiveProviders() > 0;
  }

  public boolean shouldAddLoginScripts(HttpServletRequest request){
    String requestURI = request.getRequestURI();
    // The path is taken relative to the context, so "/jira/login.jsp" with context "/jira" becomes
    // "/login.jsp".
    boolean isLoginPage = hostApp.isPageWithLoginForm(request, requestURI.substring(request.getContextPath().length()));
    return isLoginPage && shouldDoFederatedSSO(request);
  }

  private boolean querystringHasNoSaml(HttpServletRequest req) {
    // A plain substring test on the raw query string, so "x=nosaml1" also matches; a null query
    // string gives false.
    return StringUtils.contains(req.getQueryString(), "nosaml");
  }

  private boolean querystringHasNoSso(HttpServletRequest req) {
    return StringUtils.contains(req.getQueryString(), "nosso");
  }

  private boolean isProductMatch() {
    // With no products configured, every host matches.
    if (products == null) return true;
    for (String product : products) {
      if (hostApp.isProductMatch(product)) return true;
    }

    return false;
  }
}
