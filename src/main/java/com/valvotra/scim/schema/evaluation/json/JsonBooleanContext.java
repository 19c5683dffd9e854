package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

/**
 * A JSON boolean value; compares only with "true" or "false" (any case).
 */
public class JsonBooleanContext extends JsonPrimitiveContext {

	private final Boolean value;

	public JsonBooleanContext(JsonElementContext parent, Option<String> maybeKey, Boolean value) {
		super(parent, maybeKey, value);
		this.value = value;
	}

	@Override
	Option<Integer> compareTo(String criteria) {
		// Text such as "1" or "yes" gives none instead of false, because Boolean.valueOf would
		// read it as false.
		if ("true".equalsIgnoreCase(criteria) || "false".equalsIgnoreCase(criteria)) {
			// false sorts before true.
			return Option.of(value.compareTo(Boolean.valueOf(criteria)));
		}
		return Option.none();
	}
}
