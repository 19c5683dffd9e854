/*
 * Provides a small error value type and an unchecked exception; the error type renders its text in
 * the "[code] message" form built by createErrorMessage.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.control.Option;

import java.util.Objects;

public class ErrorUtils {

    static public KssoError createKssoError(String code, String message) {
        return new KssoError(code, message);
    }

    static public String createErrorMessage(String code, String message) {
        return String.format("[%s] %s", code, message);
    }

    public static class KssoError {

        public final String code;
        public final String message;

        /**
         * Nulls are replaced with defaults, so a fully null error prints "[-1] Error message"; the
         * constructor is package-private, so other packages must use createKssoError.
         */
        KssoError(String code, String message) {
            this.code = Option.of(code).getOrElse("-1");
            this.message = Option.of(message).getOrElse("Error message");
        }

        @Override
        public String toString() {
            return createErrorMessage(code, message);
        }

        public String asMessage() {
            return createErrorMessage(code, message);
        }

        /**
         * Value equality on code and message; the getClass check makes a subclass instance unequal
         * to a plain KssoError.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KssoError that = (KssoError) o;
            return Objects.equals(code, that.code) && Objects.equals(message, that.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, message);
        }
    }

    /**
     * Unchecked, so it propagates without throws clauses.
     */
    public static class KssoException extends RuntimeException {

        public KssoException(String msg) {
            super(msg);
        }

        public KssoException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
