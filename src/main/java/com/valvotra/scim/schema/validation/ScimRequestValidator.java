/*
 * Declares the checks that turn an incoming request into a typed search, create or replace request
 * for users and groups. Each create and replace check has two forms: one takes the whole
 * ScimRequest, and one takes an already extracted optional JSON body, plus the id and If-Match
 * value for replace. Search fails with at most one error, while the body checks can report a
 * sequence of errors.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;

import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

/**
 * Turns raw SCIM requests into typed requests, or the validation errors that stop them.
 */
public interface ScimRequestValidator {

    /**
     * Fails with a single ValidationError, unlike the body checks below, which may report several
     * at once.
     */
    Validation<ValidationError, SearchRequest> validateSearchRequest(ScimRequestContext ctx);

    Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(ScimRequest request);

    Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(Option<JSONObject> maybeBody);

    Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(ScimRequest request);

    /**
     * uid is the target user's id. maybeIfMatch must be a non-null Option even when empty, because
     * ReplaceUserRequest rejects null.
     */
    Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(Option<JSONObject> maybeBody, String uid, Option<String> maybeIfMatch);

    Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(ScimRequest request);

    Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(Option<JSONObject> maybeBody);

    Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(ScimRequest request);

    /**
     * The same rule holds here: ReplaceGroupRequest rejects a null ifMatch Option, so an absent
     * header must be passed as none.
     */
    Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(Option<JSONObject> maybeBody, String gid, Option<String> maybeIfMatch);
}
