package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.control.Validation;

/**
 * One value inside a SCIM resource's JSON that a PATCH operation or filter can reach.
 */
public interface MutationContext {

	/**
	 * The JSON value this context wraps.
	 */
	Object getValue();

	/**
	 * Compares the value with a filter operator (eq, ne, co, sw, ew, gt, ge, lt, le, pr; any case)
	 * and the unquoted comparison value.
	 */
	boolean evaluate(String operator, String criteria);

	/**
	 * For single values this replaces the value, as JsonPrimitiveContext shows.
	 */
	Validation<ValidationError, Void> addValue(Object value);

	Validation<ValidationError, Void> replace(Object value);

	/**
	 * Removes this value from its parent.
	 */
	Validation<ValidationError, Void> remove();
}
