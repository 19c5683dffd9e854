/*
 * Accepts every request without checking and is tagged as ScimAuthMethod.NONE. Its config string
 * is empty, and fromConfig ignores its input.
 */
package com.valvotra.scim.atlassian.auth;

import javax.servlet.http.HttpServletRequest;

public class NoCredentials extends Credentials {

    public NoCredentials() {
        super(ScimAuthMethod.NONE);
    }

    @Override
    public boolean isValid(HttpServletRequest request) {
        return true;
    }

    public static NoCredentials fromConfig(@SuppressWarnings("unused") String valueFromConfig) {
        return new NoCredentials();
    }

    @Override
    public String toConfig() {
        return "";
    }
}
