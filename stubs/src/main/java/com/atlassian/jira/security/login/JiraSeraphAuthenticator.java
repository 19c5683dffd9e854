// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.jira.security.login;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

/** The issue tracker's own login mechanism, seraph's default one. */
public class JiraSeraphAuthenticator extends DefaultAuthenticator {
    public JiraSeraphAuthenticator(RememberMeService rememberMeService) {
        super(rememberMeService);
    }
}
