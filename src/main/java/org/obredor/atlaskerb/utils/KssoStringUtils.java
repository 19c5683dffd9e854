package org.obredor.atlaskerb.utils;

import io.vavr.Function1;
import io.vavr.Predicates;
import io.vavr.collection.CharSeq;
import io.vavr.control.Try;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public class KssoStringUtils {

    public enum StringLiteral {
        EMPTY_STRING(""),
        MULTIPLE_WHITESPACE_LOOKUP ("\\s+"),
        COMMA (","),
        LINE_SEPARATOR_LOOKUP("\\R+"),
        /**
         * Platform dependent, so text joined with this value differs between operating systems.
         */
        NEW_LINE_SEPARATOR(System.lineSeparator()),
        SINGLE_SPACE(" "),
        COMMA_AND_SPACE(COMMA.value + SINGLE_SPACE.value),
        REGEX_PREFIX("^"),
        REGEX_SUFFIX("$"),
        PUNCTUATION(".");

        public final String value;

        StringLiteral (String value) {
            this.value = value;
        }

        CharSeq charSeq () {
            return CharSeq.of(this.value);
        }

        /**
         * Returns only the first character; an empty value such as EMPTY_STRING throws.
         */
        Character character () {
            return CharSeq.of(this.value)
                    .get();
        }
    }

    /**
     * Check to test for whether a String acts as a regular expression pattern
     */
    public static final Predicate<CharSeq> isCompilingRegex =
            cs -> Try.of(
                    () -> Pattern.compile(cs.mkString())
            )
            .isSuccess();

    /**
     * Check to test for whether a String starts with regular expression prefix
     */
    public static final Predicate<CharSeq> isPrefixedRegex = cs ->
            cs.startsWith(StringLiteral.REGEX_PREFIX.charSeq());

    /**
     * Check to test for whether a String ends with regular expression suffix
     */
    public static final Predicate<CharSeq> isSuffixedRegex = cs ->
            cs.endsWith(StringLiteral.REGEX_SUFFIX.charSeq());

    /**
     * Regular expression patterns that compile and carry both prefix and suffix character.
     * No constraint is put on what they bind.
     */
    public static final Predicate<CharSeq> isValidPrefixAndSuffixRegex =
            Predicates.allOf(
                    isCompilingRegex,
                    isPrefixedRegex,
                    isSuffixedRegex
            );

    public static CharSeq removeAllSpaces (CharSeq charSeq) {
        return removeAllSpaces.apply(charSeq);
    }

    /**
     * Removes every whitespace run, including inner ones: "1. 2" becomes "1.2".
     */
    public static final Function1<CharSeq, CharSeq> removeAllSpaces =
            charSeq ->
                    charSeq.replaceAll(
                            StringLiteral.MULTIPLE_WHITESPACE_LOOKUP.value,
                            StringLiteral.EMPTY_STRING.value
                    );

    public static String removeAllSpaces (String str) {
        return removeAllSpacesFromString.apply(str);
    }

    public static final Function1<String, String> removeAllSpacesFromString =
            string ->
                removeAllSpaces.apply(CharSeq.of(string))
                        .mkString();


}
