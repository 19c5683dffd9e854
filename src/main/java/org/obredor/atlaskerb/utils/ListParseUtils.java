/*
 * Splits delimited text into trimmed, non-empty parts and joins string collections back into
 * delimited text, using vavr function fields that the public static methods delegate to. Every
 * parser goes through parseFromStringWithSeparator, and the typed variants use andThen to turn its
 * CharSeq results into Java sets, lists or arrays; every joiner goes through
 * listToSeparatedString. Some function fields are composed from fields declared above them during
 * class initialisation, so that declaration order must be kept or the referenced field is still
 * null. Null input parses to an empty result and a null iterable joins to "".
 */
package org.obredor.atlaskerb.utils;

import com.google.common.collect.Lists;

import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

import java.util.Set;

public final class ListParseUtils {
    /**
     * Returns true as soon as some element of oneList equals some element of otherList, checking
     * pairs one by one, so the cost grows with the product of the two sizes; an empty list on
     * either side gives false.
     */
    public static boolean isListIntersection(final List<String> oneList, final List<String> otherList) {
        return oneList.exists(oneElement ->
                List.ofAll(otherList).exists(otherElement ->
                        oneElement.equals(otherElement))
        );
    }

    /**
     * CharSeq.split treats separator.value as a regular expression, and a null string becomes an
     * empty List through Option instead of failing. Example: " a, ,b " with the comma literal
     * splits into " a", " ", "b ", trims them to "a", "", "b" and keeps "a" and "b".
     */
    public static Seq<CharSeq> parseFromStringWithSeparator(final String separatedString, KssoStringUtils.StringLiteral separator) {
        return parseFromStringWithSeparator.apply(separatedString, separator);
    }

    // Splits on the separator, trims each part and drops empty parts
    private static final Function2<String, KssoStringUtils.StringLiteral, Seq<CharSeq>> parseFromStringWithSeparator =
            (separatedString, separator) ->
                    Option.of(separatedString)
                            .map(CharSeq::of)
                            .map(cs -> cs.split(separator.value))
                            .getOrElse(List.empty())
                            .map(CharSeq::trim)
                            .filter(cs -> !cs.isEmpty());

    public static Seq<CharSeq> parseFromCommaSeparated(String commaSeparated) {
        return parseFromCommaSeparated.apply(commaSeparated);
    }

    private static final Function1<String, Seq<CharSeq>> parseFromCommaSeparated = commaSeparated ->
            parseFromStringWithSeparator(commaSeparated, KssoStringUtils.StringLiteral.COMMA);

    public static Set<String> parseSetFromCommaSeparated(String commaSeparated) {
        return parseSetFromCommaSeparated.apply(commaSeparated);
    }

    /**
     * Duplicates collapse in the Java set, and its iteration order need not match the input order.
     */
    private static final Function1<String, Set<String>> parseSetFromCommaSeparated =
            ListParseUtils.parseFromCommaSeparated
                    .andThen(seq -> seq.map(CharSeq::toString).toJavaSet());

    public static String[] parseArrayFromCommaSeparated(String commaSeparated) {
        return parseArrayFromCommaSeparated.apply(commaSeparated);
    }

    /**
     * Keeps input order and duplicates, unlike the set variant.
     */
    private static final Function1<String, String[]> parseArrayFromCommaSeparated =
            ListParseUtils.parseFromCommaSeparated
                    .andThen(seq -> seq.map(CharSeq::toString).toJavaList().toArray(new String[0]));

    public static java.util.List<String> parseListFromCommaSeparated(String commaSeparated) {
        return parseListFromCommaSeparated.apply(commaSeparated);
    }

    /**
     * Built on the set parser rather than the sequence parser, so "b,a,b" yields two elements
     * whose order follows the set, not the input.
     */
    private static final Function1<String, java.util.List<String>> parseListFromCommaSeparated =
            ListParseUtils.parseSetFromCommaSeparated
                    .andThen(Lists::newArrayList);

