/*
 * Wraps a string field and matches it against filter operators. The substring operators are
 * handled here, and the ordering operators go through the base class's comparison.
 */
package com.valvotra.scim.schema.evaluation.json;

import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;

/**
 * A JSON string value. Unless caseExact, comparisons ignore case (RFC 7644 section 3.4.2.2).
 */
public class JsonStringContext extends JsonPrimitiveContext {

	private final boolean caseExact;
	private final String value;

	public JsonStringContext(JsonElementContext parent, Option<String> maybeKey, boolean caseExact, String value) {
		super(parent, maybeKey, value);
		this.caseExact = caseExact;
		this.value = value;
	}

	@Override
	public boolean evaluate(String operator, String criteria) {
		String op = StringUtils.lowerCase(operator);
		// co, sw and ew are handled here because a compareTo sign cannot express them. A null
		// comparison value falls through to the base, which returns false for everything but pr.
		if (criteria != null && ("co".equals(op) || "sw".equals(op) || "ew".equals(op))) {
			// Unless caseExact, both sides are lowercased, so "BJensen" sw "bj" is true.
			String v = caseExact ? value : value.toLowerCase();
			String c = caseExact ? criteria : criteria.toLowerCase();
			switch (op) {
				case "co": return v.contains(c);
				case "sw": return v.startsWith(c);
				default: return v.endsWith(c);
			}
		}
		return super.evaluate(operator, criteria);
	}

	@Override
	Option<Integer> compareTo(String criteria) {
		// Without caseExact, "abc" against "ABC" gives 0, so eq is true.
		return Option.of(caseExact ? value.compareTo(criteria) : value.compareToIgnoreCase(criteria));
	}
}
