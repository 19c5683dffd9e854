// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenValidator {
    String getXsrfParameterName();

    boolean validateFormEncodedToken(HttpServletRequest request);
}
