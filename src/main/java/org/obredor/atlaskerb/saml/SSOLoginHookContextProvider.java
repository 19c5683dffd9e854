/*
 * Builds the model for the SSO login hook templates on each render. It combines four text settings
 * from KerbConfManager, the manual-login and disable-redirect flags from HostApp evaluated on the
 * current request taken from HttpContext, and the redirect delay from IdpConfManager. The incoming
 * context map is ignored and a new map is returned each time.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.web.context.HttpContext;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

/**
 * Provides the model for the SSO login hook templates
 */
@Scanned
public class SSOLoginHookContextProvider implements ContextProvider {
  private final HostApp hostApp;
  private final HttpContext httpContext;
  private final IdpConfManager idpConfigManager;
  private final KerbConfManager kerbConfManager;

  @Inject
  public SSOLoginHookContextProvider(@ComponentImport HttpContext httpContext,
                                     HostAppFactory hostApp,
                                     IdpConfManager idpConfigManager,
                                     KerbConfManager kerbConfManager) {
    this.hostApp = hostApp.getInstance();
    this.idpConfigManager = idpConfigManager;
    this.httpContext = httpContext;
    this.kerbConfManager = kerbConfManager;
  }

  @Override
  public void init(Map<String, String> map) throws PluginParseException {
  }

  @Override
  public Map<String, Object> getContextMap(Map<String, Object> map) {
    // A fresh map per call; nothing from the incoming map is copied in.
    Map<String, Object> model = new HashMap<>();

    // The request and response are those HttpContext exposes for the current thread, so the flags
    // reflect the page being rendered.
    boolean manual = hostApp.shouldLoginManually(httpContext.getRequest(), httpContext.getResponse());

    model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
    model.put("nextButtonText", kerbConfManager.getNextButtonText());
    model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
    model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());

    model.put("shouldLoginManually", manual);
    model.put("shouldDisableRedirect", hostApp.shouldDisableRedirect(httpContext.getRequest()));
    // The delay is given in seconds text, so 5 becomes "5s", the same form JiraMobileFilter passes
    // to its template.
    model.put("redirectProgressDelay", idpConfigManager.getRedirectProgressDelay() + "s");

    return model;
  }
}
