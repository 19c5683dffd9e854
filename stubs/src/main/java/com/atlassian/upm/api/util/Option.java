// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.function.Function;

/** A value that may be absent. */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    /** some(value) when value is not null, otherwise none(). */
    public static <T> Option<T> option(T value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }

    public <U> Option<U> map(Function<? super T, ? extends U> f) {
        return value != null ? option(f.apply(value)) : none();
    }

    public <U> Option<U> flatMap(Function<? super T, Option<U>> f) {
        return value != null ? f.apply(value) : none();
    }

    @Override
    public String toString() {
        return value != null ? "some(" + value + ")" : "none()";
    }
}
