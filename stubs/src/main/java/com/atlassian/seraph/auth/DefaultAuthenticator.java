// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.seraph.auth;

import com.atlassian.seraph.service.rememberme.RememberMeService;

/** Keeps the logged-in user as a Principal in the HTTP session under LOGGED_IN_KEY. */
public class DefaultAuthenticator implements Authenticator {
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    private final RememberMeService rememberMeService;

    public DefaultAuthenticator(RememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }

    protected RememberMeService getRememberMeService() {
        return rememberMeService;
    }
}
