// Stand-in for the outside SPNEGO library's result type, written for this project from its callers.
package org.simplericity.serberuhs;

/**
 * Outcome of {@link SpNego#negotiate}.
 */
public enum SpNegoResult {
    /** The Kerberos ticket was accepted; the client principal is known. */
    AUTHORIZED,
    /** The token was a Kerberos/SPNEGO token, but GSS-API refused it; the exception says why. */
    AUTHORIZATION_FAILED,
    /** The Authorization header carried Basic credentials. */
    WRONG_TOKEN_BASIC,
    /** The Authorization header carried an NTLM token (directly or inside Negotiate). */
    WRONG_TOKEN_NTLM,
    /** There was no Authorization header, or it was of another scheme than Negotiate. */
    WRONG_TOKEN_NOT_NEGOTIATE,
    /** The Negotiate token could not be decoded. */
    FAILED_PARSING_TOKEN
}
