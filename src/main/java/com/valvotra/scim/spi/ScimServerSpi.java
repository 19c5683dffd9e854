/*
 * Defines the operations a backing store must provide for SCIM users and groups: search, read,
 * create, delete, replace, membership updates and request authentication. Each data operation
 * returns a vavr Either, with an SpiError on the left or the result on the right, so callers
 * branch on failure without catching exceptions. Only isAuthenticated returns a plain boolean,
 * judged from the raw servlet request.
 */
package com.valvotra.scim.spi;

import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.collection.Seq;
import io.vavr.control.Either;

import javax.servlet.http.HttpServletRequest;

public interface ScimServerSpi {

    // Search
    Either<SpiError, SearchResult<ScimUser>> searchUsers(SearchRequest request);
    Either<SpiError, SearchResult<ScimGroup>> searchGroups(SearchRequest request);

    // Read
    Either<SpiError, ScimUser> getUserById(String userId);
    Either<SpiError, ScimGroup> getGroupById(String groupId);

    // Create
    Either<SpiError, ScimUser> createUser(CreateUserRequest request);
    Either<SpiError, ScimGroup> createGroup(CreateGroupRequest request);
    
    // Delete
    Either<SpiError, Boolean> deleteUserById(String userId);
    /**
     * Deletes report a Boolean on the right side rather than returning the removed resource.
     */
    Either<SpiError, Boolean> deleteGroupById(String groupId);
    
    // Replace
    Either<SpiError, ScimUser> replaceUser(ReplaceUserRequest request);
    Either<SpiError, ScimGroup> replaceGroup(ReplaceGroupRequest request);
    
    // Patch
    Either<SpiError, Seq<MembershipRequest>> updateMemberships(Seq<MembershipRequest> memberships);
    
    // Authn
    boolean isAuthenticated(HttpServletRequest request);
}
