// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.seraph.service.rememberme;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RememberMeService {
    /** Gives the browser a cookie that logs the user in on later visits. */
    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);
}
