/*
 * Wraps an integer field of resource JSON and compares it with a filter's comparison value as a
 * decimal number.
 */
package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.math.BigDecimal;

/**
 * A JSON integer value; compares numerically.
 */
public class JsonIntegerContext extends JsonPrimitiveContext {

	private final Integer value;

	public JsonIntegerContext(JsonElementContext parent, Option<String> maybeKey, Integer value) {
		super(parent, maybeKey, value);
		this.value = value;
	}

	@Override
	Option<Integer> compareTo(String criteria) {
		// Trimming and BigDecimal let " 5" and "5.0" both equal 5, since compareTo ignores scale.
		// Text such as "abc" fails to parse and gives none, which makes every operator except pr
		// false.
		return Try.of(() -> new BigDecimal(criteria.trim()))
				.map(c -> BigDecimal.valueOf(value).compareTo(c))
				.toOption();
	}
}
