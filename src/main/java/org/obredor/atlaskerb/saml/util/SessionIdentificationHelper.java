package org.obredor.atlaskerb.saml.util;

import org.json.JSONObject;
import org.obredor.samllib.validation.SAMLSessionIdentification;

/**
 * Turns a SAML session identification into JSON text and back, so it can be kept as a string in
 * the HTTP session and read again at logout.
 */
public final class SessionIdentificationHelper {

    private static final String IDP_ID = "idpId";
    private static final String NAME_ID = "nameId";
    private static final String NAME_ID_FORMAT = "nameIdFormat";
    private static final String SESSION_INDEX = "sessionIndex";

    private SessionIdentificationHelper() {
    }

    /**
     * Null format or session index are left out of the JSON.
     */
    public static String toJson(SAMLSessionIdentification sessionIdentification) {
        JSONObject json = new JSONObject();
        json.put(IDP_ID, sessionIdentification.getIdpId());
        json.put(NAME_ID, sessionIdentification.getNameId());
        // JSONObject.put with a null value leaves the key out. That is how a null format or
        // session index is omitted, and why optString below gives null rather than text.
        json.put(NAME_ID_FORMAT, sessionIdentification.getNameIdFormat());
        json.put(SESSION_INDEX, sessionIdentification.getSessionIndex());
        return json.toString();
    }

    /**
     * Throws (org.json.JSONException or NullPointerException) when the text is not JSON or lacks
     * the identity provider id or the NameID.
     */
    public static SAMLSessionIdentification fromJson(String json) {
        // optString with a null default returns null for a missing key, so absent fields come back
        // as null. Non-string values come back as their JSON text.
        JSONObject object = new JSONObject(json);
        return new SAMLSessionIdentification(
                object.optString(IDP_ID, null),
                object.optString(NAME_ID, null),
                object.optString(NAME_ID_FORMAT, null),
                object.optString(SESSION_INDEX, null));
    }
}
