package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * A JSON object or array, whose contents can be looked up by attribute path.
 */
public interface MutationContainerContext extends MutationContext {

	/**
	 * All values reached by walking the path's keys; an empty path gives this context itself.
	 */
	<T extends MutationContext> List<T> resolve(Seq<String> path);

	/**
	 * Returns a list, because one key may reach several values.
	 */
	List<MutationContext> getElementByKey(String key);

	/**
	 * The elements that match a value selection filter such as type eq "work".
	 */
	List<MutationContext> getByValueSelectionFilter(ParseTree filter);

	/**
	 * Writes the value at the path, creating missing objects along it.
	 */
	Validation<ValidationError, Void> insertValue(Seq<String> path, Object value);
}
