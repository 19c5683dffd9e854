package com.valvotra.scim;

import io.vavr.control.Option;

/**
 * The SCIM endpoints, each with its path segment and the resource type name written in
 * meta.resourceType and member "type" attributes. Paths naming no known endpoint give UNKNOWN,
 * which no route matches.
 */
public enum ScimResource {
    USERS("Users", "User"),
    GROUPS("Groups", "Group"),
    ME("Me", "User"),
    SCHEMAS("Schemas", "Schema"),
    RESOURCE_TYPES("ResourceTypes", "ResourceType"),
    BULK("Bulk", "Bulk"),
    SERVICE_PROVIDER_CONFIG("ServiceProviderConfig", "ServiceProviderConfig"),
    /**
     * fromEndpointValue skips UNKNOWN, so no path segment resolves to it by matching; it is only
     * the fallback.
     */
    UNKNOWN("", "Unknown");

    private final String endpoint;
    private final String type;

    ScimResource(String endpoint, String type) {
        this.endpoint = endpoint;
        this.type = type;
    }

    public String typeString() {
        return type;
    }

    /**
     * The path segment of the endpoint. SCIM 1.1 names the configuration endpoint
     * "ServiceProviderConfigs"; the other endpoints are the same in both versions.
     */
    public String endpointValue(ScimVersion version) {
        if (this == SERVICE_PROVIDER_CONFIG) {
            // v1 gives "ServiceProviderConfigs", and v2 gives "ServiceProviderConfig".
            return version.fold(() -> "ServiceProviderConfigs", () -> endpoint);
        }
        return endpoint;
    }

    public static ScimResource fromEndpointValue(String value) {
        // The plural name is accepted under either version. The matching below is case-sensitive,
        // so "users" gives UNKNOWN.
        if ("ServiceProviderConfigs".equals(value)) {
            return SERVICE_PROVIDER_CONFIG;
        }
        for (ScimResource resource : values()) {
            if (resource != UNKNOWN && resource.endpoint.equals(value)) {
                return resource;
            }
        }
        return UNKNOWN;
    }

    /**
     * Reads a member type ("User" or "Group", case-insensitive); other values give none.
     */
    public static Option<ScimResource> fromTypeString(String type) {
        // ME also has type "User", but reading "User" always gives USERS. A null type gives none.
        if (USERS.type.equalsIgnoreCase(type)) {
            return Option.of(USERS);
        }
        if (GROUPS.type.equalsIgnoreCase(type)) {
            return Option.of(GROUPS);
        }
        return Option.none();
    }
}
