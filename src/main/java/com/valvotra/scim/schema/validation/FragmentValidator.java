/*
 * Checks individual parts of SCIM JSON bodies and turns them into value objects or
 * ValidationErrors. String attributes are checked by removing a small set of allowed punctuation
 * with a regex and requiring what remains to be alphanumeric. Multi-valued arrays are validated
 * element by element through a caller-supplied function. Email-style arrays are searched for the
 * entry marked primary. The request validators call these methods and combine the results, so each
 * method reports its own attribute and leaves other fields alone.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimMembership;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.Function1;
import io.vavr.Tuple2;
import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Stream;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentValidator {
    private static final Logger log = LoggerFactory.getLogger(FragmentValidator.class);

    private final ScimVersion version;

    public FragmentValidator(ScimVersion version) {
        this.version = version;
    }

    /**
     * An absent body becomes an INVALID_SYNTAX error at path "$". The schema check's result is
     * then mapped back to the JSON object. flatMap(identity) flattens the nested Validation
     * produced by that map.
     */
    public Validation<ValidationError, JSONObject> validateBody(Option<JSONObject> maybeBody, List<String> requiredSchema) {
        return maybeBody.toValidation(new ValidationError(ScimErrorType.INVALID_SYNTAX, "$", "Empty JSON request body"))
                .map(json -> validateSchema(json, requiredSchema).map(ignored -> json))
                .flatMap(Function.identity());
    }

    public Validation<ValidationError, String> validateDescription(String attrName, JSONObject json) {
        // A missing attribute is read as an empty string, which the alphanumeric check below
        // rejects.
        String value = json.optString(attrName);
        // Hyphen, at sign, underscore, dot and space are removed before the check. For example,
        // "Team A-1" becomes "TeamA1", which is valid.
        if (!isValidAlphanumericExtra(value, "[-@_\\. ]")) {
            return ValidationError.invalidAttribute(attrName, value);
        } else {
            return Validation.valid(value);
        }
    }

    public Validation<ValidationError, String> validateGroupName(String attrName, JSONObject json) {
        // Group names follow the description rules, so "Dev Team" passes.
        return validateDescription(attrName, json);
    }

    public Validation<ValidationError, String> validateName(String attrName, JSONObject json) {
        String value = json.optString(attrName);
        // Unlike descriptions, names allow an apostrophe but not a space. For example,
        // "jane.o'neil" becomes "janeoneil" and passes, while "jane doe" fails.
        if (!isValidAlphanumericExtra(value, "[-@_\\.']")) {
            return ValidationError.invalidAttribute(attrName, value);
        } else {
            return Validation.valid(value);
        }
    }

    public Validation<ValidationError, String> validateId(String attributeName, JSONObject json) {
        String value = json.optString(attributeName);
        if (!isValidId(value)) {
            return ValidationError.invalidAttribute(attributeName, value);
        } else {
            return Validation.valid(value);
        }
    }

    private boolean isValidId(String value) {
        // Ids allow only hyphen and underscore besides letters and digits. For example, "abc-12_3"
        // passes and "a.b" fails.
        return isValidAlphanumericExtra(value, "[-_]");
    }

    public boolean isValidAlphanumericExtra(String value, String extraAllowableRegex) {
        // isAlphanumeric counts Unicode letters and digits and rejects an empty or null result, so
        // a value made only of allowed punctuation fails.
        return StringUtils.isAlphanumeric(RegExUtils.removeAll(value, extraAllowableRegex));
    }

    public Validation<ValidationError, String> validateResourceId(String resourceId, JSONObject json) {
        String jsonId = json.optString("id");

        // The path id is checked for format before any comparison with the body.
        if (!isValidId(resourceId)) {
            return ValidationError.invalidAttribute("id", resourceId);
        }

        // A blank or missing body id is accepted. A body id counts only when it differs from the
        // path id, for example path "u1" with body "u2".
        if (StringUtils.isNotBlank(jsonId) && !StringUtils.equals(resourceId, jsonId)) {
            return ValidationError.resourceIdMismatch("id", resourceId, jsonId);
        }

        return Validation.valid(resourceId);
    }

    public Validation<ValidationError, ScimName> validateScimName(JSONObject json) {
        JSONObject nameJson = json.optJSONObject("name");
        // The name object is required, even though its inner fields may be empty.
        if (nameJson == null) {
            return ValidationError.requiredAttributeMissing("name");
        }

        String familyName = nameJson.optString("familyName");
        String givenName = nameJson.optString("givenName");
        // The default applies only when "formatted" is absent. Given "Ada" and family "Lovelace"
        // it becomes "Ada Lovelace"; with both missing, " " trims to null.
        String formatted = nameJson.optString("formatted",
                StringUtils.trimToNull(givenName + " " + familyName));

        // Any exception from the ScimName constructor becomes an INVALID_SYNTAX error on "name"
        // that carries the exception's message.
        return Try.of(() -> new ScimName(formatted, familyName, givenName))
                .toValidation()
                .mapError(t -> new ValidationError(ScimErrorType.INVALID_SYNTAX, "name", "Invalid name: " + t.getMessage()));
    }

    public Validation<ValidationError, Void> validateSchema(JSONObject json, Seq<String> requiredSchema) {
        // A missing schemas array is treated as an empty list.
        List<String> schemas = Option.of(json.optJSONArray("schemas"))
                .map(JsonUtils::stringStream)
                .map(Value::toList)
                .getOrElse(List.empty());

        // A missing required schema is only logged at debug; the method returns valid either way.
        if (!schemas.containsAll(requiredSchema)) {
            log.debug("Missing required schemas, found {}, expected\u00a0{}", schemas.mkString(), requiredSchema.mkString());
        }

        return Validation.valid(null);
    }

    public <T extends ScimMembership> Validation<ValidationError, List<T>> validateMemberships(JSONArray memberships,
                                                                                               Function1<JSONObject, Validation<Seq<ValidationError>, T>> membershipValidator) {
        // An absent membership array means no memberships, not an error.
        if (memberships == null) {
            return Validation.valid(List.empty());
        }

        // Each element is validated separately, and the results are split into valid and invalid
        // groups.
        Tuple2<Stream<Validation<Seq<ValidationError>, T>>, Stream<Validation<Seq<ValidationError>, T>>> partitions =
                JsonUtils.jsonObjectStream(memberships)
                        .map(json -> membershipValidator.apply(json))
                        .partition(Validation::isValid);

        // Only the first error of the first invalid element is reported.
        Option<ValidationError> firstValidationError = partitions._2.headOption().map(v -> v.getError().head());

        if (firstValidationError.isDefined()) {
            ValidationError v = firstValidationError.get();
            // The error keeps its type, but its description gets a memberships prefix so the
            // client can tell where it came from.
            return Validation.invalid(new ValidationError(v.getErrorType(), "Errors in memberships: " + v.getDescription()));
        }

        // All elements were valid here, so the unwrapped values form the list in array order.
        return Validation.valid(partitions._1.map(Validation::get).toList());
    }

    public Validation<Seq<ValidationError>, ScimGroupMember> validateGroupMember(JSONObject json) {
        Validation<ValidationError, String> valueValidation = validateId("value", json);

        // A member without a type defaults to USERS. A type that fromTypeString does not recognise
        // becomes an INVALID_SYNTAX error naming the type.
        Validation<ValidationError, ScimResource> resourceValidation =
                Option.of(json.optString("type", null))
                        .map(type -> ScimResource.fromTypeString(type)
                                .toValidation(new ValidationError(ScimErrorType.INVALID_SYNTAX, type + " is not a valid group member type")))
                        .getOrElse(Validation.valid(ScimResource.USERS));

        // display is optional and reads as an empty string when absent.
        String displayName = json.optString("display");

        // Errors in value and in type are collected together.
        return Validation.combine(valueValidation, resourceValidation).ap(
                (value, resource) -> new ScimGroupMember(value, displayName, resource));
    }

    public Validation<Seq<ValidationError>, ScimUserGroup> validateUserGroup(JSONObject json) {
        Validation<ValidationError, String> valueValidation = validateId("value", json);
        // A missing type defaults to DIRECT. Any other type, or one that fromTypeString throws on,
        // becomes an error naming the type.
        Validation<ValidationError, ScimUserGroup.Type> typeValidation =
                Option.of(json.optString("type", null))
                        .map(type -> Try.of(() -> ScimUserGroup.Type.fromTypeString(type))
                                .filter(t -> t == ScimUserGroup.Type.DIRECT)
                                .toValidation()
                                .mapError(t -> new ValidationError(ScimErrorType.INVALID_SYNTAX, "Not a valid type for user modification: " + type)))
                        .getOrElse(Validation.valid(ScimUserGroup.Type.DIRECT));

        // A type error returns alone, so a bad value in the same element goes unreported.
        if (typeValidation.isInvalid()) {
            return Validation.invalid(List.of(typeValidation.getError()));
        }
        String displayName = json.optString("display");

        return Validation.combine(valueValidation, typeValidation).ap(
                (value, type) -> new ScimUserGroup(value, displayName, type));
    }

    public Option<String> findMultiValuePrimary(JSONArray array) {
        return findMultiValue(array, obj -> obj.optBoolean("primary", false));
    }

    public Option<String> findMultiValuePrimaryWithFallback(JSONArray array) {
        // The primary entry is picked by its primary flag, which counts as false when missing.
        return findMultiValueWithFallback(array, obj -> obj.optBoolean("primary", false));
    }

    /**
     * Picks from given multi value SCIM array by predicate
     *
     * @param array     SCIM multi-valued attribute array
     * @param predicate predicate for selecting the desired array element
     * @return value of the first array element matching the predicate
     */
    private static Option<String> findMultiValue(JSONArray array, Predicate<JSONObject> predicate) {
        // A null or empty array has no value to pick.
        if (array == null || array.length() == 0) {
            return Option.none();
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (predicate.test(obj)) {
                return Option.of(obj.getString("value"));
            }
        }

        return Option.none();
    }

    /**
     * Picks select value from given multi value SCIM array by a predicate. If none of multi value is selected,
     * just picks the first multi value.
     *
     * @param array     SCIM multi-valued attribute array
     * @param predicate predicate for selecting the desired array element
     * @return value of the first array element matching the predicate, otherwise value of the first element
     */
    private static Option<String> findMultiValueWithFallback(JSONArray array, Predicate<JSONObject> predicate) {
        // A null or empty array has no fallback either, so none is returned here.
        if (array == null || array.length() == 0) {
            return Option.none();
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (predicate.test(obj)) {
                return Option.of(obj.getString("value"));
            }
        }

        // No entry is marked primary, so the first one is used. For example, [{value:a},{value:b}]
        // gives a, while [{value:a},{value:b,primary:true}] gives b.
        return Option.of(array.getJSONObject(0)).map(obj -> obj.getString("value"));
    }

    public Validation<ValidationError, ScimUserEnterpriseAttrs> validateUserEnterpriseAttrs(JSONObject json) {

        // The enterprise extension is read only from the 2.0 enterprise User key; without it the
        // user has no enterprise attributes.
        JSONObject container = json.optJSONObject("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User");
        if (container == null) {
            return Validation.valid(ScimUserEnterpriseAttrs.none());
        }

        JSONObject manager = container.optJSONObject("manager");
        // An extension with no manager object is also treated as no enterprise attributes.
        if (manager == null) {
            return Validation.valid(ScimUserEnterpriseAttrs.none());
        }

        Option<String> managerId = Option.of(manager.optString("value", null));

        // A manager object without a value is rejected rather than ignored.
        if (managerId.isEmpty()) {
            return ValidationError.requiredAttributeMissing("manager.value");
        }

        return Validation.valid(new ScimUserEnterpriseAttrs(managerId));
    }

}
