/*
 * Runs the same login-page and federated-SSO checks as SSOScriptLoginHookCondition, but as a
 * UrlReadingCondition for web resources. Unlike that class, a "nosso" query string does not block
 * SSO here. addToUrl adds nothing to the resource URL, and shouldDisplay ignores its query params,
 * reading the current request from HttpContext instead.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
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
public class SSOScriptLoginHookUrlReadingCondition implements UrlReadingCondition {
  private final HostApp hostApp;
  private final IdpConfManager idpConfManager;
  private final HttpContext httpContext;
  /**
   * Null means no product restriction; only init sets it.
   */
  private Set<String> products;

  @Inject
  public SSOScriptLoginHookUrlReadingCondition(@ComponentImport HttpContext httpContext,
                                               HostAppFactory hostAppFactory,
                                               IdpConfManager idpConfManager) {
    this.hostApp = hostAppFactory.getInstance();
    this.idpConfManager = idpConfManager;
    this.httpContext = httpContext;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
    // "jira, ,bamboo" yields {"jira", "bamboo"}. An empty string gives an empty set, which no host
    // matches.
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
  public void addToUrl(UrlBuilder urlBuilder) {

  }

   @Override
  public boolean shouldDisplay(QueryParams params) {
    HttpServletRequest request = httpContext.getRequest();
    return shouldAddLoginScripts(request);
  }

  public boolean shouldDoFederatedSSO(HttpServletRequest request){
    // Only "nosaml" is checked here, so a "nosso" query string still allows SSO.
    return !querystringHasNosaml(request)
            && !hostApp.isRestApi(HttpUrlUtils.getInternalPath(request))
            && isProductMatch()
            && idpConfManager.isSamlEnabled()
            && idpConfManager.isLicenseValid()
            && idpConfManager.countActiveProviders() > 0;
  }

  public boolean shouldAddLoginScripts(HttpServletRequest request){
    String requestURI = request.getRequestURI();
    // With context "/wiki", "/wiki/login.action" becomes "/login.action" before it is passed to
    // the login-form check.
    boolean isLoginPage = hostApp.isPageWithLoginForm(request, requestURI.substring(request.getContextPath().length()));
    return isLoginPage && shouldDoFederatedSSO(request);
  }

  private boolean querystringHasNosaml(HttpServletRequest req) {
    // Substring match on the raw query string; a null query string gives false.
    return StringUtils.contains(req.getQueryString(), "nosaml");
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
