package com.valvotra.scim;

import java.util.function.Supplier;

/**
 * SCIM protocol version, named in the request path as "v1" (SCIM 1.1) or "v2" (SCIM 2.0).
 */
public enum ScimVersion {
    /**
     * MetaUrlBuilder puts pathValue into every resource URL, so changing it changes all
     * meta.location values.
     */
    V1_1("v1") {
        @Override
        public <T> T fold(Supplier<T> onV1, Supplier<T> onV2) {
            return onV1.get();
        }
    },
    V2_0("v2") {
        @Override
        public <T> T fold(Supplier<T> onV1, Supplier<T> onV2) {
            return onV2.get();
        }
    };

    private final String pathValue;

    ScimVersion(String pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * The path segment of this version, for example "v2".
     */
    public String pathValue() {
        return pathValue;
    }

    /**
     * Picks the branch for this version; each constant runs only its own supplier.
     */
    public abstract <T> T fold(Supplier<T> onV1, Supplier<T> onV2);

    /**
     * Reads the version path segment ("v1" or "v2", case-insensitive).
     *
     * @throws IllegalArgumentException for any other value
     */
    public static ScimVersion fromString(String value) {
        for (ScimVersion version : values()) {
            if (version.pathValue.equalsIgnoreCase(value)) {
                return version;
            }
        }
        // A null value also ends here, since equalsIgnoreCase(null) is false.
        throw new IllegalArgumentException("Unknown SCIM version: " + value);
    }
}
