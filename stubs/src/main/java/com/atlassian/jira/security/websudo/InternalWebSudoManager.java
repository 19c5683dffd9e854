// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.jira.security.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InternalWebSudoManager {
    /** Starts a web-sudo (secure administrator) session for the request's user. */
    void startSession(HttpServletRequest request, HttpServletResponse response);
}
