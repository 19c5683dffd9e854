package com.valvotra.scim;

/**
 * The identity provider that provisions a SCIM tenant. Okta's SCIM 1.1 connector is served on the
 * v1 endpoints; every other kind uses SCIM 2.0.
 */
public enum ScimProviderKind {
    OKTA_V1("Okta (SCIM 1.1)"),
    OKTA_V2("Okta (SCIM 2.0)"),
    AZURE("Microsoft Entra ID"),
    ONELOGIN("OneLogin"),
    GENERIC("Other SCIM 2.0 client");

    /**
     * getName returns this display text, while name() still returns the constant name, for example
     * "OKTA_V1".
     */
    private final String name;

    ScimProviderKind(String name) {
        this.name = name;
    }

    /**
     * Display name of the kind.
     */
    public String getName() {
        return name;
    }
}
