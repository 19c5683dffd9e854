package org.obredor.atlaskerb.connector.model;

/**
 * How a remote user name becomes the host user name: unchanged, or only the part before "@".
 */
public enum UserLookupTransform {
    NONE,
    /**
     * For example, "user@corp" becomes "user"; NONE keeps "user@corp".
     */
    NAME_PART
}
