package com.obtetro.jsonmapping;

import io.vavr.control.Try;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps objects to and from org.json values. Every operation returns a Try, so a malformed input
 * or a mapping failure is a value for the caller to handle, never a thrown exception.
 *
 * A class takes part by marking the members to map with {@link JsonProperty}: getters (no
 * arguments) are written, setters (one argument) are filled when reading, fields are used for
 * names no getter or setter covers, and a constructor whose parameters are all annotated is used
 * to create instances when reading. {@link JsonMapper} marks such a class (and lets nested values
 * of that class map the same way). For interfaces, such as entities backed by a proxy, pass the
 * interface as the type so its annotated methods are used.
 */
public final class JsonMapping {

    private JsonMapping() {
    }

    /**
     * Marks a class whose instances are mapped through their {@link JsonProperty} members.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface JsonMapper {
    }

    /**
     * The JSON key of a getter, setter, field or constructor parameter.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
    public @interface JsonProperty {
        String value();
    }

    /**
     * Producing JSON objects: from JSON text, from maps and from mapped objects.
     */
    public static final class Write {

        private Write() {
        }

        /**
         * Parses JSON text holding an object; null, blank or malformed text fails.
         */
        public static Try<JSONObject> stringAsJson(String json) {
            return Try.of(() -> new JSONObject(Objects.requireNonNull(json, "JSON text is null")));
        }

        /**
         * A JSON object with the map's entries; nested maps, collections and arrays become JSON
         * objects and arrays. A null map fails.
         */
        public static Try<JSONObject> mapAsJson(Map<String, ?> map) {
            return Try.of(() -> new JSONObject(Objects.requireNonNull(map, "Map is null")));
        }

        /**
         * Writes the object by its runtime class. Maps are written as maps, objects without any
         * JsonProperty member by their bean getters.
         */
        public static Try<JSONObject> objectAsJson(Object object) {
            // requireNonNull is evaluated before getClass, so a null object fails with this
            // message instead of a bare NullPointerException.
            return Try.of(() -> writeObject(Objects.requireNonNull(object, "Object is null"), object.getClass()));
        }

        /**
         * Writes the object through the JsonProperty members of the given type.
         */
        public static <T> Try<JSONObject> objectAsJson(T object, Class<T> type) {
            // Members come from the given type, not the runtime class, so members only a subclass
            // declares are not written.
            return Try.of(() -> writeObject(Objects.requireNonNull(object, "Object is null"), type));
        }
    }

    /**
     * Reading JSON into maps, files into JSON, and JSON into mapped objects.
     */
    public static final class Read {

        private Read() {
        }

        /**
         * The object's entries as a map, with nested objects as maps and arrays as lists.
         */
        public static Try<Map<String, Object>> mapFromJsonObject(JSONObject json) {
            return Try.of(() -> Objects.requireNonNull(json, "JSON object is null").toMap());
        }

        /**
         * Parses JSON text holding an object whose values are taken as strings; null, blank or
         * malformed text fails.
         */
        public static Try<Map<String, String>> stringMapFromJson(String json) {
            return Write.stringAsJson(json).mapTry(object -> {
                Map<String, String> result = new LinkedHashMap<>();
                for (String key : object.keySet()) {
                    Object value = object.get(key);
                    // A JSON null becomes a Java null, and every other value becomes its text. For
                    // example, 3 gives "3", and a nested object gives its JSON text.
                    result.put(key, value == JSONObject.NULL ? null : value.toString());
                }
                return result;
            });
        }

