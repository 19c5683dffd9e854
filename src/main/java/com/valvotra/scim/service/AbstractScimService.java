/*
 * Carries out SCIM user and group requests along one shared pipeline: validate the request, pick a
 * response marshaller for the context, call the context's SPI, then marshal either its result or
 * its failure. Validation failures are answered with BAD_REQUEST through the error marshaller
 * before the SPI is touched. Reads and deletes by id take the id from the request and do no body
 * validation. A subclass constructor supplies the validator and error marshaller, and with them
 * the SCIM version handled.
 */
package com.valvotra.scim.service;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.validation.ScimRequestValidator;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared default implementations of the SCIM user and group operations,
 * so that version-specific services can reuse them.
 */
public class AbstractScimService {

  private static final Logger log = LoggerFactory.getLogger(AbstractScimService.class);


  /**
   * Package-private, so code in this package, subclasses included, can reuse the validator and
   * error marshaller.
   */
  final ScimRequestValidator requestValidator;
  final ScimErrorMarshaller errorMarshaller;

  public AbstractScimService(
      ScimRequestValidator requestValidator,
      ScimErrorMarshaller errorMarshaller) {
    this.requestValidator = requestValidator;
    this.errorMarshaller = errorMarshaller;
  }

  // USERS

  public ScimResponse getUsers(ScimRequestContext ctx) {
    Validation<ValidationError, SearchRequest> validation = requestValidator.validateSearchRequest(ctx);
    // Search validation yields a single error, so it is wrapped in a list to match the error
    // response that takes a sequence.
    if (validation.isInvalid())
      return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, List.of(validation.getError()));

    SearchRequest req = validation.get();
    // The response marshaller is looked up per call from the context, unlike the error marshaller,
    // which is fixed per service.
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    // On success the SPI result is mapped to a list response that also receives the search
    // request; otherwise its failure value is passed to errorMarshaller.errorResponse.
    return ctx.getSpi()
            .searchUsers(req)
        .map(sr -> marshaller.userListResponse(req, sr))
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse getUserById(ScimRequestContext ctx) {
    ScimRequest req = ctx.getScimRequest();
    // A request routed here without a resource id throws RuntimeException instead of producing an
    // error response.
    String uid = req.getResourceId()
        .getOrElseThrow(() -> new RuntimeException("??? getUserById without resourceId present on request"));

    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    return ctx.getSpi()
            .getUserById(uid)
        .map(marshaller::userResponse)
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse createUser(ScimRequestContext ctx) {
    ScimRequest scimRequest = ctx.getScimRequest();
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    Validation<Seq<ValidationError>, CreateUserRequest> validation = requestValidator.validateCreateUserRequest(scimRequest);
    // Create and replace validation already return a sequence of errors, so all of them are
    // reported together.
    if (validation.isInvalid())
      return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());

    CreateUserRequest createUserRequest = validation.get();

    // On success the created user goes to the marshaller's created response; any SPI failure is
    // marshalled by the error marshaller.
    return ctx
            .getSpi()
            .createUser(createUserRequest)
        .map(marshaller::userCreatedResponse)
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse replaceUser(ScimRequestContext ctx) {
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    Validation<Seq<ValidationError>, ReplaceUserRequest> validation = requestValidator.validateReplaceUserRequest(ctx.getScimRequest());
    if (validation.isInvalid())
      return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());

    ReplaceUserRequest replaceUserRequest = validation.get();

    // Same flow as createUser, except that a successful replace uses the modified response.
    return ctx
            .getSpi()
            .replaceUser(replaceUserRequest)
        .map(marshaller::userModifiedResponse)
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse deleteUser(ScimRequestContext ctx) {
    ScimRequest req = ctx.getScimRequest();
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    String uid = req.getResourceId()
        .getOrElseThrow(() -> new RuntimeException("??? deleteUser without resourceId present on request"));

    // The SPI's success value is ignored; a successful delete answers with an empty OK response.
    return ctx.getSpi()
            .deleteUserById(uid)
        .map(b -> marshaller.emptyOk())
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  // GROUPS
  public ScimResponse getGroups(ScimRequestContext ctx) {
    // Group search mirrors getUsers: the single validation error is wrapped, and the request is
    // passed on to the list response.
    Validation<ValidationError, SearchRequest> validation = requestValidator.validateSearchRequest(ctx);
    if (validation.isInvalid())
      return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, List.of(validation.getError()));

    SearchRequest req = validation.get();
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    return ctx
            .getSpi()
            .searchGroups(req)
        .map(res -> marshaller.groupListResponse(req, res))
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse getGroupById(ScimRequestContext ctx) {
    ScimRequest req = ctx.getScimRequest();
    // As for users, a missing group id throws rather than returning an error response.
    String gid = req.getResourceId()
        .getOrElseThrow(() -> new RuntimeException("??? getGroupById without resourceId present on request"));

    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    return ctx.getSpi()
            .getGroupById(gid)
        .map(marshaller::groupResponse)
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse createGroup(ScimRequestContext ctx) {
    ScimRequest scimRequest = ctx.getScimRequest();
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    Validation<Seq<ValidationError>, CreateGroupRequest> validation = requestValidator.validateCreateGroupRequest(scimRequest);
    if (validation.isInvalid())
      return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());

    CreateGroupRequest createGroupRequest = validation.get();


    return ctx
            .getSpi()
            .createGroup(createGroupRequest)
        .map(marshaller::groupCreatedResponse)
        .getOrElseGet(errorMarshaller::errorResponse);
  }


  public ScimResponse replaceGroup(ScimRequestContext ctx) {
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    Validation<Seq<ValidationError>, ReplaceGroupRequest> validation = requestValidator.validateReplaceGroupRequest(ctx.getScimRequest());
    // All replace validation errors are sent back as BAD_REQUEST before the SPI is called.
    if (validation.isInvalid())
      return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());

    ReplaceGroupRequest replaceGroupRequest = validation.get();

    return ctx
            .getSpi()
            .replaceGroup(replaceGroupRequest)
        .map(marshaller::groupModifiedResponse)
        .getOrElseGet(errorMarshaller::errorResponse);
  }

  public ScimResponse deleteGroup(ScimRequestContext ctx) {
    ScimRequest req = ctx.getScimRequest();
    ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

    String gid = req.getResourceId()
        .getOrElseThrow(() -> new RuntimeException("??? deleteGroup without resourceId present on request"));

    // Deleting a group also discards the SPI's success value and replies with an empty OK.
    return ctx
            .getSpi()
            .deleteGroupById(gid)
        .map(b -> marshaller.emptyOk())
        .getOrElseGet(errorMarshaller::errorResponse);
  }


}
