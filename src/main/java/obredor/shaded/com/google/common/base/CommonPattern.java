package obredor.shaded.com.google.common.base;

import obredor.shaded.com.google.common.annotations.GwtIncompatible;

/**
 * This package's abstraction of a compiled regular expression, as produced by a PatternCompiler.
 */
@ElementTypesAreNonnullByDefault
@GwtIncompatible
abstract class CommonPattern {
}
