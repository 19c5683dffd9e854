package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.control.Option;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the contexts for single JSON values (string, boolean, number, date-time) held by a
 * parent object under a key, or by a parent array. Changes go through the parent, which holds
 * the value.
 */
abstract class JsonPrimitiveContext implements MutationContext {

	private final JsonElementContext parent;
	private final Option<String> maybeKey;
	private final Object rawValue;

	JsonPrimitiveContext(JsonElementContext parent, Option<String> maybeKey, Object rawValue) {
		this.parent = parent;
		this.maybeKey = maybeKey;
		this.rawValue = rawValue;
	}

	@Override
	public Object getValue() {
		return rawValue;
	}

	/**
	 * "pr" is true for any present value; other operators compare through compareTo, and a
	 * comparison value of the wrong type makes them false.
	 */
	@Override
	public boolean evaluate(String operator, String criteria) {
		// Operators are matched in lower case, so "EQ" and "eq" behave the same.
		String op = StringUtils.lowerCase(operator);
		if ("pr".equals(op)) {
			return true;
		}
		// With no comparison value, only pr can match.
		if (criteria == null) {
			return false;
		}
		Option<Integer> cmp = compareTo(criteria);
		if (cmp.isEmpty()) {
			return false;
		}
		int c = cmp.get();
		// c compares the stored value with the criteria, so gt means the stored value is greater.
		switch (op) {
			case "eq": return c == 0;
			case "ne": return c != 0;
			case "gt": return c > 0;
			case "ge": return c >= 0;
			case "lt": return c < 0;
			case "le": return c <= 0;
			// Operators not listed here, including co, sw and ew on non-strings, never match.
			default: return false;
		}
	}

	/**
	 * Compares this value with the comparison value; none when they cannot be compared.
	 */
	abstract Option<Integer> compareTo(String criteria);

	/**
	 * Adding to a single-valued attribute replaces its value (RFC 7644 section 3.5.2.1).
	 */
	@Override
	public Validation<ValidationError, Void> addValue(Object value) {
		return replace(value);
	}

	@Override
	public Validation<ValidationError, Void> replace(Object value) {
		// Passes the current raw value along with the key, so the parent can also find this
		// element inside an array, where maybeKey is none.
		return parent.replaceDescendant(maybeKey, rawValue, value);
	}

	@Override
	public Validation<ValidationError, Void> remove() {
		return parent.removeDescendant(maybeKey, rawValue);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{maybeKey=" + maybeKey + '}';
	}
}
