/*
 * Wraps a JSON object as a node in a document tree that can be changed. Each node has an optional
 * key and an optional parent, and the root has neither. Key lookups return one child context, and
 * filters pick out child objects. insertValue walks a path and creates missing objects along the
 * way, while addValue merges new keys in. replace and remove ask the parent to change the slot
 * that holds this object.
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

public class JsonContainerContext extends JsonElementContext {
	/**
	 * Both are none for a root built with the one-argument constructor. For a root, replace fails
	 * and remove changes nothing.
	 */
	private final Option<String> maybeKey;
	private final Option<JsonElementContext> parent;
	protected final JSONObject jsonObject;

	public JsonContainerContext(JSONObject jsonObject) {
		this(Option.none(), Option.none(), jsonObject);

	}

	public JsonContainerContext(Option<String> maybeKey, Option<JsonElementContext> parent, JSONObject jsonObject) {
		this.maybeKey = Objects.requireNonNull(maybeKey);
		this.parent = Objects.requireNonNull(parent);
		this.jsonObject = Objects.requireNonNull(jsonObject);
	}

	@Override
	public Object getValue() {
		return jsonObject;
	}

	@Override
	public List<MutationContext> getElementByKey(String key) {
		// opt gives null for a missing key, so the result is an empty list. Otherwise the list
		// holds one element.
		return Option.of(jsonObject.opt(key))
				.map(value -> toMutationContext(Option.of(key), value))
				.toList();
	}

		@Override
		public List<MutationContext> getByValueSelectionFilter(ParseTree filter) {
			// The object's keys are iterated. Only values that are containers and that pass the
			// filter are kept.
			return  List.ofAll(Iterator.ofAll(jsonObject.iterator()))
					.map(key -> toMutationContext(Option.of(key), jsonObject.get(key)))
					.filter(mc -> mc instanceof MutationContainerContext)
					.filter(mc -> new AttributeFilterEvaluationVisitor(mc).visit(filter));
	}

	@Override
	public boolean evaluate(String operator, String criteria) {
		// Only leaf contexts can be compared with an operator. A container throws instead.
		throw new RuntimeException("evaluate called on container context");
	}

	@Override
	public Validation<ValidationError, Void> insertValue(Seq<String> path, Object value) {
		String thisKey = path.head();
		Seq<String> tail = path.tail();

		// The last segment overwrites the key. For a missing middle key an empty object is created
		// first. For example, path ["name","givenName"] on {} gives {"name":{"givenName":value}}.
		if (tail.isEmpty()) {
			jsonObject.put(thisKey, value);
			return Validation.valid(null);
		} else {
			final Object opt = jsonObject.opt(thisKey);
			if (opt == null) {
				JSONObject container = new JSONObject();
				jsonObject.put(thisKey, container);
				// The cast holds because toMutationContext turns a JSONObject into a
				// JsonContainerContext.
				JsonContainerContext next = (JsonContainerContext) toMutationContext(Option.of(thisKey), container);
				return next.insertValue(tail, value);
			} else {
				// An existing array passes the rest of the path to JsonArrayContext, which inserts
				// into every item. A primitive gives INVALID_PATH.
				final MutationContext mc = toMutationContext(Option.of(thisKey), opt);
				if (mc instanceof MutationContainerContext) {
					return ((MutationContainerContext) mc).insertValue(tail, value);
				}
				return Validation.invalid(new ValidationError(ScimErrorType.INVALID_PATH, String.format("%s along path %s is a primitive value, further insertion not possible", thisKey, path.mkString("."))));
			}
		}
	}

	@Override
	public Validation<ValidationError, Void> addValue(Object value) {
		// The values are merged key by key. If the existing value is an array, the new value is
		// added to it. Otherwise the new value overwrites it. For example,
		// {"emails":[a],"title":"x"} merged with {"emails":[b],"title":"y"} gives
		// {"emails":[a,b],"title":"y"}.
		if (!(value instanceof JSONObject)) {
			return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, String.format("'%s': value must be JSONObject. Found: %s", maybeKey, value.getClass().getSimpleName())));
		}
		final JSONObject newJsonObject = (JSONObject) value;
		final java.util.Iterator<String> keys = newJsonObject.keys();
		keys.forEachRemaining(key -> {
			final Object existingValue = jsonObject.opt(key);
			final Object newValue = newJsonObject.get(key);
			if (existingValue instanceof JSONArray) {
				addValueToJsonArray((JSONArray) existingValue, newValue);
			} else {
				jsonObject.put(key, newValue);
			}
		});

		return Validation.valid(null);
	}

	@Override
	public Validation<ValidationError, Void> replace(Object newValue) {
		if (!(newValue instanceof JSONObject)) {
			return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
					"'" + maybeKey + "': value must be JSONObject. Found: " + newValue.getClass().getSimpleName()));
		}
		// A parent object sets this object's key to the new value. A parent array swaps out the
		// items equal to this object.
		return (parent.map(p -> p.replaceDescendant(maybeKey, jsonObject, newValue))).getOrElse(() -> Validation.invalid(new ValidationError(ScimErrorType.INVALID_PATH, "Can't replace value for root container context (user or group)." )));
	}

	@Override
	Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value) {
		// The key must be present, and oldValue is not used. removeDescendant below relies on the
		// key in the same way.
		jsonObject.put(maybeKey.get(), value);
		return  Validation.valid(null);

	}

	@Override
	Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value) {
		jsonObject.remove(maybeKey.get());
		return Validation.valid(null);
	}

	@Override
	public Validation<ValidationError, Void> remove() {
		// A root has no parent, so nothing is removed, yet the result is still valid.
		parent.peek(p -> p.removeDescendant(maybeKey, jsonObject));
		return Validation.valid(null);
	}

	@Override
	public String toString() {
		return "JsonContainerContext{" +
				"maybeKey=" + maybeKey +
				'}';
	}
}
