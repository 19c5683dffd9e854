/*
 * An immutable value naming a SAML session by identity provider, NameID, NameID format and session
 * index, with a nested ValidationPolicy enum whose default is EXACT.
 */
package org.obredor.samllib.validation;

import java.util.Objects;

/**
 * Identify SAML session.
 */
public class SAMLSessionIdentification {

    private final String idpId;
    private final String nameId;
    private final String nameIdFormat;
    private final String sessionIndex;

    /**
     * The IdP ID and NameID are required; a null for either throws NullPointerException with the
     * given message. Format and session index may be null.
     */
    public SAMLSessionIdentification(String idpId, String nameId, String nameIdFormat, String sessionIndex) {
        this.idpId = Objects.requireNonNull(idpId, "Identity provider ID is required");
        this.nameId = Objects.requireNonNull(nameId, "NameID is required");
        this.nameIdFormat = nameIdFormat;
        this.sessionIndex = sessionIndex;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    /**
     * Leaves out nameIdFormat, so two identifications that differ only in format print the same.
     */
    @Override
    public String toString() {
        return "{" +
                "idpId='" + idpId + '\'' +
                ", nameId='" + nameId + '\'' +
                ", sessionIndex='" + sessionIndex + '\'' +
                '}';
    }

    public enum ValidationPolicy {
        NAME_ID_ONLY,
        RELAXED,
        EXACT;

        public static ValidationPolicy getDefault() {
            return EXACT;
        }
    }
}
