/*
 * Outcome codes of a response evaluation, each with a label for display and a success flag.
 */
package org.obredor.atlaskerb.identityproviders;

public enum ResponseEvaluationCode {
    SUCCESS_USER_EXISTS("User found", true),
    SUCCESS_CAN_CREATE_USER("Can create user", true),

    MISSING_REQUIRED_GROUPS("Missing group permissions"),
    MISSING_USERNAME_ATTRIBUTE("Missing username"),
    USER_NOT_FOUND("User not found"),
    USER_RECIPE_NOT_COMPLETE("Missing user info"),
    FAILED_SAML_VALIDATION("Invalid SAML"),
    WAITING_FOR_RESPONSE("Waiting for response"),
    DOMAIN_NOT_ALLOWED("Domain not registered"),

    UNKNOWN("Unknown"),
    
    FAILED_OIDC_INITIATE_LOGIN("Failed to initiate OIDC login"),
    FAILED_OIDC_RESUME_LOGIN("Failed to resume OIDC login")
    ;

    private final String displayName;
    private final boolean success;

    /**
     * Every code built through this constructor is a failure; only SUCCESS_USER_EXISTS and
     * SUCCESS_CAN_CREATE_USER pass true.
     */
    ResponseEvaluationCode(String displayName) {
        this(displayName, false);
    }

    ResponseEvaluationCode(String displayName, boolean success) {
        this.displayName = displayName;
        this.success = success;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSuccess() {
        return success;
    }
}
