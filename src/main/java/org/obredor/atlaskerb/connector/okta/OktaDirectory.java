/*
 * Stores an Okta connector's domain and API token in the shared properties table and shows the
 * domain as the connector's name.
 */
package org.obredor.atlaskerb.connector.okta;

import org.obredor.atlaskerb.connector.model.Directory;

/**
 * Directory read from an Okta organisation: its domain and an API token.
 */
public class OktaDirectory extends Directory {

    private static final String DOMAIN = "domain";
    private static final String TOKEN = "token";

    /**
     * Both values go into a Properties table, so a null domain or token throws
     * NullPointerException.
     */
    public OktaDirectory(Common common, String domain, String token) {
        super(common);
        this.properties.put(DOMAIN, domain);
        this.properties.put(TOKEN, token);
    }

    public String getDomain() {
        return properties.getProperty(DOMAIN);
    }

    public String getToken() {
        return properties.getProperty(TOKEN);
    }

    @Override
    public String getDisplayName() {
        // Connectors of this kind are therefore listed in order of their domain.
        return getDomain();
    }
}
