// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface XsrfTokenAccessor {
    /** The token of the session; when there is none it is made only if create is true, else null. */
    String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create);
}
