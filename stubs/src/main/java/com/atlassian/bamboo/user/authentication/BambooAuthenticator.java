// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bamboo.user.authentication;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

/** The build server's own login mechanism, seraph's default one. */
public class BambooAuthenticator extends DefaultAuthenticator {
    public BambooAuthenticator(RememberMeService rememberMeService) {
        super(rememberMeService);
    }
}
