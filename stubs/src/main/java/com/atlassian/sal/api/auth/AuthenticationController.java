// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationController {
    boolean canLogin(Principal principal, HttpServletRequest request);
}
