/*
 * Validates SCIM 2.0 PATCH request bodies and turns each entry of their "Operations" array into a
 * PatchOperation. validatePatchRequest checks the whole body first, then runs
 * validatePatchOperation on every operation object and merges the per-operation results, so one
 * response can report the errors of all failing operations at once. Each operation is checked in a
 * fixed order: the op type, then the REMOVE rules or the value rule, then parsing of the path.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.filter.FilterContextFactory;
import com.valvotra.scim.patch.PatchOperation;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Stream;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

public class ScimRequestValidatorV2 extends AbstractRequestValidator implements ScimRequestValidator {

  public ScimRequestValidatorV2() {
    super(ScimVersion.V2_0);
  }

  @Override
  ScimVersion scimVersion() {
    return ScimVersion.V2_0;
  }

  public Validation<Seq<ValidationError>, Seq<PatchOperation>> validatePatchRequest(ScimRequest request) {
    Validation<ValidationError, JSONObject> bodyValidation = fv.validateBody(
        request.getJsonBody(),
        List.of("urn:ietf:params:scim:api:messages:2.0:PatchOp"));

    // A body failure is returned alone as a one-element list; the operations are inspected only
    // once the body is valid.
    return bodyValidation.fold(ve -> Validation.invalid(List.of(ve)), json -> {
      // Each single error is lifted into a one-element list so that every result has the Seq error
      // type that Validation.sequence needs.
      Stream<Validation<Seq<ValidationError>, PatchOperation>> stream = JsonUtils.jsonObjectStream(json.optJSONArray("Operations"))
          .map(this::validatePatchOperation)
          .map(validation -> validation.mapError(List::of));


      // sequence yields all operations when every one is valid, and otherwise gathers the errors
      // of all invalid ones; an empty array gives a valid empty list.
      return Validation.sequence(stream);
    });
  }

  /**
   * "op" is matched case-insensitively against PatchOperation.Type and defaults to ADD when absent.
   * "path" defaults to "$" and is required for REMOVE; it is parsed into a patch path.
   * "value" is required unless "op" is REMOVE; a REMOVE with a value is converted into a filter.
   */
  public Validation<ValidationError, PatchOperation> validatePatchOperation(JSONObject json) {

    Validation<ValidationError, PatchOperation.Type> opValidation = Option.of(json.optString("op", null))
        .map(v -> Try.of(() -> PatchOperation.Type.valueOf(v.toUpperCase())).toValidation()
            .mapError(t -> new ValidationError(
                ScimErrorType.INVALID_VALUE,
                "op",
                "Invalid patch operation '" + v + "'")))
        .getOrElse(Validation.valid(PatchOperation.Type.ADD));

    // Return here before get(), which cannot be called on an invalid result; for example op
    // "bogus" ends here with an INVALID_VALUE error.
    if (opValidation.isInvalid())
      return Validation.invalid(opValidation.getError());

    PatchOperation.Type opType = opValidation.get();
    // A missing "path" becomes "$", so for REMOVE an absent path and an explicit "$" are rejected
    // alike.
    String rawPath = json.optString("path", "$");
    Object patchValue = json.opt("value");

    if (opType == PatchOperation.Type.REMOVE) {
      if (StringUtils.equals("$", rawPath)) {
        return Validation.invalid(new ValidationError(
            ScimErrorType.NO_TARGET,
            "'path' is required for REMOVE"
        ));
      } else if (patchValue != null) {
        // The converted pair supplies the path from _2 and the raw path string from _1, and the
        // resulting operation carries no value.
        return PatchFix.convertToFilter(rawPath, patchValue)
            .map(converted -> new PatchOperation(
                PatchOperation.Type.REMOVE,
                converted._2,
                converted._1,
                null
            ));
      }
    } else if (patchValue == null) {
      return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, "'value' is required"));
    }

    // Reached by non-REMOVE operations that have a value and by REMOVE without a value; for
    // example an ADD without "path" parses "$". A parser exception becomes an INVALID_PATH error
    // quoting its message.
    return Try.of(() -> FilterContextFactory.parsePatchPath(rawPath))
        .map(path -> new PatchOperation(opType, path, rawPath, patchValue))
        .toValidation(t -> new ValidationError(
            ScimErrorType.INVALID_PATH,
            "Invalid PATCH target expr '" + rawPath + "': " + t.getMessage()
        ));
  }

}
