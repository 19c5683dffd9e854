/*
 * Spring component that collects every service the admin servlets need, so each servlet's
 * constructor takes this single object and hands it to RequireAdminServlet. Services marked
 * @ComponentImport are imported from the host application through Atlassian Spring Scanner. The
 * remaining parameters are the plugin's own components. The constructor only stores each argument,
 * and the getters return them unchanged.
 */
package org.obredor.atlaskerb;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.inject.Inject;

import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.springframework.stereotype.Component;

@Component
public class RequireAdminServletDependencyBucket {

    /**
     * One field per injected service; each is set once in the constructor and never reassigned.
     */
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final WebSudoManager webSudoManager;
    private final UserLookupService userLookupService;
    private final PluginLicenseManager pluginLicenseManager;
    private final ApplicationProperties applicationProperties;
    private final HostAppFactory hostAppFactory;
    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ScimConfManager scimConfManager;
    private final ActiveObjects activeObjects;
    private final OidcLibWrapper oidcLibWrapper;
    private final PluginAccessor pluginAccessor;
    private final KssoUpgradeManager kssoUpgradeManager;

    /**
     * Called by Spring with all dependencies resolved; the parameter order has no effect beyond
     * matching this signature.
     */
    @Inject
    public RequireAdminServletDependencyBucket(@ComponentImport UserManager userManager,
                                               @ComponentImport LoginUriProvider loginUriProvider,
                                               @ComponentImport TemplateRenderer templateRenderer,
                                               @ComponentImport WebSudoManager webSudoManager,
                                               @ComponentImport PluginLicenseManager pluginLicenseManager,
                                               @ComponentImport ApplicationProperties applicationProperties,
                                               @ComponentImport ActiveObjects activeObjects,
                                               @ComponentImport PluginAccessor pluginAccessor,
                                               HostAppFactory hostAppFactory,
                                               UserLookupService userLookupService,
                                               KerbConfManager kerbConfManager,
                                               IdpConfManager idpConfManager,
                                               ConnectorConfManager connectorConfManager,
                                               ScimConfManager scimConfManager,
                                               OidcLibWrapper oidcLibWrapper,
                                               KssoUpgradeManager kssoUpgradeManager) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.webSudoManager = webSudoManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
        this.hostAppFactory = hostAppFactory;
        this.kerbConfManager = kerbConfManager;
        this.userLookupService = userLookupService;
        this.idpConfManager = idpConfManager;
        this.connectorConfManager = connectorConfManager;
        this.scimConfManager = scimConfManager;
        this.activeObjects = activeObjects;
        this.oidcLibWrapper = oidcLibWrapper;
        this.pluginAccessor = pluginAccessor;
        this.kssoUpgradeManager = kssoUpgradeManager;
    }


    public ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    /**
     * RequireAdminServlet reads this twice: once for its parent's logged-in check and once for its
     * own admin check.
     */
    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Used only by the parent servlet to build the login redirect.
     */
    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    public WebSudoManager getWebSudoManager() {
        return webSudoManager;
    }

    public UserLookupService getUserLookupService() {
        return userLookupService;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    /**
     * Returns the factory, not a host app; RequireAdminServlet calls getInstance on it once at
     * construction.
     */
    public HostAppFactory getHostAppFactory() {
        return hostAppFactory;
    }

    /**
     * Source of Kerberos settings, upgrade failure records and the CSRF origin-check switch read
     * by the admin servlet.
     */
    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    public ConnectorConfManager getConnectorConfManager() {
        return connectorConfManager;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public ScimConfManager getScimConfManager() {
        return scimConfManager;
    }

    public OidcLibWrapper getOidcLibWrapper() {
        return oidcLibWrapper;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    /**
     * Decides whether a configuration migration is pending and performs it when the admin
     * servlet's doPost runs.
     */
    public KssoUpgradeManager getKssoUpgradeManager() {
        return kssoUpgradeManager;
    }
}
