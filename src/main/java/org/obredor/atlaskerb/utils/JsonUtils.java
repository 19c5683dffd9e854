package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers for values in JSON sent by the admin pages.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The enum constant named by the string at key; empty when the object or key is missing, the
     * value is null, or no constant has that name.
     */
    public static <E extends Enum<E>> Option<E> getEnumFromJSONObject(Class<E> enumClass, String key, JSONObject json) {
        // Names must match the constant exactly. For an enum with RED, "red" gives empty. Try
        // turns valueOf's IllegalArgumentException into empty.
        return Option.of(json)
                .flatMap(object -> Option.of(object.optString(key, null)))
                .flatMap(name -> Try.of(() -> Enum.valueOf(enumClass, name)).toOption());
    }

    /**
     * The strings of the array at key, in order and without duplicates; an empty set when the
     * object or key is missing or the value is not an array. Null entries are skipped, other
     * non-string entries are taken as their JSON text.
     */
    public static Set<String> getStringSetFromJSONObject(String key, JSONObject json) {
        Set<String> result = new LinkedHashSet<>();
        // Missing or non-array values both give an empty, never null, set.
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.opt(i);
                // JSONObject.NULL is the one instance org.json uses for JSON null, so an identity
                // check suffices.
                if (value != null && value != JSONObject.NULL) {
                    // LinkedHashSet keeps the first occurrence. Example: ["b","a","b"] gives [b,
                    // a].
                    result.add(value.toString());
                }
            }
        }
        return result;
    }
}
