/*
 * Pairs a host directory with the tenant config that has the same tenant id, as built in
 * ScimConfManager's snapshot. Its id and tenant getters just delegate to the two wrapped objects.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.crowd.embedded.api.Directory;

/**
 * Relation between a SCIM tenant config and its Directory.
 */
public class ScimDirectory {

    private final Directory directory;
    private final ScimTenantConfig config;

    public ScimDirectory(Directory directory, ScimTenantConfig config) {
        this.directory = directory;
        this.config = config;
    }

    public Directory getDirectory() {
        return directory;
    }

    public ScimTenantConfig getConfig() {
        return config;
    }

    public long getDirectoryId() {
        return directory.getId();
    }

    public String getTenantId() {
        return config.getTenantId();
    }

    public String getTenantName() {
        return config.getTenantName();
    }
}
