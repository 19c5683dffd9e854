/*
 * Serves the SCIM 2.0 endpoints for PATCH on users and groups, plus the discovery documents:
 * service provider config, schemas and resource types. A patch runs in stages. The body is
 * validated into operations, the current resource is fetched through the SPI from the request
 * context, and it is rendered to JSON with a non-filtering fragment marshaller. The operations are
 * applied by ScimPatchHandler, and the patched JSON is validated again as a full replace request
 * before being passed to the SPI's replace call. Group patches first split off membership
 * operations and send them to the SPI on their own. Any failing stage ends in an error response
 * from the inherited error marshaller, and success returns no content.
 */
package com.valvotra.scim.service;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.MetaUrlBuilder;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.patch.PatchOperation;
import com.valvotra.scim.patch.ScimPatchHandler;
import com.valvotra.scim.schema.marshaller.FragmentMarshaller;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV2;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV2;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.spi.ScimServerSpi;
import com.valvotra.scim.spi.SpiError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.Function1;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain CRUD is inherited unchanged; this class adds the patch flows and the static discovery
 * responses.
 */
public class ScimServiceV2 extends AbstractScimService {
    private static final Logger log = LoggerFactory.getLogger(ScimServiceV2.class);

    /**
     * Gives the base class the V2 validator and V2 error marshaller; the patch methods use the
     * inherited requestValidator and errorMarshaller for replace validation and error output.
     */
    public ScimServiceV2() {
        super(new ScimRequestValidatorV2(), new ScimErrorMarshallerV2());
    }

