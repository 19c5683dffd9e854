package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;

import java.io.Serializable;

/**
 * What a started OIDC login must remember until the identity provider calls back: the procedure
 * data (which holds the state it is cached under), the identity provider, where to send the user
 * afterwards, and whether this is an admin's login test. Serializable so a replicated cache can
 * copy it between nodes.
 */
public class OidcDataWrapper implements Serializable {

    /**
     * Kept at 1 so nodes can read each other's copies. Change it when a field change makes old
     * copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Serializing this wrapper also writes oidcData, so OidcData must be serializable itself.
     */
    private final OidcData oidcData;
    private final String idpId;
    private final String targetUrl;
    private final boolean test;

    public OidcDataWrapper(OidcData oidcData, String idpId, String targetUrl, boolean test) {
        this.oidcData = oidcData;
        this.idpId = idpId;
        this.targetUrl = targetUrl;
        this.test = test;
    }

    public OidcData getOidcData() {
        return oidcData;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isTest() {
        return test;
    }
}
