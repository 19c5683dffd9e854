/*
 * Applies configured regex pattern and replacement pairs to a username, and checks such pairs
 * without a real username. A replacement may put \L or \U in front of a run of group references.
 * transformReplacementCasingRules rewrites these into marker tokens, the regex replacement copies
 * the markers into its output, and changeCasing strips them while lower- or upper-casing the text
 * between them. transformUsernameWithIndex tries the pairs in order and keeps the first non-blank
 * result, while regexTransformPairToResult packages the input, result and error for each single
 * pair.
 */
package org.obredor.atlaskerb;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.obredor.atlaskerb.regextranformation.RegexTransformationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserMappingUtils {
    private static final Logger log = LoggerFactory.getLogger(UserMappingUtils.class);

    /**
     * There are three outcomes. If both fields are blank, the result and the error are both "",
     * which counts as a valid empty row. If only one is blank, the result is null and an error
     * message is set. Otherwise the regex runs, and any exception becomes the error message with a
     * null result. A pattern that doesn't match the whole input gives a null result and a null
     * error.
     */
    public static RegexTransformationResult regexTransformPairToResult(String textInput, String regexPattern, String regexReplacement) {
        String transformedUsername = null;
        String regexErrorMessage = null;

        // both empty -> valid, do nothing
        if (StringUtils.isBlank(regexPattern) && StringUtils.isBlank(regexReplacement)) {
            transformedUsername = "";
            regexErrorMessage = "";
        } else if (StringUtils.isBlank(regexPattern) || StringUtils.isBlank(regexReplacement)) {
            regexErrorMessage  = "Both fields must have a value";
        } else {
            try {
                transformedUsername = interpretRegexAndReplace(textInput, regexPattern, regexReplacement);
            } catch (Exception e) {
                regexErrorMessage  = e.getMessage();
            }
        }

        return new RegexTransformationResult(textInput, transformedUsername, regexErrorMessage, regexPattern, regexReplacement);
    }

    private static Either<String, Boolean> validateRegex(String regexPattern, String regexReplacement) {
        final Pattern pattern;
        try {
            // Compiling first lets a syntax error report the PatternSyntaxException description
            // instead of a generic message.
            pattern = Pattern.compile(regexPattern);
        } catch (PatternSyntaxException pse) {
            return Either.left("Invalid expression: " + pse.getDescription());
        }

        String transformedReplacement = UserMappingUtils.transformReplacementCasingRules(regexReplacement);
        // Replacing against the empty string puts the casing markers into the text without a real
        // username. "(?:pattern)?" has the same groups and always matches the empty string, so a
        // group reference with no such group always throws here and becomes a Left message.
        String textReplaced;
        try {
            textReplaced = Pattern.compile("(?:" + regexPattern + ")?").matcher("").replaceFirst(transformedReplacement);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return Either.left("Invalid replacement: " + e.getMessage());
        }

        // test trying to change casing to avoid break-points here
        try{
            // The builder is thrown away; the only thing checked is whether changeCasing throws.
            changeCasing(textReplaced, new StringBuilder());
        }catch (Exception e){
            return Either.left("Unable to change casing for username: " + textReplaced);
        }
        return Either.right(true);
    }

    /**
     * Returns one Either per tuple, in input order, so each error lines up with the row it came
     * from.
     */
    public static List<Either<String, Boolean>> validateRegexTransformations(List<Tuple2<String, String>> regexTuples) {
        return regexTuples.map(tuple -> validateRegex(tuple._1(), tuple._2()));
    }

    /**
     * Every pair is applied to the same input and each one gives a result, including pairs that
     * don't match. transformUsername, by contrast, stops at the first hit.
     */
    public static java.util.List<RegexTransformationResult> regexTransformations(String textInput, java.util.List<Pair<String, String>> regexTuples) {
        return regexTuples.stream()
                .map((Pair<String, String> pair) -> regexTransformPairToResult(textInput, pair.getLeft(), pair.getRight()))
                .collect(Collectors.toList());
    }

    /**
     * Converts the commons Pair list to vavr tuples and drops the index. The Optional is empty
     * when no pair gives a non-blank result.
     */
    public static Optional<String> transformUsername(String username, java.util.List<Pair<String, String>> regexTuples) {
        return transformUsernameWithIndex(username, List.ofAll(regexTuples).map(pair -> Tuple.of(pair.getLeft(), pair.getRight())))
                .map((Tuple2<Integer, String> tuple) -> tuple.apply((index, result) -> result))
                .toJavaOptional();
    }

    public static Option<Tuple2<Integer, String>> transformUsernameWithIndex(String username, List<Tuple2<String, String>> regexTuples) {
        int index = 0;
        for (Tuple2<String, String> regexTuple : regexTuples) {
            String result = regexTransformPairToResult(username, regexTuple._1, regexTuple._2).getResult();
            if (StringUtils.isNotBlank(result)) {
                return Option.of(Tuple.of(index, result));
            }
            index++;
        }
        return Option.none();
    }

    /**
     * These tokens are added by transformReplacementCasingRules and removed by changeCasing. Any
     * occurrence of them in the replaced text is treated as a marker.
     */
    private static final String lowerStart = "_lower_case_start_";
    private static final String lowerEnd = "_lower_case_end_";
    /**
     * Inside replaceAll, the Java literal "\\\\L" is the regex \\L, which matches a literal
     * backslash followed by L in the replacement text.
     */
    private static final String patternLower = "\\\\L";
    private static final String upperStart = "_upper_case_start_";
    private static final String upperEnd = "_upper_case_end_";
    private static final String patternUpper = "\\\\U";

    /**
     * The pattern must match the whole text, otherwise the result is null. Errors from compiling
     * the pattern or from replaceFirst propagate to regexTransformPairToResult. Only a casing
     * failure is caught here, and it falls back to the replaced text with the markers still in it.
     */
    private static String interpretRegexAndReplace(String text, String regexPattern, String regexReplacement){
        String transformedReplacement = transformReplacementCasingRules(regexReplacement);

        Matcher m = Pattern.compile(regexPattern).matcher(text);
        if (!m.matches()) {
            return null;
        } else {
            String textReplaced = m.replaceFirst(transformedReplacement);
            StringBuilder newText = new StringBuilder();
            try{
                newText = changeCasing(textReplaced, newText);
            }catch (Exception e){
                log.warn("Unable to change casing for username: " + textReplaced);
                return textReplaced;
            }
            return newText.toString();
        }
    }

    private static String transformReplacementCasingRules(String regexReplacement) {
        // A run of group references such as \L$1$2 is wrapped once as a whole, so "\L$1$2"
        // becomes lowerStart+"$1$2"+lowerEnd. Only
        // single-digit group numbers are recognised.
        String transformedLower = regexReplacement.replaceAll(patternLower+"((?:\\$[\\d])+)", lowerStart+"$1"+lowerEnd);
        // The \U rewrite runs on the output of the \L rewrite. Example: "\U$1.$2" becomes
        // upperStart+"$1"+upperEnd+".$2", because the "." ends the run of references.
        return transformedLower.replaceAll(patternUpper+"((?:\\$[\\d])+)", upperStart+"$1"+upperEnd);
    }

    /**
     * Runs two passes, lower then upper. Each pass splits on the start token; within each piece,
     * the text before the first end token is case-converted and the rest is appended unchanged.
     * Example: "x"+lowerStart+"BOB"+lowerEnd+"Y" splits into "x" and "BOB"+lowerEnd+"Y", which
     * gives "xbobY". The tokens contain only letters and underscores, so split treats them as
     * literal text.
     */
    private static @NonNull StringBuilder changeCasing(String textReplaced, StringBuilder newText) {
        String[] splitted = textReplaced.split(lowerStart);
        for (String part : splitted) {
            if (part.contains(lowerEnd)) {
                String[] parts2 = part.split(lowerEnd);
                for(int i = 0; i < parts2.length; i++){
                    if (i == 0) {
                        newText.append(parts2[i].toLowerCase());
                    } else {
                        newText.append(parts2[i]);
                    }
                }
            } else {
                newText.append(part);
            }
        }
        // The upper pass reads the lower pass's output and writes into a fresh builder, so the
        // builder the caller passed in ends up holding only the lower-pass text.
        splitted = newText.toString().split(upperStart);
        newText = new StringBuilder();
        for (String part : splitted) {
            if (part.contains(upperEnd)) {
                String[] parts2 = part.split(upperEnd);
                for(int i = 0; i < parts2.length; i++){
                    if (i == 0) {
                        newText.append(parts2[i].toUpperCase());
                    } else {
                        newText.append(parts2[i]);
                    }
                }
            } else {
                newText.append(part);
            }
        }
        return newText;
    }

}
