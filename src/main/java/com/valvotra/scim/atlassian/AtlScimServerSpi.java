/*
 * Adapts a user repository and a credentials check to the SCIM server interface, returning each
 * outcome as an Either whose left side is an SpiError. Requests are authenticated through
 * isAuthenticated, which defers wholly to the injected Credentials. Searches pass straight through
 * as successes, lookups turn an empty Option into a not-found error, and deletes turn a false
 * result into not-found. Create, replace and membership calls catch the repository's checked
 * exception, log it at debug level and return the error it carries. No state is kept beyond the
 * two injected collaborators.
 */
package com.valvotra.scim.atlassian;

import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepositoryException;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.spi.ScimServerSpi;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.Seq;
import io.vavr.control.Either;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlScimServerSpi implements ScimServerSpi {
    public static final int MAX_RESULTS = -1;

    private static final Logger log = LoggerFactory.getLogger(AtlScimServerSpi.class);

    private final AtlassianUserRepository storage;
    private final Credentials credentials;

    public AtlScimServerSpi(AtlassianUserRepository storage, Credentials credentials) {
        this.storage = storage;
        this.credentials = credentials;
    }

    @Override
    public boolean isAuthenticated(HttpServletRequest request) {
        return credentials.isValid(request);
    }

    @Override
    public Either<SpiError, SearchResult<ScimUser>> searchUsers(SearchRequest params) {
        // There is no try block here, so any exception from the repository search reaches the
        // caller instead of becoming a Left.
        return Either.right( this.storage.searchUsers(params) );
    }

    @Override
    public Either<SpiError, SearchResult<ScimGroup>> searchGroups(SearchRequest params) {
        return Either.right( this.storage.searchGroups(params) );
    }

    @Override
    public Either<SpiError, ScimUser> getUserById(String uid) {
        // An empty Option from the repository becomes Left(USER_NOT_FOUND), and a present user
        // becomes Right.
        return this.storage.getUserById(uid).toEither(SpiError.USER_NOT_FOUND);
    }

    @Override
    public Either<SpiError, ScimUser> createUser(CreateUserRequest req) {
        try {
            return Either.right( this.storage.createUser(req) );
        } catch (AtlassianUserRepositoryException e) {
            logException(e);
            // The repository decides which SpiError is reported, and this method only forwards it.
            return Either.left( e.getSpiError() );
        }
    }

    @Override
    public Either<SpiError, ScimGroup> createGroup(CreateGroupRequest req) {
        try {
            return Either.right( this.storage.createGroup(req) );
        } catch (AtlassianUserRepositoryException e) {
            logException(e);
            return Either.left( e.getSpiError() );
        }
    }

    @Override
    public Either<SpiError, ScimGroup> getGroupById(String gid) {
        return this.storage.getGroupById(gid).toEither(SpiError.GROUP_NOT_FOUND);
    }

    @Override
    public Either<SpiError, Boolean> deleteUserById(String uid) {
        final Boolean deleted = this.storage.deleteUserById(uid);
        // A false result is read as the user not existing, so deleting an unknown id yields
        // USER_NOT_FOUND rather than a success.
        return deleted ? Either.right(Boolean.TRUE) : Either.left(SpiError.USER_NOT_FOUND);
    }

    @Override
    public Either<SpiError, Boolean> deleteGroupById(String gid) {
        final Boolean deleted = this.storage.deleteGroupById(gid);
        return deleted ? Either.right(Boolean.TRUE) : Either.left(SpiError.GROUP_NOT_FOUND);
    }

    @Override
    public Either<SpiError, ScimUser> replaceUser(ReplaceUserRequest req) {
        try {
            return Either.right(this.storage.replaceUser(req));
        } catch (AtlassianUserRepositoryException e) {
            logException(e);
            return Either.left( e.getSpiError() );
        }
    }

    @Override
    public Either<SpiError, ScimGroup> replaceGroup(ReplaceGroupRequest req) {
        try {
            return Either.right(this.storage.replaceGroup(req));
        } catch (AtlassianUserRepositoryException e) {
            logException(e);
            return Either.left( e.getSpiError() );
        }
    }

    @Override
    public Either<SpiError, Seq<MembershipRequest>> updateMemberships(Seq<MembershipRequest> req) {
        try {
            this.storage.updateMemberships(req);
            // The repository call returns nothing, so on success the input memberships are echoed
            // back unchanged.
            return Either.right(req);
        } catch (AtlassianUserRepositoryException e) {
            logException(e);
            return Either.left( e.getSpiError() );
        }
    }

    private void logException(AtlassianUserRepositoryException e) {
        // The error is returned to the caller, so it is only logged at debug level, showing the
        // SpiError, the exception's simple class name and its message.
        log.debug("{}: {}/{}", e.getSpiError(), e.getClass().getSimpleName(), e.getMessage());
    }
}
