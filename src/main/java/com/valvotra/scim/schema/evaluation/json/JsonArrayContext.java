/*
 * Wraps a JSON array that is held under a key in a parent context, so that path lookups, value
 * filters and edits can reach its items. Each item is wrapped in turn through toMutationContext
 * with no key, and each call works on those wrappers. Replace and remove go through the parent,
 * which edits its own storage. Items are matched to one another with equals.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.patch.AttributeFilterEvaluationVisitor;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.Iterator;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;

import org.antlr.v4.runtime.tree.ParseTree;

public class JsonArrayContext extends JsonElementContext {

	/**
	 * The key under which the parent holds this array. replace and remove use it to find this
	 * array in the parent.
	 */
	private final String key;
	private final JsonElementContext parent;
	private final JSONArray jsonArray;

	public JsonArrayContext(String key, JsonElementContext parent, JSONArray jsonArray) {
		this.key = Objects.requireNonNull(key);
		this.parent = Objects.requireNonNull(parent);
		this.jsonArray = Objects.requireNonNull(jsonArray);
	}

	@Override
	public Object getValue() {
		return jsonArray;
	}

	@Override
	public List<MutationContext> getElementByKey(String key) {
		List<MutationContext> list = List.empty();
		// Each item that wraps as a container adds its own value for the key, which may be none.
		// Any other item is added as itself whatever the key. For example,
		// [{"value":"a"},{"type":"x"},"b"] with key "value" gives contexts for "a" and "b".
		for (int idx = 0; idx < jsonArray.length(); idx++) {
			MutationContext arrayItem = toMutationContext(Option.none(), jsonArray.get(idx));
			if (arrayItem instanceof MutationContainerContext) {
				List<MutationContext> arrayValues = ((MutationContainerContext) arrayItem).getElementByKey(key);
				list = (List<MutationContext>) list.appendAll(arrayValues);
			} else {
				list = list.append(arrayItem);
			}
		}
		return List.ofAll(list);
	}

	@Override
	public List<MutationContext> getByValueSelectionFilter(ParseTree filter) {
		// Primitive items are dropped. A container item is kept only when the filter visitor
		// returns true for it.
		return List.ofAll(Iterator.ofAll(jsonArray.iterator()))
				.map(arrayElement -> toMutationContext(Option.none(), arrayElement))
				.filter(mc -> mc instanceof MutationContainerContext)
				.filter(mc -> new AttributeFilterEvaluationVisitor(mc).visit(filter));
	}

	@Override
	public boolean evaluate(String operator, String criteria) {
		return false;
	}

	@Override
	public Validation<ValidationError, Void> insertValue(Seq<String> path, Object value) {
		final String thisKey = path.head();
		final Seq<String> tail = path.tail();

		// When the path has one segment left, the value is added as a new item and the head key is
		// not used. For example, path ["emails"] turns [x] into [x, value].
		if (tail.isEmpty()) {
			jsonArray.put(value);
			return Validation.valid(null);
		} else {
			// An empty array gets one empty object first so the rest of the path has somewhere to
			// land. For example, path ["emails","type"] on [] gives [{"type":value}].
			if (jsonArray.length() == 0) {
				jsonArray.put(new JSONObject());
			}
			// Insert into every element of the array
			for (int i = 0; i < jsonArray.length(); i++) {
				final Object item = jsonArray.get(i);
				final MutationContext mc = toMutationContext(Option.none(), item);
				final Validation<ValidationError, Void> v;
				if (mc instanceof MutationContainerContext) {
					v = ((MutationContainerContext) mc).insertValue(tail, value);
				} else {
					v = Validation.invalid(new ValidationError(ScimErrorType.INVALID_PATH, String
							.format("%s along path %s is a primitive value, further insertion not possible",
									thisKey, path.mkString("."))));
				}

				// The loop stops at the first error. Items handled before that point stay changed.
				if (v.isInvalid()) {
					return v;
				}
			}
			return Validation.valid(null);
		}
	}

	@Override
	public Validation<ValidationError, Void> addValue(Object newValue) {
		// A JSONArray value has its items added one by one. Any other value is added as a single
		// item.
		addValueToJsonArray(jsonArray, newValue);
		return Validation.valid(null);
	}

	@Override
	public Validation<ValidationError, Void> replace(Object value) {
		// The array is removed from the parent before the new one is added. That makes the
		// parent's addValue put a new array under the key instead of adding to the old one.
		if (!(value instanceof JSONArray)) {
			return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
					key + "can't be replaced: Value must be JSONArray, found: " + value.getClass().getSimpleName()));
		}
		parent.removeDescendant(Option.of(key), jsonArray);
		JSONObject newValue = new JSONObject().put(key, value);
		return parent.addValue(newValue);
	}

	@Override
	Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value) {
		// The key is ignored. Every item equal to oldValue is replaced, duplicates included.
		for (int i = 0; i < jsonArray.length(); i++) {
			Object o = jsonArray.get(i);
			if (o.equals(oldValue)) {
				jsonArray.put(i,  value);
			}
		}
		return Validation.valid(null);
	}

	@Override
	Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value) {
		// Every item equal to the value is removed, not only the first one.
		java.util.Iterator<Object> it = jsonArray.iterator();
		while (it.hasNext()) {
			if (it.next().equals(value)) {
				it.remove();
			}
		}
		return Validation.valid(null);
	}

	@Override
	public Validation<ValidationError, Void> remove() {
		return parent.removeDescendant(Option.of(key), jsonArray);
	}

	@Override
	public String toString() {
		return "JsonArrayContext{" +
				"key='" + key + '\'' +
				'}';
	}
}
