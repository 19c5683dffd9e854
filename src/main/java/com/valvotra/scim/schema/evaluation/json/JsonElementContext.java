/*
 * Shared base for the JSON-backed contexts. It resolves paths through key lookups and wraps raw
 * JSON values in typed contexts whose parent is this context. It also declares the two hooks a
 * parent must supply so a child can replace or remove itself.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.ScimConstants;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.time.Instant;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public abstract class JsonElementContext implements MutationContainerContext {

	private static final String SELF = "$";
	private static final List<CharSeq> CORE_SCHEMA = List
			.of(ScimConstants.SCHEMA_CORE_V1, ScimConstants.SCHEMA_USER_V2, ScimConstants.SCHEMA_GROUP_V2)
			.map(CharSeq::of);

	@Override
	public <T extends MutationContext> List<T> resolve(Seq<String> path) {
		return resolve(this, path);
	}

	<T extends MutationContext> List<T> resolve(MutationContainerContext ctx, Seq<String> path) {
		// Java type inference: avoid "bad return type" compiler error :'(
		Function<MutationContext, T> TYPECAST = t -> (T) t;

		// An empty path returns the context itself. Otherwise the head key is looked up. Results
		// in the middle of the path must be containers, and each one resolves the rest of the path
		// before the results are flattened. For example, ["emails","value"] gives every email's
		// value.
		if (path.isEmpty()) {
			return List.of(ctx).map(TYPECAST);
		}

		List<T> next = (List<T>) ctx.getElementByKey(path.head()).map(TYPECAST);
		if (path.tail().isEmpty()) {
			return next;
		}
		return next
				.map(n -> (MutationContainerContext) n)
				.map(nextContainer -> resolve(nextContainer, path.tail()))
				.flatMap(Function.identity())
				.map(TYPECAST);
	}

	MutationContext toMutationContext(Option<String> maybeKey, Object value) {

		// Arrays need a key, because maybeKey.get() is called for them. Strings under "created" or
		// "lastModified" are parsed to an Instant. Types with no case here, such as Long, Double
		// or JSONObject.NULL, throw.
		if (value instanceof JSONObject) {
			return new JsonContainerContext(maybeKey, Option.of(this), (JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArrayContext(maybeKey.get(), this, (JSONArray) value);
		}
		if (value instanceof Boolean) {
			return new JsonBooleanContext(this, maybeKey, (Boolean) value);
		}
		if (value instanceof Integer) {
			return new JsonIntegerContext(this, maybeKey, (Integer) value);
		}
		if (value instanceof String) {
			final String stringValue = (String) value;
			final String key = maybeKey.getOrElse("");
			if (StringUtils.equals(key, "created") || StringUtils.equals(key, "lastModified")) {
				final Instant instant = JsonUtils.dateTimeToInstant(stringValue);
				return new JsonDateTimeContext(this, maybeKey, instant);
			} else {
				return new JsonStringContext(this, maybeKey, false, stringValue);
			}
		}
		throw new RuntimeException("Unrecognized key '" + maybeKey + "' with value of type " + value.getClass());
	}

	/**
	 * A child passes its key and its own raw value. A parent object acts on the key, while a
	 * parent array acts on the items equal to that value.
	 */
	abstract Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value);
	abstract Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value);

	/**
	 * Arrays are spread out rather than nested. For example, [a] with [b,c] added gives [a,b,c],
	 * and adding "d" then gives [a,b,c,"d"].
	 */
	static void addValueToJsonArray(JSONArray jsonArray, Object value) {
		if (value instanceof JSONArray) {
				JsonUtils.stream((JSONArray) value, (idx, arr) -> arr.get(idx)).forEach(jsonArray::put);
		} else {
			jsonArray.put(value);
		}
	}

}
