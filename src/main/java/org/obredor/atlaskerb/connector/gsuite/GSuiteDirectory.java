/*
 * Keeps a Google Workspace directory's settings in the properties inherited from Directory and
 * reads them back through typed getters. The domain doubles as the display name.
 */
package org.obredor.atlaskerb.connector.gsuite;

import org.obredor.atlaskerb.connector.model.Directory;

/**
 * Directory read from a Google Workspace domain through a service account that acts for an admin
 * account.
 */
public class GSuiteDirectory extends Directory {

    /**
     * These keys match the XML attribute names GSuiteConnectorType writes and reads, but the two
     * sets of constants are separate, so a mismatch is not caught at compile time.
     */
    private static final String DOMAIN = "domain";
    private static final String CUSTOMER_ID = "customerId";
    private static final String SERVICE_ACCOUNT_ID = "serviceAccountId";
    private static final String ADMIN_ACCOUNT = "adminAccount";
    private static final String PRIVATE_KEY = "privateKey";

    public GSuiteDirectory(Common common, String domain, String customerId, String serviceAccountId,
                           String adminAccount, String privateKey) {
        super(common);
        this.properties.put(DOMAIN, domain);
        this.properties.put(CUSTOMER_ID, customerId);
        this.properties.put(SERVICE_ACCOUNT_ID, serviceAccountId);
        this.properties.put(ADMIN_ACCOUNT, adminAccount);
        this.properties.put(PRIVATE_KEY, privateKey);
    }

    public String getDomain() {
        return properties.getProperty(DOMAIN);
    }

    /**
     * Blank when users are listed by domain rather than by customer.
     */
    public String getCustomerId() {
        return properties.getProperty(CUSTOMER_ID);
    }

    public String getServiceAccountId() {
        return properties.getProperty(SERVICE_ACCOUNT_ID);
    }

    public String getAdminAccount() {
        return properties.getProperty(ADMIN_ACCOUNT);
    }

    public String getPrivateKey() {
        return properties.getProperty(PRIVATE_KEY);
    }

    @Override
    public String getDisplayName() {
        return getDomain();
    }
}