    public ScimResponse patchGroup(ScimRequestContext ctx) {
        // A separate validator instance parses the patch body, while replace validation later goes
        // through the inherited requestValidator.
        ScimRequestValidatorV2 requestValidatorV2 = new ScimRequestValidatorV2();
        ScimRequest req = ctx.getScimRequest();
        // A missing resource id throws instead of producing a SCIM error response, so this method
        // must only be reached with an id present.
        String gid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? patchGroup reached without resourceId"));

        // split into list of group membership patch operations and other patch operations
        Validation<Seq<ValidationError>, Seq<Either<PatchOperation, MembershipRequest>>> validation = requestValidatorV2
                .validatePatchRequest(req)
                .flatMap(seq -> Validation.sequence(seq.map(s -> s.splitOutMembershipOp(gid))));

        // Validation gathers the errors from every operation and every split, so one bad operation
        // rejects the whole patch with 400 before anything reaches the SPI.
        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        Seq<Either<PatchOperation, MembershipRequest>> patchOperationsSplit = validation.get();
        // Left holds a plain patch operation and Right a membership request; swap().toOption()
        // keeps only the lefts in their original order. Example: [opA, memberAdd, opB] gives
        // patchOperations [opA, opB] and membershipPatchOperations [memberAdd].
        Seq<PatchOperation> patchOperations = patchOperationsSplit.flatMap(e -> e.swap().toOption());
        Seq<MembershipRequest> membershipPatchOperations = patchOperationsSplit.flatMap(e -> e.toOption());

        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        FragmentMarshaller fragmentMarshaller = ScimResponseMarshallerFactory.nonFilteringFragmentMarshaller(ctx);

        ScimServerSpi spi = ctx.getSpi();

        // Membership changes are submitted before the group is loaded and patched, so they are
        // sent even when a later stage returns an error. The call happens even when the membership
        // list is empty.
        Either<SpiError, Seq<MembershipRequest>> performedRequests = spi.updateMemberships(membershipPatchOperations);
        // An SPI failure here stops the method before any non-membership operation is applied.
        if (performedRequests.isLeft()) {
            return errorMarshaller.errorResponse(performedRequests.getLeft());
        }

        // check if we actually still have some patch operations left to perform
        if (patchOperations.isEmpty()) {
            // If every operation was a membership operation, the group is never fetched or
            // replaced and the response is empty.
            return marshaller.noContent();
        }

        // An SPI lookup error stays in Left, while patch application errors land inside Right as
        // an invalid Validation. This keeps the two kinds of failure apart for the checks below.
        Either<SpiError, Validation<Seq<ValidationError>, JSONObject>> either = spi
                .getGroupById(gid)
                .map(group -> fragmentMarshaller.groupJson(group))
                .peek(groupJson -> {
                    // The guard skips building the sanitized copy when debug logging is off; only
                    // the sanitized form is ever logged.
                    if (log.isDebugEnabled()) {
                        log.debug("PATCH JSON [pre-patch]: {}", JsonUtils.sanitizedCopy(groupJson));
                    }
                })
                .map(ScimPatchHandler::new)
                .map(handler -> handler.applyOperations(patchOperations));

        // short-circuit on SPI error
        if (either.isLeft()) {
            // Covers a failed group lookup; patch errors are handled later by the fold.
            return errorMarshaller.errorResponse(either.getLeft());
        }

        // The optional If-Match header is passed unchanged into replace validation.
        Option<String> maybeIfMatch = req.getScimHeaders().getIfMatch();
        // The map produces a Validation nested in a Validation, and flatMap with identity joins
        // them. Errors from patching and errors from validating the patched JSON then both end up
        // in the 400 branch.
        Validation<Seq<ValidationError>, JSONObject> patchValidation = either.get();

        if (log.isDebugEnabled()) {
            // peek only runs on a valid result, so failed patches log nothing here.
            patchValidation.peek(json -> log.debug("PATCH JSON [post-patch]: {}", JsonUtils.sanitizedCopy(json)));
        }

        // flatten out this mess
        Validation<Seq<ValidationError>, ReplaceGroupRequest> replaceUserValidation = patchValidation
                .map(patchedJson -> requestValidator.validateReplaceGroupRequest(Option.of(patchedJson), gid, maybeIfMatch))
                .flatMap(Function.identity());

        // process validation errors after patching, or perform the replace
        return replaceUserValidation.fold(
                ve -> errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, ve),
                replaceUserReq -> {
                    // The whole patched document replaces the group; the replaced group returned
                    // by the SPI is discarded and the client gets no content.
                    return spi
                            .replaceGroup(replaceUserReq)
                            .fold(
                                    spiError -> errorMarshaller.errorResponse(spiError),
                                    replacedUser -> marshaller.noContent()
                            );
                }
        );
    }

    /**
     * Same pipeline as patchGroup but without the membership split: every validated operation is
     * applied to the user's JSON.
     */
    public ScimResponse patchUser(ScimRequestContext ctx) {
        ScimRequestValidatorV2 requestValidatorV2 = new ScimRequestValidatorV2();
        ScimRequest req = ctx.getScimRequest();
        // As with groups, a missing id throws rather than returning a 400.
        String uid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? patchUser reached without resourceId"));

        Validation<Seq<ValidationError>, Seq<PatchOperation>> validation = requestValidatorV2.validatePatchRequest(req);

        // Any invalid operation rejects the request before the user is fetched.
        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        FragmentMarshaller fragmentMarshaller = ScimResponseMarshallerFactory.nonFilteringFragmentMarshaller(ctx);

        ScimServerSpi spi = ctx.getSpi();

        // validation.get() is reached only on the valid path, because the invalid case returned
        // above.
        Either<SpiError, Validation<Seq<ValidationError>, JSONObject>> either = spi
                .getUserById(uid)
                .map(user -> fragmentMarshaller.userJson(user))
                .peek(userJson -> {
                    if (log.isDebugEnabled()) {
                        log.debug("PATCH JSON [pre-patch]: {}", JsonUtils.sanitizedCopy(userJson));
                    }
                })
                .map(ScimPatchHandler::new)
                .map(handler -> handler.applyOperations(validation.get()));

        // short-circuit on SPI error
        if (either.isLeft()) {
            // Covers a failed user lookup such as an unknown id; patch and schema errors are
            // reported by the fold below.
            return errorMarshaller.errorResponse(either.getLeft());
        }

        Option<String> maybeIfMatch = req.getScimHeaders().getIfMatch();
        Validation<Seq<ValidationError>, JSONObject> patchValidation = either.get();

        if (log.isDebugEnabled()) {
            patchValidation.peek(json -> log.debug("PATCH JSON [post-patch]: {}", JsonUtils.sanitizedCopy(json)));
        }

        // flatten out this mess
        Validation<Seq<ValidationError>, ReplaceUserRequest> replaceUserValidation = patchValidation
                .map(patchedJson -> requestValidator.validateReplaceUserRequest(Option.of(patchedJson), uid, maybeIfMatch))
                .flatMap(Function.identity());

        // process validation errors after patching, or perform the replace
        return replaceUserValidation.fold(
                ve -> errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, ve),
                replaceUserReq -> {
                    // The user is replaced with the full patched JSON, and the SPI's returned user
                    // is dropped in favour of an empty success response.
                    return spi
                            .replaceUser(replaceUserReq)
                            .fold(
                                    spiError -> errorMarshaller.errorResponse(spiError),
                                    replacedUser -> marshaller.noContent()
                            );
                }
        );
    }

    /**
     * These overrides only delegate to the base class.
     */
    @Override
    public ScimResponse getUsers(ScimRequestContext ctx) {
        return super.getUsers(ctx);
    }

    @Override
    public ScimResponse createUser(ScimRequestContext ctx) {
        return super.createUser(ctx);
    }

    @Override
    public ScimResponse replaceUser(ScimRequestContext ctx) {
        return super.replaceUser(ctx);
    }

    @Override
    public ScimResponse getGroups(ScimRequestContext ctx) {
        return super.getGroups(ctx);
    }

    @Override
    public ScimResponse createGroup(ScimRequestContext ctx) {
        return super.createGroup(ctx);
    }

    @Override
    public ScimResponse replaceGroup(ScimRequestContext ctx) {
        return super.replaceGroup(ctx);
    }

    /**
     * Builds the configuration object anew on each call. It declares patch and filter as
     * supported; bulk, changePassword, sort and etag as unsupported; and bearer token as the
     * primary authentication scheme.
     */
    public ScimResponse getServiceProviderConfig(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        // The URL builder supplies meta.location for the ServiceProviderConfig resource.
        MetaUrlBuilder urlBuilder = ctx.getMetaUrlBuilder();

        JSONObject config = new JSONObject()
                .put("schemas", new JSONArray()
                        .put("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"))
                .put("documentationUri", "https://sso-docs.example/wiki/")
                .put("patch", new JSONObject()
                        .put("supported", true))
                .put("bulk", new JSONObject()
                        .put("supported", false)
                        .put("maxOperations", 0)
                        .put("maxPayloadSize", 0))
                .put("filter", new JSONObject()
                        .put("supported", true)
                        .put("maxResults", -1))
                .put("changePassword", new JSONObject()
                        .put("supported", false))
                .put("sort", new JSONObject()
                        .put("supported", false))
                .put("etag", new JSONObject()
                        .put("supported", false))
                .put("authenticationSchemes", new JSONArray()
                        .put(new JSONObject()
                                .put("type", "bearertoken")
                                .put("name", "OAuth Bearer Token")
                                .put("description", "Authentication Scheme using the OAuth Bearer Token Standard")
                                .put("primary", true)
                        ))
                .put("meta", new JSONObject()
                        .put("location", urlBuilder.url(ScimResource.SERVICE_PROVIDER_CONFIG))
                        .put("resourceType", ScimResource.SERVICE_PROVIDER_CONFIG.typeString())
                );

        // Returned as one JSON object, not wrapped in a list response.
        return marshaller.jsonResponse(config);
    }

    /**
     * Reads three classpath schema files on every call; try-with-resources closes all three
     * streams even when parsing fails.
     */
    public ScimResponse getSchemas(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        try (InputStream usersInputstream = getClass().getResourceAsStream("/schemas/schema-users-v2.json");
             InputStream groupsInputstream = getClass().getResourceAsStream("/schemas/schema-groups-v2.json");
             InputStream usersEnterpriseInputstream = getClass().getResourceAsStream("/schemas/schema-users-enterprise-v2.json")) {
            // IOUtils receives the charset as its name string taken from StandardCharsets.
            JSONObject userSchema = new JSONObject(IOUtils.toString(usersInputstream, StandardCharsets.UTF_8.displayName()));
            JSONObject usersEnterpriseSchema = new JSONObject(IOUtils.toString(usersEnterpriseInputstream, StandardCharsets.UTF_8.displayName()));
            JSONObject groupSchema = new JSONObject(IOUtils.toString(groupsInputstream, StandardCharsets.UTF_8.displayName()));
            // The list order (users, enterprise users, groups) sets the response order, which
            // differs from the order the streams are opened.
            List<JSONObject> items = List.of(userSchema, usersEnterpriseSchema, groupSchema);
            // Identity mapper, since the items are already JSON objects.
            return marshaller.simpleListResponse(items, Function1.identity());
        } catch (IOException x) {
            // A read failure is rethrown unchecked, so the caller gets an exception, not a SCIM
            // error body.
            throw new RuntimeException("Couldn't read internal schema file", x);
        }
    }

    /**
     * Describes the two resource types. Only User lists a schema extension, the enterprise user
     * schema, marked as not required.
     */
    public ScimResponse getResourceTypes(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        List<JSONObject> items = List.of(
                new JSONObject()
                        .put("schemas", new JSONArray()
                                .put("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                        .put("name", "User")
                        .put("endpoint", "/Users")
                        .put("description", "User Account")
                        .put("schema", "urn:ietf:params:scim:schemas:core:2.0:User")
                        .put("schemaExtensions", new JSONArray()
                                .put(new JSONObject()
                                        .put("schema", "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")
                                        .put("required", false)))
                        .put("meta", new JSONObject()
                                .put("resourceType", "ResourceType")
                        ),
                new JSONObject()
                        .put("schemas", new JSONArray()
                                .put("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                        .put("name", "Group")
                        .put("endpoint", "/Groups")
                        .put("description", "Group")
                        .put("schema", "urn:ietf:params:scim:schemas:core:2.0:Group")
                        .put("meta", new JSONObject()
                                .put("resourceType", "ResourceType")
                        )
        );

        // The items are already JSON, so the identity mapper passes them through to the list
        // response.
        return marshaller.simpleListResponse(items, Function1.identity());
    }
}
