/*
 * Small shared helpers: null-tolerant wrappers for vavr collections, random identifiers, and coded
 * error messages.
 */
package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

class Util {
    // Null safety utils
    static <K, V> HashMap<K, V> nullSafe(HashMap<K, V> data) {
        // A null map becomes empty, and entries whose key or value is null are dropped.
        return Option.of(data)
                .getOrElse(HashMap::empty)
                .filter((a, b) -> a != null && b != null);
    }

    static <T> List<T> nullSafe(List<T> data) {
        return Option.of(data)
                .getOrElse(List::empty)
                .filter(Objects::nonNull);
    }

    static String UUID() {
        return java.util.UUID.randomUUID().toString();
    }

    // Error message prefixed with an error code
    static String createErrorMessage(String code, String message) {
        // For example, ("OIDC-X", "msg") gives "[OIDC-X] msg".
        return String.format("[%s] %s", code, message);
    }
}
