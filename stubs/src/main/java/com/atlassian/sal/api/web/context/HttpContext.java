// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The request and response of the request the current thread serves (null outside one). */
public interface HttpContext {
    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
