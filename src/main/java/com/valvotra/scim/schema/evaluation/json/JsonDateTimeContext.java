package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.util.JsonUtils;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.time.Instant;

/**
 * A date-time string (meta.created, meta.lastModified); compares in time order with another
 * ISO-8601 instant.
 */
public class JsonDateTimeContext extends JsonPrimitiveContext {

	private final Instant value;

	public JsonDateTimeContext(JsonElementContext parent, Option<String> maybeKey, Instant value) {
		// The parent holds the string form, which is what replace and remove must find.
		super(parent, maybeKey, value.toString());
		this.value = value;
	}

	@Override
	Option<Integer> compareTo(String criteria) {
		// A comparison value that does not parse gives none, so every operator except pr evaluates
		// to false.
		return Try.of(() -> JsonUtils.dateTimeToInstant(criteria))
				.map(value::compareTo)
				.toOption();
	}
}