    public static Seq<CharSeq> parseFromNewlines(String lineSeparated) {
        return parseFromNewlines.apply(lineSeparated);
    }

    /**
     * Uses the LINE_SEPARATOR_LOOKUP literal as the split pattern, so blank or whitespace-only
     * lines are dropped like empty comma parts.
     */
    private static final Function1<String, Seq<CharSeq>> parseFromNewlines = lineSeparated ->
            parseFromStringWithSeparator.apply(lineSeparated, KssoStringUtils.StringLiteral.LINE_SEPARATOR_LOOKUP);

    public static Set<String> parseSetFromNewlines(String newlineseparated) {
        return parseSetFromNewlines.apply(newlineseparated);
    }

    public static final Function1<String, Set<String>> parseSetFromNewlines =
            ListParseUtils.parseFromNewlines
                    .andThen(seq -> seq.map(CharSeq::toString).toJavaSet());

    public static List<String> parseListFromNewlines(String newLines) {
        // Composes a new function on every call; the vavr List it returns keeps line order and
        // duplicates.
        return ListParseUtils.parseFromNewlines.andThen(seq -> seq.map(CharSeq::toString).toList()).apply(newLines);
    }

    public static String[] parseArrayFromNewlines(String newlines) {
        return parseArrayFromNewlines.apply(newlines);
    }

    private static final Function1<String, String[]> parseArrayFromNewlines =
            ListParseUtils.parseFromNewlines
                    .andThen(seq -> seq.map(CharSeq::toString).toJavaList().toArray(new String[0]));

    public static String listToSeparatedString(List<String> items, KssoStringUtils.StringLiteral separator) {
        return listToSeparatedString.apply(items, separator);
    }

    /**
     * The separator goes only between neighbouring items, the pieces are concatenated left to
     * right, and trim then strips leading whitespace of the first item and trailing whitespace of
     * the last, leaving inner items untouched. Example: ["a","b","c"] gives "a", separator, "b",
     * separator, "c"; an empty list gives "".
     */
    private static final Function2<List<String>, KssoStringUtils.StringLiteral, String> listToSeparatedString =
            (items, separator) ->
                    items.intersperse(separator.value)
                            .foldLeft("", String::concat)
                            .trim();

    public static String listToStringWithNewlines(List<String> items) {
        return listToSeparatedString.apply(items, KssoStringUtils.StringLiteral.NEW_LINE_SEPARATOR);
    }

    public static String arrayToStringWithNewlines(String[] items) {
        return arrayToStringWithNewlines.apply(items);
    }
    private static final Function1<String[], String> arrayToStringWithNewlines = array ->
            ListParseUtils.listToSeparatedString
                    .apply(List.of(array), KssoStringUtils.StringLiteral.NEW_LINE_SEPARATOR);

    public static String iterableToCommaSeparatedString(Iterable<String> iterable) {
        // Both this Option check and the one inside the function map null to "", so the function
        // never sees null.
        return Option.of(iterable).map(iterableToCommaSeparatedString).getOrElse("");
    }

    private static final Function1<Iterable<String>, String> iterableToCommaSeparatedString = iterable ->
            Option.of(iterable)
                    .map(itr -> ListParseUtils.listToSeparatedString.apply(List.ofAll(itr), KssoStringUtils.StringLiteral.COMMA))
                    .getOrElse("");

    public static String iterableToCommaSeparatedAndSpacedString(Iterable<String> iterable) {
        return iterableToCommaSeparatedAndSpacedString.apply(iterable);
    }

    /**
     * Same as the comma joiner but puts the COMMA_AND_SPACE literal between items.
     */
    private static final Function1<Iterable<String>, String> iterableToCommaSeparatedAndSpacedString = iterable ->
            Option.of(iterable)
                    .map(itr -> ListParseUtils.listToSeparatedString.apply(List.ofAll(itr), KssoStringUtils.StringLiteral.COMMA_AND_SPACE))
                    .getOrElse("");


}
