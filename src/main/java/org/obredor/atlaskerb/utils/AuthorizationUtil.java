/*
 * Detects HTTP Basic authentication by a case-insensitive "basic" prefix on the Authorization
 * header; a missing header gives false.
 */
package org.obredor.atlaskerb.utils;

import javax.servlet.http.HttpServletRequest;

public class AuthorizationUtil {

    public static boolean isBasicAuth(HttpServletRequest req) {
        String authorization = req.getHeader("Authorization");
        return authorization != null && authorization.toLowerCase().startsWith("basic");
    }
}
