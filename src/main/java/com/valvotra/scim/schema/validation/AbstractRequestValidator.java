/*
 * Base validator that turns raw SCIM requests into typed search, create and replace requests for
 * users and groups. Per-attribute checks go to the FragmentValidator held in fv, which is built
 * from the same SCIM version as this class. Each create validation first checks the body and stops
 * at the first body error. It then runs its field validations independently and combines them, so
 * all field errors are reported together. Each replace validation reruns the matching create
 * validation, adds a check that the resource id agrees with the body, and flattens the nested
 * error lists into one.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimQueryParams;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.filter.ScimFilter;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRequestValidator implements ScimRequestValidator {
    private static final Logger log = LoggerFactory.getLogger(AbstractRequestValidator.class);

    /* Max page size to be used in pagination */
    static final int DEFAULT_MAX_PAGE_SIZE = 50;

    /**
     * Package-visible so subclasses reuse the same fragment checks configured for this version.
     */
    final FragmentValidator fv;
    private final ScimVersion version;

    public AbstractRequestValidator(ScimVersion version) {
        this.version = version;
        this.fv = new FragmentValidator(version);
    }

    ScimVersion scimVersion() {
        return this.version;
    }

    @Override
    public Validation<ValidationError, SearchRequest> validateSearchRequest(ScimRequestContext ctx) {
        ScimQueryParams qry = ctx.getScimRequest().getQueryParams();

        // The requested page size is capped at DEFAULT_MAX_PAGE_SIZE. For example, count=200 gives
        // 50, count=10 gives 10, and a missing count gives 50.
        int count = Math.min(DEFAULT_MAX_PAGE_SIZE, qry.count().getOrElse(DEFAULT_MAX_PAGE_SIZE));
        // SCIM indexes are 1-based, so a missing startIndex starts at the first result.
        int startIndex = qry.startIndex().getOrElse(1);

        // A filter error leaves the request invalid. Otherwise the optional parsed filter goes
        // into the SearchRequest.
        return validateScimFilter(qry).map(maybeEvaluator -> new SearchRequest(startIndex, count, maybeEvaluator));
    }

    Validation<ValidationError, Option<ScimFilter>> validateScimFilter(ScimQueryParams qry) {
        // No filter parameter is valid and yields none. A filter that the ScimFilter constructor
        // cannot parse is logged at debug and reported as INVALID_FILTER with the parser's
        // message.
        return qry.filter().fold(
                () -> Validation.valid(Option.none()),
                filterString -> Try.of(() -> new ScimFilter(filterString))
                        .onFailure(throwable -> log.debug("Invalid SCIM filter '{}': {}", filterString, throwable.getMessage()))
                        .toValidation()
                        .map(Option::of)
                        .mapError(throwable ->
                                new ValidationError(ScimErrorType.INVALID_FILTER, throwable.getMessage())));

    }

    @Override
    public Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(ScimRequest request) {
        return validateCreateUserRequest(request.getJsonBody());
    }

    @Override
    public Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(Option<JSONObject> maybeBody) {
        // The required schema URN depends on the version: the core 1.0 schema, or the 2.0 User
        // schema.
        final List<String> requiredSchema = scimVersion().fold(
                () -> List.of("urn:scim:schemas:core:1.0"),
                () -> List.of("urn:ietf:params:scim:schemas:core:2.0:User"));

        Validation<ValidationError, JSONObject> bodyValidation = fv.validateBody(maybeBody, requiredSchema);

        // A missing or invalid body stops validation here with one error, so no field checks run
        // on it.
        if (bodyValidation.isInvalid()) {
            return Validation.invalid(List.of(bodyValidation.getError()));
        }

        JSONObject json = bodyValidation.get();

        // Any id in the creation body is only logged; it never reaches the request.
        Option.of(json.optString("id", null)).peek(id -> log.debug("Ignoring id '{}' in user creation request", id));

        Validation<ValidationError, ScimName> nameValidation = fv.validateScimName(json);
        Validation<ValidationError, String> userNameValidation = fv.validateName("userName", json);

        // The first email marked primary is used, or else the first email. Only a missing or empty
        // emails array fails here.
        Validation<ValidationError, String> emailValidation =
                fv.findMultiValuePrimaryWithFallback(json.optJSONArray("emails"))
                        .toValidation(new ValidationError(ScimErrorType.INVALID_SYNTAX, "emails",
                                "Found no email address designated as primary"));

        Validation<ValidationError, ScimUserEnterpriseAttrs> enterpriseAttrsValidation = fv.validateUserEnterpriseAttrs(json);

        // A user is active unless the body sets active to false.
        boolean active = json.optBoolean("active", true);

        // A missing externalId becomes null, which CreateUserRequest exposes as an empty Option.
        String externalId = json.optString("externalId", null);

        Validation<ValidationError, List<ScimUserGroup>> membershipsValidation =
                fv.validateMemberships(json.optJSONArray("groups"), fv::validateUserGroup);

        // Validation.combine collects the errors of all five validations rather than stopping at
        // the first, so one response can list, say, a bad userName and a missing name together.
        return Validation.combine(userNameValidation, emailValidation, nameValidation, membershipsValidation, enterpriseAttrsValidation).ap(
                (userName, email, name, memberships, enterpriseAttrs) -> new CreateUserRequest(userName, email, externalId, name, memberships, active, enterpriseAttrs));
    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(ScimRequest request) {
        // Without a resource id in the request the body is not examined; only one INVALID_SYNTAX
        // error is returned.
        return request.getResourceId()
                .map(rid -> validateReplaceUserRequest(request.getJsonBody(), rid, request.getScimHeaders().getIfMatch()))
                .getOrElse(Validation.invalid(List.of(new ValidationError(ScimErrorType.INVALID_SYNTAX, "ResourceID is required"))));
    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(Option<JSONObject> maybeBody, String uid, Option<String> maybeIfMatch) {
        // The create validation runs first, so a replace body must meet every create rule too.
        Validation<Seq<ValidationError>, CreateUserRequest> createUserRequest =
                validateCreateUserRequest(maybeBody);
        // a missing body has already been reported as invalid by the create validation
        if (maybeBody.isEmpty()) {
            return Validation.invalid(createUserRequest.getError());
        }
        JSONObject json = maybeBody.get();
        // The path id is checked for format and against any non-blank id in the body. Its single
        // error is wrapped in a list to match the create result's error type.
        Validation<Seq<ValidationError>, String> idValidation =
                fv.validateResourceId(uid, json).mapError(List::of);

        // Combining two Seq-typed validations yields a sequence of sequences; the foldLeft appends
        // them into one list. For example, [[e1, e2], [e3]] becomes [e1, e2, e3].
        return Validation.combine(createUserRequest, idValidation).ap(
                (create, id) -> new ReplaceUserRequest(create, id, maybeIfMatch))
                .mapError(seq -> seq.foldLeft(List.empty(), List::appendAll));
    }

    @Override
    public Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(ScimRequest request) {
        return validateCreateGroupRequest(request.getJsonBody());
    }

    @Override
    public Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(Option<JSONObject> maybeBody) {
        // Same choice of schema by version as for users, but using the 2.0 Group schema.
        final List<String> requiredSchema = scimVersion().fold(
                () -> List.of("urn:scim:schemas:core:1.0"),
                () -> List.of("urn:ietf:params:scim:schemas:core:2.0:Group"));

        Validation<ValidationError, JSONObject> bodyValidation = fv.validateBody(maybeBody, requiredSchema);

        // As with users, a body error returns alone without any field checks.
        if (bodyValidation.isInvalid()) {
            return Validation.invalid(List.of(bodyValidation.getError()));
        }

        JSONObject json = bodyValidation.get();

        // A client-supplied id is ignored and only logged.
        Option.of(json.optString("id", null)).peek(id -> log.debug("Ignoring id '{}' in group creation request", id));

        // displayName follows the description rules, so spaces are allowed.
        Validation<ValidationError, String> groupNameValidation = fv.validateGroupName("displayName", json);

        Validation<ValidationError, List<ScimGroupMember>> membersValidation =
                fv.validateMemberships(json.optJSONArray("members"), fv::validateGroupMember);

        // externalId is optional and stays null when absent.
        String externalId = json.optString("externalId", null);

        // Name and member errors are gathered together instead of stopping at the first.
        return Validation.combine(groupNameValidation, membersValidation).ap(
                (groupName, memberships) -> new CreateGroupRequest(externalId, groupName, memberships));
    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(ScimRequest request) {
        // A missing resource id short-circuits with one INVALID_SYNTAX error.
        return request.getResourceId()
                .map(rid -> validateReplaceGroupRequest(request.getJsonBody(), rid, request.getScimHeaders().getIfMatch()))
                .getOrElse(Validation.invalid(List.of(new ValidationError(ScimErrorType.INVALID_SYNTAX, "ResourceID is required"))));
    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(Option<JSONObject> maybeBody, String gid, Option<String> maybeIfMatch) {
        // The full group create validation runs before the id check, so every create rule applies
        // to the replace body.
        Validation<Seq<ValidationError>, CreateGroupRequest> createGroupRequests =
                validateCreateGroupRequest(maybeBody);
        // a missing body has already been reported as invalid by the create validation
        if (maybeBody.isEmpty()) {
            return Validation.invalid(createGroupRequests.getError());
        }
        JSONObject json = maybeBody.get();

        // The group id from the path must be well-formed and match any non-blank id in the body.
        Validation<Seq<ValidationError>, String> idValidation =
                fv.validateResourceId(gid, json).mapError(List::of);

        // The nested error sequences from both validations are flattened into one list, create
        // errors first.
        return Validation.combine(createGroupRequests, idValidation).ap(
                (create, id) -> new ReplaceGroupRequest(create, id, maybeIfMatch))
                .mapError(seq -> seq.foldLeft(List.empty(), List::appendAll));
    }
}
