package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.Bucket;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

/**
 * A SAML identity-provider configuration paired with the shared services, so links belonging to
 * the configuration can be built from it.
 */
public class SamlConfigurationWithBucket {

    private final SamlIdpConfiguration samlIdpConfiguration;
    private final Bucket bucket;

    public SamlConfigurationWithBucket(SamlIdpConfiguration samlIdpConfiguration, Bucket bucket) {
        this.samlIdpConfiguration = samlIdpConfiguration;
        // Both references are kept as given. Nothing is computed until a URL is asked for.
        this.bucket = bucket;
    }

    public SamlIdpConfiguration getSamlIdpConfiguration() {
        return samlIdpConfiguration;
    }

    /**
     * Absolute URL of the login test that a non-admin user can be sent to, built from the base URL.
     */
    public String getServiceProviderNonAdminTestURL() {
        // Looked up on every call from the configuration's id, never stored.
        return bucket.getIdpConfManager().getServiceProviderNonAdminTestUrl(samlIdpConfiguration.getId());
    }

    /**
     * Absolute URL of this provider's SP login endpoint (also its assertion consumer service).
     */
    public String getServiceProviderLoginURL() {
        // Also looked up on each call. It differs from the test URL above only in which endpoint
        // it names.
        return bucket.getIdpConfManager().getServiceProviderLoginUrl(samlIdpConfiguration.getId());
    }
}
