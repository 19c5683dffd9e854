package org.obredor.samllib.spi;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.security.credential.Credential;

/**
 * This interface is the main entry point
 * for identity provider implementations.
 */
public interface IdentityProviderSpi {

    /**
     * Identify if the supplied service provider id
     * belongs to a managed SP
     */
    boolean isServiceProvider(String spEntityId);

    /**
     * Get a credential that can be used to validate SP requests
     */
    Credential getServiceProviderCredential(String spEntityId);

    /**
     * Get the credential to use for signing responses.
     */
    Credential getSigningCredential();

    /**
     * Get a new identifier for a ResponseID.
     */
    String nextResponseID();

    /**
     * Get a new identifier for an assertion.
     */
    String nextAssertionID();

    /**
     * Get the configured IDP base URL
     */
    String getLocation();

    /**
     * Get the identity associated with the current http session.
     * Should return empty optional if the user is not logged in.
     */
    Optional<Identity> getLoggedInIdentity(HttpServletRequest request);

    /**
     * Starts the login flow by writing to the response, for example a redirect to a login page.
     */
    void initiateLogin(HttpServletRequest request, HttpServletResponse response) throws IOException;

    /**
     * Tells whether the current request carries a completed authentication.
     */
    boolean hasAuthenticated(HttpServletRequest request);

    /**
     * Looks up the identity tied to the given nonce; empty when none is known.
     */
    Optional<Identity> getIdentity(String nonce);
}
