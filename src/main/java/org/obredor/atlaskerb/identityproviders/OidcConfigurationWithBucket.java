package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;

/**
 * An OIDC identity-provider configuration paired with the shared services, so links belonging to
 * the configuration can be built from it.
 */
public class OidcConfigurationWithBucket {

    private final OidcIdpConfiguration oidcIdpConfiguration;
    private final Bucket bucket;

    public OidcConfigurationWithBucket(OidcIdpConfiguration oidcIdpConfiguration, Bucket bucket) {
        // Both references are kept as given. Nothing is computed until a URL is asked for.
        this.oidcIdpConfiguration = oidcIdpConfiguration;
        this.bucket = bucket;
    }

    public OidcIdpConfiguration getOidcIdpConfiguration() {
        return oidcIdpConfiguration;
    }

    /**
     * Absolute URL of the login test that a non-admin user can be sent to, built from the base URL.
     */
    public String getServiceProviderNonAdminTestURL() {
        // Looked up on every call from the configuration's id, never stored.
        return bucket.getIdpConfManager().getServiceProviderNonAdminTestUrl(oidcIdpConfiguration.getId());
    }
}
