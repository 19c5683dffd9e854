package org.obredor.samllib.spi;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.security.credential.Credential;
import org.opensaml.storage.ReplayCache;
import org.opensaml.xmlsec.signature.Signature;

/**
 * Hooks a service provider supplies so the library can build requests, validate responses and
 * handle logout.
 */
public interface ServiceProviderSpi {

    String getIdentityProviderId();

    /**
     * Cache used to detect reuse of message identifiers.
     */
    ReplayCache getReplayCache();

    /**
     * Returns the per-request store for pending authn state, keyed by nonce.
     */
    AuthnStateCache getAuthnStateCache(HttpServletRequest request);

    /**
     * The identity provider's SSO endpoint the AuthnRequest is delivered to.
     */
    String getIdpDestination(HttpServletRequest request);

    /**
     * Assertion consumer service URL, resolved per request.
     */
    String getACSLocation(HttpServletRequest request);

    boolean isEncryptedAssertionsRequired();

    String getLogoutLocation(HttpServletRequest request);

    String getIssuerName(HttpServletRequest request);

    Credential getSigningCredential();

    String nextSamlRequestId();

    AuthnRequest buildAuthnRequest(HttpServletRequest request);

    /**
     * Candidate credentials for this signature; an empty list makes signature validation report an
     * unknown signing certificate.
     */
    List<Credential> getIdentityProviderCredentials(Signature signature);

    List<Credential> getAllIdentityProviderCredentials();

    /**
     * Throw exception or redirect to up login page
     * @param results the validation results
     */
    void responseValidationFailed(SamlResponseValidationResult results) throws IOException;


    /**
     * Handle session creation and redirect
     */
    void responseValidationSucceded(SamlResponseValidationResult results) throws IOException;

    /**
     * Allowed age of an issue instant, in milliseconds.
     */
    int getIssueInstantLifeTimeMs();

    boolean isForceAuthn(HttpServletRequest request);

    String getRelayState(HttpServletRequest request, AuthnRequest authnRequest);

    String getRelayState(HttpServletRequest request, LogoutRequest logoutRequest);

    /**
     * Empty when the current request has no known SAML session.
     */
    Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequest request);

    /**
     * Chooses how strictly a logout is matched against the stored session.
     */
    SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy();

    /**
     * Indicate if IdP has a Single logout service. If IdP does not offer this service it should still consider
     * itself logged out after LogoutResponse is received.
     */
    boolean isSingleLogoutEnabled();

    String getIdpSingleLogoutServiceURL();

    /**
     * SP should invalidate own session first before returning redirect to successful or failed. Eg. Either => invalidateSession Or invalidateSession --> logoutFailed.
     */
    void logoutSuccess(SamlLogoutValidationResult result) throws IOException, ServletException;

    /**
     * Should show error page with "logout from IdP failed" message.
     */
    void logoutFailed(SamlLogoutValidationResult result) throws IOException;

    void invalidateSession(HttpServletRequest request, HttpServletResponse response);
}
