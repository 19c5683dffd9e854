// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSudoManager {
    /** Throws when the request needs an elevated (web sudo) session and has none. */
    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** Answers the request by sending the user to confirm the password. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
