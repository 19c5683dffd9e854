package org.obredor.atlaskerb.saml.logout;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper classes to deal with the particularities of each Atlassian product. Some
 * products, e.g. JIRA, requires an XSRF token, others do not.
 * Some performs some extra work when initializing our logout flow 
 */
public interface SingleLogoutAppHelper {
    /**
     * Returns true when the request may proceed, including when the product needs no XSRF check at
     * all.
     */
    boolean optionallyValidateXsrfToken(HttpServletRequest req, HttpServletResponse res);

    Optional<Pair<String, String>> getStoredXsrfToken(HttpServletRequest req, HttpServletResponse res, boolean create);

    void initiateLogout(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException;

    void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException;

    /**
     * Returns the IdP id from the logout cookie, or null, and may store the session identification
     * as a side effect.
     */
    String getIdFromCookieAndSetSessionId(HttpServletRequest req, HttpServletResponse res);
    
}
