/*
 * Azure AD directory model. It stores the tenant id, application id and application secret in the
 * inherited properties under fixed keys, and returns the tenant id as its display name.
 */
package org.obredor.atlaskerb.connector.azure;

import org.obredor.atlaskerb.connector.model.Directory;

public class AzureDirectory extends Directory {

    private static final String TENANT_ID = "tenantId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String APPLICATION_SECRET = "applicationSecret";

    public AzureDirectory(Common common, String tenantId, String applicationId, String applicationSecret) {
        super(common);
        this.properties.put(TENANT_ID, tenantId);
        this.properties.put(APPLICATION_ID, applicationId);
        this.properties.put(APPLICATION_SECRET, applicationSecret);
    }

    public String getTenantId() {
        return properties.getProperty(TENANT_ID);
    }

    public String getApplicationId() {
        return properties.getProperty(APPLICATION_ID);
    }

    public String getApplicationSecret() {
        return properties.getProperty(APPLICATION_SECRET);
    }


    @Override
    public String getDisplayName() {
        return getTenantId();
    }
}
