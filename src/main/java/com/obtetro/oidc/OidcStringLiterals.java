/*
 * Central key names for the flow's map and for protocol messages. Most values are standard OIDC
 * parameter or discovery-document field names, such as "token_endpoint". A few, such as discovery,
 * userinfo, claims and token_response, name the nested objects stored in OidcData. Others, such as
 * configuration and callback_data, name sections of the sanitized output. The last three are taken
 * from the Workaround enum, whose toString lowercases the name.
 */
package com.obtetro.oidc;

@SuppressWarnings("PMD.FieldNamingConventions")
public class OidcStringLiterals {
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String DISCOVERY = "discovery";
    public static final String DISCOVERY_URL = "discovery_url";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String REDIRECT_URIS = "redirect_uris";
    public static final String LOGIN_HINT = "login_hint";
    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String CLAIMS = "claims";
    public static final String PROFILE = "profile";
    public static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";
    /**
     * Used by Workaround as the domain hint parameter for GOOGLE.
     */
    public static final String HOSTED_DOMAIN = "hd";
    /**
     * Used by Workaround as the domain hint parameter for ADFS and AZURE_AD.
     */
    public static final String DOMAIN_HINT = "domain_hint";
    public static final String AUTHORIZATION_URL = "authorization_url";
    public static final String TOKEN_RESPONSE = "token_response";
    public static final String TOKEN_TYPE = "token_type";
    public static final String ID_TOKEN = "id_token";
    public static final String ISSUER = "issuer";
    public static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String JWKS_URI = "jwks_uri";
    public static final String RESPONSE_TYPES_SUPPORTED = "response_types_supported";
    public static final String SUBJECT_TYPES_SUPPORTED = "subject_types_supported";
    public static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED = "token_endpoint_auth_methods_supported";
    /**
     * These four token endpoint authentication method names are package-private, unlike most
     * constants here.
     */
    static final String CLIENT_SECRET_BASIC = "client_secret_basic";
    static final String CLIENT_SECRET_POST = "client_secret_post";
    static final String NONE = "none";
    static final String PRIVATE_KEY_JWT = "private_key_jwt";
    public static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED = "id_token_signing_alg_values_supported";
    public static final String END_SESSION_ENDPOINT = "end_session_endpoint";
    public static final String REGISTRATION_ENDPOINT = "registration_endpoint";
    public static final String SCOPES_SUPPORTED = "scopes_supported";
    public static final String USERINFO_ENDPOINT = "userinfo_endpoint";
    public static final String GRANT_TYPE = "grant_type";
    /**
     * Also listed in the callback_data section and redacted there by isSensitive.
     */
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CODE = "code";
    public static final String BEARER = "Bearer";
    public static final String USERINFO = "userinfo";
    public static final String PREFERRED_USERNAME = "preferred_username";
    /**
     * Read through OidcData.get, so it is trimmed and must not be blank before Workaround.option
     * parses it.
     */
    public static final String WORKAROUND = "workaround";
    public static final String EMAIL = "email";
    public static final String LOGOUT_URI = "logout_uri";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String SCOPE = "scope";
    public static final String ISSUER_ALLOWLIST = "issuer_allowlist";
    public static final String TENANT_ID = "tid";
    public static final String CONFIG = "configuration";
    public static final String CALLBACK_DATA = "callback_data";
    public static final String AUTH_METHOD_USED = "auth_method_used";
    public static final String REQUIRE_AMR = "require_amr";
    /**
     * These resolve to "azure_ad", "github" and "google". OidcData.getScopesSupported compares
     * against GITHUB case-sensitively, while Workaround.option ignores case.
     */
    public static final String AZURE_AD = Workaround.AZURE_AD.toString();
    public static final String GITHUB = Workaround.GITHUB.toString();
    public static final String GOOGLE = Workaround.GOOGLE.toString();

}