        /**
         * Reads a UTF-8 file holding one JSON object.
         */
        public static Try<JSONObject> jsonObjectFromFile(File file) {
            // A null file also fails inside the Try. Text holding an array rather than an object
            // fails in the JSONObject constructor.
            return Try.of(() -> new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .mapTry(JSONObject::new);
        }

        /**
         * Creates an instance of the type from the object: through the constructor whose
         * parameters are all JsonProperty-annotated if there is one (missing keys give null, or
         * zero/false for primitives), otherwise through the no-argument constructor (which may be
         * private) followed by filling the annotated setters and fields.
         */
        public static <T> Try<T> valueFromJson(JSONObject json, Class<T> type) {
            return Try.of(() -> readObject(Objects.requireNonNull(json, "JSON object is null"), type));
        }

        /**
         * Sets the instance's annotated setters (or fields) for every key present in the object;
         * keys that are absent leave the current values alone. Fails on the first value that
         * cannot be set, leaving those before it set.
         */
        public static <T> Try<T> populateInstanceFromJson(JSONObject json, T instance, Class<T> type) {
            return Try.of(() -> {
                populate(Objects.requireNonNull(json, "JSON object is null"), Objects.requireNonNull(instance, "Instance is null"), type);
                return instance;
            });
        }
    }

    private static JSONObject writeObject(Object object, Class<?> type) throws ReflectiveOperationException {
        if (object instanceof Map) {
            // Maps are checked before the type, so a map is written by its entries whatever type
            // is passed.
            return new JSONObject((Map<?, ?>) object);
        }
        if (!isMapped(type)) {
            // A JsonMapper class with no annotated members still takes the mapped path and gives
            // an empty object.
            return new JSONObject(object);
        }
        JSONObject json = new JSONObject();
        // getMethods gives only public methods, including inherited and interface ones, so private
        // annotated getters are ignored. Its order is unspecified, so when two getters share a
        // key, which one wins is not fixed.
        for (Method method : type.getMethods()) {
            JsonProperty property = method.getAnnotation(JsonProperty.class);
            if (property != null && method.getParameterCount() == 0 && method.getReturnType() != void.class
                    && !Modifier.isStatic(method.getModifiers()) && !json.has(property.value())) {
                json.put(property.value(), toJsonValue(method.invoke(object)));
            }
        }
        // Fields fill only keys that no getter wrote, so a getter takes precedence over a field
        // with the same key.
        for (Field field : annotatedFields(type)) {
            String name = field.getAnnotation(JsonProperty.class).value();
            if (!json.has(name)) {
                field.setAccessible(true);
                json.put(name, toJsonValue(field.get(object)));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws ReflectiveOperationException {
        if (value == null) {
            // JSONObject.put with null removes the key, so NULL is used to keep the key with a
            // JSON null.
            return JSONObject.NULL;
        }
        if (value instanceof Enum) {
            // This uses name() rather than toString(), so Enum.valueOf in convert reads it back.
            return ((Enum<?>) value).name();
        }
        // Only nested values of a JsonMapper class are written through their JsonProperty members.
        // Other beans go through JSONObject.wrap and its getters.
        if (value.getClass().isAnnotationPresent(JsonMapper.class)) {
            return writeObject(value, value.getClass());
        }
        Object wrapped = JSONObject.wrap(value);
        // wrap gives null for a value it cannot wrap, and that value is written as JSON null.
        return wrapped == null ? JSONObject.NULL : wrapped;
    }

    private static <T> T readObject(JSONObject json, Class<T> type) throws ReflectiveOperationException {
        Constructor<?> creator = null;
        // A constructor qualifies only if it has parameters and all of them carry JsonProperty.
        // The one with the most parameters wins; on a tie the first one found wins, and that order
        // is unspecified.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Parameter[] parameters = constructor.getParameters();
            boolean allAnnotated = parameters.length > 0;
            for (Parameter parameter : parameters) {
                allAnnotated &= parameter.isAnnotationPresent(JsonProperty.class);
            }
            if (allAnnotated && (creator == null || parameters.length > creator.getParameterCount())) {
                creator = constructor;
            }
        }
        if (creator != null) {
            Parameter[] parameters = creator.getParameters();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                String name = parameters[i].getAnnotation(JsonProperty.class).value();
                // opt gives null for a missing key, which convert turns into null, or into zero or
                // false for a primitive.
                arguments[i] = convert(json.opt(name), parameters[i].getType());
            }
            creator.setAccessible(true);
            // Keys that no parameter names are ignored, because setters and fields are not filled
            // after this constructor runs.
            return type.cast(creator.newInstance(arguments));
        }
        // Without a qualifying constructor, a no-argument one is required; without one, this fails
        // with NoSuchMethodException.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T instance = constructor.newInstance();
        populate(json, instance, type);
        return instance;
    }

    private static void populate(JSONObject json, Object instance, Class<?> type) throws ReflectiveOperationException {
        // Each key is set at most once. Setters run first, so a setter takes precedence over a
        // field with the same key.
        Set<String> done = new LinkedHashSet<>();
        for (Method method : type.getMethods()) {
            JsonProperty property = method.getAnnotation(JsonProperty.class);
            // The return type is not checked, so setters that return this also count.
            if (property != null && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
                String name = property.value();
                // has is true for a key holding JSON null. That sets null, or zero or false for a
                // primitive.
                if (json.has(name) && done.add(name)) {
                    method.invoke(instance, convert(json.opt(name), method.getParameterTypes()[0]));
                }
            }
        }
        for (Field field : annotatedFields(type)) {
            String name = field.getAnnotation(JsonProperty.class).value();
            if (json.has(name) && done.add(name)) {
                field.setAccessible(true);
                field.set(instance, convert(json.opt(name), field.getType()));
            }
        }
    }

    private static boolean isMapped(Class<?> type) {
        // Annotated fields declared in superclasses count too.
        if (type.isAnnotationPresent(JsonMapper.class) || !annotatedFields(type).isEmpty()) {
            return true;
        }
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(JsonProperty.class)) {
                return true;
            }
        }
        return false;
    }

