package org.obredor.samllib.spi;

/**
 * AuthnState cache mapping seed nonce to in flight authn requests
 */
public interface AuthnStateCache {

    /**
     * Stores state under the nonce so it can be looked up again when the matching response
     * arrives.
     */
    void put(String nonce, AuthnState authnState);

    /**
     * Removes and returns the state for the nonce, so a given nonce can be consumed at most once.
     */
    AuthnState remove(String nonce);

}
