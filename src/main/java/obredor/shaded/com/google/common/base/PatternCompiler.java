/*
 * Abstracts compiling a regex string into a CommonPattern and reporting whether the engine is
 * PCRE-like.
 */
package obredor.shaded.com.google.common.base;

import obredor.shaded.com.google.common.annotations.GwtIncompatible;

@ElementTypesAreNonnullByDefault
@GwtIncompatible
interface PatternCompiler {

	CommonPattern compile(String pattern);

	boolean isPcreLike();
}
