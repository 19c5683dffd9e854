/*
 * Applies a sequence of patch operations to a SCIM JSON object through one shared mutable
 * container context. Each operation gets a fresh JsonPatchAttributeVisitor over that same context,
 * so later operations see the effects of earlier ones. Errors are collected rather than stopping
 * the run. On success, the patched object is returned.
 */
package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.evaluation.json.JsonContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.Seq;
import io.vavr.control.Validation;

public class ScimPatchHandler {

    /**
     * Every operation passed to applyOperations mutates this context.
     */
    private final MutationContainerContext mutationContext;

    public ScimPatchHandler(JSONObject scimObject) {
        mutationContext = new JsonContainerContext(JsonUtils.copy(scimObject));
    }

    public Validation<Seq<ValidationError>, JSONObject> applyOperations(Seq<PatchOperation> operations) {

        // Errors do not roll anything back. An operation that fails may leave changes made by
        // earlier operations, or partial changes of its own, in the context.
        Seq<ValidationError> validationErrors = operations
                .map(op -> new JsonPatchAttributeVisitor(mutationContext, op).visit(op.getPath()))
                .filter(Validation::isInvalid)
                .map(Validation::getError);

        // Success means no operation reported an error. The root value is then cast back to the
        // JSONObject this handler was built from.
        if (validationErrors.isEmpty())
            return Validation.valid((JSONObject) mutationContext.getValue());
        else
            return Validation.invalid(validationErrors);
    }
}
