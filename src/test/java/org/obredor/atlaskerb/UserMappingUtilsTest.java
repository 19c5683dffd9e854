/*
 * Checks the rules that turn a Kerberos client principal into a user name. Each rule is a (regex,
 * replacement) pair, and rules are tried in list order. The first test covers which rule wins and
 * the case markers; the second covers how bad or half-filled rules are reported as errors.
 */
package org.obredor.atlaskerb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import io.vavr.Tuple;
import io.vavr.collection.List;

/** The user-name mapping rules the Kerberos login (job 1) applies to a client principal. */
class UserMappingUtilsTest {

    @Test
    void firstRuleGivingANameWinsAndCasingMarkersApply() {
        List<io.vavr.Tuple2<String, String>> rules = List.of(Tuple.of("", ""), Tuple.of("(.*)@OTHER\\.ORG", "$1"),
                Tuple.of("(.*)@EXAMPLE\\.COM", "\\L$1"), Tuple.of("(.*)", "fallback"));
        assertEquals(Tuple.of(2, "alice"), UserMappingUtils.transformUsernameWithIndex("ALICE@EXAMPLE.COM", rules).get());
        // Nothing else matches bob@ELSEWHERE, so the catch-all rule 3 supplies its literal
        // replacement.
        assertEquals(Tuple.of(3, "fallback"), UserMappingUtils.transformUsernameWithIndex("bob@ELSEWHERE", rules).get());
        // Here \U upcases the captured "bob", and the test expects the trailing "-x" to come out
        // unchanged.
        assertEquals("BOB-x", UserMappingUtils.regexTransformPairToResult("bob@R", "(.*)@R", "\\U$1-x").getResult());
    }

    @Test
    void halfRulesAndBadExpressionsGiveErrorsNotNames() {
        // A blank replacement counts as an empty field.
        assertEquals("Both fields must have a value", UserMappingUtils.regexTransformPairToResult("a@R", "(.*)", " ").getErrorMessage());
        // An unclosed group makes the pattern uncompilable, which yields no result.
        assertNull(UserMappingUtils.regexTransformPairToResult("a@R", "(.*", "$1").getResult());
        assertTrue(UserMappingUtils.validateRegexTransformations(List.of(Tuple.of("(.*", "$1"))).get(0).getLeft().startsWith("Invalid expression"));
        // A replacement that refers to group 2 when the pattern has only one group is rejected as
        // well.
        assertTrue(UserMappingUtils.validateRegexTransformations(List.of(Tuple.of("(.*)@R", "$2"))).get(0).isLeft());
        assertTrue(UserMappingUtils.transformUsernameWithIndex("a@R", List.of(Tuple.of("b@R", "x"))).isEmpty());
    }
}
