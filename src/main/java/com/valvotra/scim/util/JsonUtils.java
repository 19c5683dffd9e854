/*
 * Provides helpers for org.json-style values: it turns a JSONArray into a vavr Stream, parses ISO
 * instant strings, and makes key-by-key copies of a JSONObject, one of which masks a password
 * field. All the stream helpers share one path. An extractor function is given an index and the
 * array and returns that element as the wanted type. A sequential, non-splitting Spliterator calls
 * the extractor once for each position, from 0 up to the array length.
 */
package com.valvotra.scim.util;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.Function2;
import io.vavr.collection.Iterator;
import io.vavr.collection.Stream;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

public class JsonUtils {

    /**
     * A null argument or any non-array value gives an empty stream, because instanceof is false
     * for null and for other types.
     */
    public static Stream<JSONObject> jsonObjectStream(Object jsonArray) {
        if (jsonArray instanceof JSONArray) {
            return stream((JSONArray) jsonArray, jsonObjectExtractor);
        }
        return Stream.empty();
    }
    /**
     * Element readers passed to stream() take (index, array) and read the element at that index as
     * a JSONObject or a String.
     */
    private static final Function2<Integer, JSONArray, JSONObject> jsonObjectExtractor =
            (i, j) -> j.getJSONObject(i);
    private static final Function2<Integer, JSONArray, String> stringExtractor =
            (i, j) -> j.getString(i);

    public static Stream<String> stringStream(JSONArray array) {
        return stream(array, stringExtractor);
    }

    public static <T> Stream<T> stream(JSONArray array, Function2<Integer, JSONArray, T> elementExtractor) {
        // The false flag asks for a sequential stream, which fits a spliterator that never splits;
        // Stream.ofAll then wraps the Java stream as a vavr Stream.
        return Stream.ofAll(StreamSupport.stream(new JSONArraySpliterator<>(array, elementExtractor), false));
    }
    
    public static Instant dateTimeToInstant(String dateTime) {
		// An unparseable string makes parse throw DateTimeParseException, and Instant.from fails
		// if the parsed fields do not form an instant.
		TemporalAccessor temporalAccessor = DateTimeFormatter.ISO_INSTANT.parse(dateTime);return Instant.from(temporalAccessor);
	}
    
    public static JSONObject copy(JSONObject source) {
        // Gathers every top-level key so that the JSONObject(source, names) constructor carries
        // over the entries for all of them.
        String[] keys = Iterator.<String>ofAll(source.keys())
                .toJavaArray(String[]::new);
        return new JSONObject(source, keys);
    }

    public static JSONObject sanitizedCopy(JSONObject source) {
        JSONObject copy = copy(source);
        // mask the password in the copy
        Object password = copy.opt("password");
        if (password != null) {
            copy.put("password", "****");
        }
        return copy;
    }

    /**
     * Keeps a cursor into the array and advances it by one on each tryAdvance, handing the
     * extracted element to the stream's consumer.
     */
    private static class JSONArraySpliterator<T> implements Spliterator<T> {

        protected final JSONArray jsonArray;
        private final Function2<Integer, JSONArray, T> elementExtractor;
        int index;

        public JSONArraySpliterator(JSONArray jsonArray, Function2<Integer, JSONArray, T> elementExtractor) {
            this.jsonArray = jsonArray;
            this.elementExtractor = elementExtractor;
            this.index = 0;
        }

        @Override
        public boolean tryAdvance(Consumer<? super T> action) {
            // The length is reread on every call; for a three-element array the indices 0, 1 and 2
            // are delivered, and the fourth call returns false.
            if (index < estimateSize()) {
                action.accept(elementExtractor.apply(index++, jsonArray));
                return true;
            }
            return false;
        }

        @Override
        public Spliterator<T> trySplit() {
            return null;  // we don't support splitting
        }

        @Override
        public long estimateSize() {
            return jsonArray.length();
        }

        @Override
        public int characteristics() {
            return Spliterator.SIZED;
        }
    }
}
