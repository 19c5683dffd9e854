/*
 * Holds the attribute key strings under which SCIM metadata such as id, external id, timestamps,
 * tenant, generation, kind and manager id are stored, all sharing the "ksso.scim." prefix.
 */
package com.valvotra.scim.atlassian;

public class AttributeKeys {
    public static final String KSSO_SCIM_ID = "ksso.scim.id";
    public static final String KSSO_SCIM_EXT_ID = "ksso.scim.extId";
    public static final String KSSO_SCIM_CREATED = "ksso.scim.created";
    public static final String KSSO_SCIM_LAST_MODIFIED = "ksso.scim.lastModified";

    public static final String KSSO_TENANT_ID = "ksso.scim.tenantId";
    public static final String KSSO_SCIM_GENERATION = "ksso.scim.gen";

    public static final String KSSO_SCIM_KIND = "ksso.scim.kind";
    public static final String KSSO_SCIM_MANAGER_ID = "ksso.scim.ue.managerId";
}
