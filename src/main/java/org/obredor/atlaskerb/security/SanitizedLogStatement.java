/*
 * Wraps a log message with its CR and LF characters removed, so a single call cannot write extra
 * log lines. andThenLog hands the cleaned text to a logger when cleaning succeeded, orElseLog
 * hands over the failure otherwise, and both return this so the two can be chained.
 */
package org.obredor.atlaskerb.security;

import io.vavr.control.Try;

import java.util.function.Consumer;

public class SanitizedLogStatement {

    private final Try<String> logString;

    private SanitizedLogStatement(final String nonSanitizedLogStatement) {
        // "a\r\nb" becomes "ab". A null String makes replaceAll throw, so the Try holds a failure
        // and only orElseLog fires.
        this.logString = Try.of(() -> nonSanitizedLogStatement.replaceAll("[\\r\\n]+", ""));
    }

    private SanitizedLogStatement(final Object nonSanitizedLogStatement) {
        // String.valueOf renders null as "null", so on this path a null object still yields a
        // loggable line.
        this.logString = Try.of(() -> String.valueOf(nonSanitizedLogStatement))
                .mapTry(str -> str.replaceAll("[\\r\\n]+", ""));
    }

    public static SanitizedLogStatement of(final String nonSanitizedLogStatement) {
        return new SanitizedLogStatement(nonSanitizedLogStatement);
    }

    public static SanitizedLogStatement of(final Object nonSanitizedLogStatement) {
        return new SanitizedLogStatement(nonSanitizedLogStatement);
    }

    public SanitizedLogStatement andThenLog(Consumer<String> logMethod) {
        logString.onSuccess(logMethod);
        return this;
    }

    public SanitizedLogStatement orElseLog(Consumer<? super Throwable> logMethod) {
        logString.onFailure(logMethod);
        return this;
    }

}
