/*
 * Spring component that gathers the services the identity-provider code needs into one object, and
 * pairs OIDC or SAML provider configurations with it. The wrap methods hand this same instance to
 * each wrapper, so wrapped configurations reach the application properties, host app, IdP
 * configuration manager and OIDC library through the getters instead of having each one injected.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.OidcConfigurationWithBucket;
import org.obredor.atlaskerb.identityproviders.SamlConfigurationWithBucket;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.springframework.stereotype.Component;

@Component
public class Bucket {

    private final ApplicationProperties applicationProperties;
    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final OidcLibWrapper oidcLibWrapper;

    /**
     * Although private, this constructor is the injection point Spring uses; the host app is
     * resolved from the factory once here, and getHostApp returns that same instance afterwards.
     */
    @Inject
    private Bucket(@ComponentImport ApplicationProperties applicationProperties,
                   HostAppFactory hostAppFactory,
                   IdpConfManager idpConfManager,
                   OidcLibWrapper oidcLibWrapper
    ) {
        this.applicationProperties = applicationProperties;
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.oidcLibWrapper = oidcLibWrapper;
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public HostApp getHostApp() {
        return hostApp;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    public OidcLibWrapper getOidcLibWrapper() {
        return oidcLibWrapper;
    }

    /**
     * Each call creates a new wrapper around the given configuration; nothing is cached.
     */
    public OidcConfigurationWithBucket wrapWithOidcConfig(OidcIdpConfiguration oidcIdpConfiguration) {
        return new OidcConfigurationWithBucket(oidcIdpConfiguration, this);
    }

    public SamlConfigurationWithBucket wrapWithSamlConfig(SamlIdpConfiguration samlIdpConfiguration) {
        return new SamlConfigurationWithBucket(samlIdpConfiguration, this);
    }

}
