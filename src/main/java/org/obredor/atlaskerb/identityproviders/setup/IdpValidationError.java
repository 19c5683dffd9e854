/*
 * Lists the validation failures the IdP setup validators report. Each one pairs a short
 * machine-readable name with a human-readable description, and can be rendered as a JSON object or
 * as a key and description tuple for error responses.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import io.vavr.API;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;

import org.json.JSONObject;

/**
 * All the knowable ways someone could create validation errors in the Identity Provider admin UI.
 */
enum IdpValidationError {
    /**
     * Produced by IdpValidator.validateKind when the string is not an exact Kind constant name.
     */
    KIND(
            "kind",
            "Not a valid kind. Check for typos."
    ),
    DISPLAY_NAME(
            "display_name",
            "The IDP name must exist, and only consist of alphanumeric characters and <space>, -, _, ."
    ),
    MISSING_VALUES(
            "missing_values",
            "No viable strategy for creating an IDP with the provided values."
    ),
    OIDC_CLIENT_ID(
            "client_id",
            "Client id must exist, and can not be a blank String."
    ),
    OIDC_CLIENT_SECRET(
            "client_secret",
            "Client secret can not be more than 6000 characters long."
    ),
    OIDC_DISCOVERY_URL(
            "discovery_url",
            "Discovery URL must exist, and point to a valid discovery document. The resource must be reachable by the server."
    ),
    OIDC_SCOPE(
            "scope",
            "scope must exist, be a JSONArray, and contain 'openid'."
    ),
    SAML_LOCATION(
            "location",
            "saml_location must be a valid URI."
    ),
    SAML_METADATA_URL(
            "metadata_url",
            "SAML metadata URI must be a valid URI."
    ),
    SAML_CERTIFICATES(
            "certificates",
            "SAML certificates must be a JSONArray of Base64-encoded x509-certificates."
    ),
    SAML_TLS_FINGERPRINT(
            "tls_fingerprint",
            ""
    ),
    /**
     * Produced by IdpValidator.validateIdpId for a null id or one that IdpConfManager.isValidIdpId
     * rejects.
     */
    IDP_ID(
            "idp_id",
            "Idp id must be an alphanumeric string between 1 and 20 characters."
    );

    private final String description;
    /**
     * A simple, machine-readable string intended for the frontend to check for in the response from the API
     */
    private final String shortName;

    IdpValidationError(String shortName, String description) {
        this.shortName = shortName;
        this.description = description;
    }

    /**
     * Uses the constant's name as "type", not shortName; for example DISPLAY_NAME gives type
     * "DISPLAY_NAME", not "display_name".
     */
    public JSONObject asJson() {
        return new JSONObject(HashMap.of(
                "type", this.name(),
                "description", description
        ).toJavaMap());
    }

    /**
     * Keys by the constant's name, in the same way as asJson.
     */
    public Tuple2<String, String> asTuple() {
        return API.Tuple(this.name(), description);
    }

    /**
     * Keys by shortName, such as "client_id" for OIDC_CLIENT_ID, so the frontend can match the
     * error to a form field.
     */
    public Tuple2<String, String> asShortNameTuple() {
        return API.Tuple(shortName, description);
    }
}
