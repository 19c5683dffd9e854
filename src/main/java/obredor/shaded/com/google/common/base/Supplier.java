/*
 * Supplier that extends java.util.function.Supplier, redeclaring get only to add nullness and
 * ignorable-return annotations, so it fits wherever either type is expected.
 */
package obredor.shaded.com.google.common.base;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import obredor.shaded.com.google.common.annotations.GwtCompatible;

import org.checkerframework.checker.nullness.qual.Nullable;

@ElementTypesAreNonnullByDefault
@GwtCompatible
@FunctionalInterface
public interface Supplier<T extends @Nullable Object> extends java.util.function.Supplier<T> {

	@CanIgnoreReturnValue
	@ParametricNullness
	@Override
	T get();

}
