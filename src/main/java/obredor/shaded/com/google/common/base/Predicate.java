/*
 * Predicate that also is a java.util.function.Predicate: implementations supply apply, and the
 * default test forwards to it, so one instance serves both APIs.
 */
package obredor.shaded.com.google.common.base;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import javax.annotation.CheckForNull;

import obredor.shaded.com.google.common.annotations.GwtCompatible;

import org.checkerframework.checker.nullness.qual.Nullable;

@ElementTypesAreNonnullByDefault
@GwtCompatible
@FunctionalInterface
public interface Predicate<T extends @Nullable Object> extends java.util.function.Predicate<T> {

	@CanIgnoreReturnValue
	boolean apply(@ParametricNullness T input);

	/**
	 * Redeclaring a public Object method adds no abstract method, so lambdas still satisfy this
	 * interface and inherit Object's equals.
	 */
	@Override
	boolean equals(@CheckForNull Object object);

	@Override
	default boolean test(@ParametricNullness T t) {
		return apply(t);
	}

}