    private static List<Field> annotatedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come before superclass fields, so a subclass field wins when both use
        // one key. For an interface the walk stops after one step, because its superclass is null.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(JsonProperty.class) && !Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> target) throws ReflectiveOperationException {
        if (value == null || value == JSONObject.NULL) {
            if (!target.isPrimitive()) {
                return null;
            }
            if (target == boolean.class) {
                return false;
            }
            if (target == char.class) {
                return '\0';
            }
            // The boxed 0 goes through the Number branches below, giving 0L, 0.0, (short) 0 and so
            // on.
            return convert(0, target);
        }
        if (target == String.class) {
            return value.toString();
        }
        if (target == char.class || target == Character.class) {
            // Only the first character is kept, so "abc" gives 'a'. An empty string fails.
            return value instanceof Character ? value : value.toString().charAt(0);
        }
        // In these numeric branches, numbers are narrowed without checks: 3.9 gives 3, and
        // out-of-range values wrap. Text is trimmed and then parsed, so " 42" works but "3.9"
        // fails for an integer type.
        if (target == long.class || target == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (target == int.class || target == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (target == double.class || target == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (target == float.class || target == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
        }
        if (target == short.class || target == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString().trim());
        }
        if (target == byte.class || target == Byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : Byte.parseByte(value.toString().trim());
        }
        if (target == boolean.class || target == Boolean.class) {
            // Only "true", in any case, gives true; "yes" or 1 gives false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
        }
        if (target.isEnum()) {
            // The text must be the exact constant name, so an unknown or differently cased name
            // fails.
            return Enum.valueOf((Class<Enum>) target, value.toString());
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Object and JSONObject targets get the object itself.
            if (target.isAssignableFrom(JSONObject.class)) {
                return object;
            }
            if (Map.class.isAssignableFrom(target)) {
                return object.toMap();
            }
            // Any other class is read recursively, with the same constructor rules.
            return readObject(object, target);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (target.isAssignableFrom(JSONArray.class)) {
                return array;
            }
            // Set is checked before Collection because every Set is a Collection. Elements stay
            // plain maps, lists and scalars and are not converted to the element type.
            if (Set.class.isAssignableFrom(target)) {
                return new LinkedHashSet<>(array.toList());
            }
            if (Collection.class.isAssignableFrom(target)) {
                return array.toList();
            }
        }
        // Other values pass through unchanged. If one does not fit the target, the reflective call
        // or set fails the Try.
        return value;
    }
}
