package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONArray;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.filter.FilterContextFactory;
import com.valvotra.scim.filter.ScimFilterParser;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.Iterator;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for rewriting PATCH operations whose value holds a single key-value pair.
 */
public class PatchFix {

    /**
     * Converts a {@code value} array holding exactly one object with exactly one key-value pair into a
     * patch path filter.
     * <p>
     * For example when path is {@code emails} and value is {@code [{ "value": "x" }]}, the resulting filter is
     * {@code emails[value eq "x"]}.
     *
     * @return tuple with filter and parsed patch path context
     */
    public static Validation<ValidationError, Tuple2<String, ScimFilterParser.PatchPathContext>> convertToFilter(String rawPath, Object value) {
        // Only a plain alphanumeric attribute name is allowed, so paths with dots, brackets or
        // filters are refused.
        if (!StringUtils.isAlphanumeric(rawPath)) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, "Can't convert 'value' to filter: 'path' must be simple/direct attribute name"));
        }

        try {
            // A non-array value, an empty array or an object with no keys throws here and is
            // turned into the "Unsupported JSON value" error below.
            var array = (JSONArray) value;
            var jsonObject = array.getJSONObject(0);

            var keys = Iterator.ofAll(jsonObject.keys()).toList();
            // The value is read before the size check, so an entry with a non-string value also
            // fails in the catch block.
            String stringValue = jsonObject.getString(keys.get());
            String key = keys.get();

            // More than one array element or more than one key makes the filter ambiguous and is
            // rejected.
            if ((array.length() > 1 || keys.size() > 1)) {
                return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, "Can't convert 'value' to filter: Exactly one key-value pair is required"));
            }

            // Parsing the built filter ensures the result is a valid patch path before it is
            // returned.
            String filter = String.format("%s[%s eq \"%s\"]", rawPath, key, stringValue);
            var ctx = FilterContextFactory.parsePatchPath(filter);
            return Validation.valid(Tuple.of(filter, ctx));
        } catch (Exception e) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, "Can't convert 'value' to filter: Unsupported JSON value"));
        }
    }
}
