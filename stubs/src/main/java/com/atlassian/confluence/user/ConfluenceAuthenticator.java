// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.confluence.user;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

/** The wiki's own login mechanism, seraph's default one. */
public class ConfluenceAuthenticator extends DefaultAuthenticator {
    public ConfluenceAuthenticator(RememberMeService rememberMeService) {
        super(rememberMeService);
    }
}
