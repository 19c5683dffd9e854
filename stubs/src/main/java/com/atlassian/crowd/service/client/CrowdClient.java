// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;

/** Client of a remote Crowd server, as a remote Crowd directory holds it. */
public interface CrowdClient {
    /** Opens a single sign-on session for the user without checking a password; returns its token. */
    String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
            throws ApplicationPermissionException, InactiveAccountException, ApplicationAccessDeniedException,
            InvalidAuthenticationException, OperationFailedException;

    void invalidateSSOToken(String token)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;
}
