/*
 * Screens LDAP user queries against a character whitelist. A single query is trimmed, then
 * accepted only if each character is a letter, a digit or one of the listed punctuation marks. The
 * list variants run the same check on each entry and either keep the accepted trimmed entries or
 * report the rejected raw ones together with their failures.
 */
package org.obredor.atlaskerb.security;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;

public class LdapSecurity {

    public static boolean isValidLdapUserQuery(String maybeQuery) {

        // Space is not in the list, so an inner space as in "a b" fails; leading and trailing
        // spaces are removed by the trim in sanitizeLdapInjection before this check runs.
        List<String> allowedSpecialCharacters = List.of("*", "(", ")", ".", "&", "-", "_", "[", "]", "`", "~", "|", "@", "$", "%", "^", "?", ":", "{", "}", "!", "'", "/", "#", ",", "=", "\\");
        // A null query gives false. An empty query splits into a single empty string, which is
        // neither alphanumeric nor listed, so it is rejected too.
        return Option.of(maybeQuery)
                .map(
                        query -> query.split("")
                )
                .map(List::of)
                .map(
                        chars -> chars.forAll(
                                c -> {
                                    return StringUtils.isAlphanumeric(c) || allowedSpecialCharacters.contains(c);
                                }
                        )

                )
                .getOrElse(false);
    }

    public static Try<String> sanitizeLdapInjection(String query) {

        return Try.of(() -> query)
                .map(String::trim)
                .filterTry(LdapSecurity::isValidLdapUserQuery, () -> new LdapSecurityException("Invalid LDAP query. Contains illegal characters:" + query));
    }

    public static List<String> sanitizeLdapInjection(java.util.List<String> query) {

        // Rejected entries are dropped without notice, and any exception, such as one from a null
        // list, gives an empty list.
        return Try.of(() -> List.ofAll(query)
                .map(LdapSecurity::sanitizeLdapInjection)
                .filter(Try::isSuccess)
                .map(Try::get)
        ).getOrElse(List.empty()
        );
    }

    public static List<Tuple2<String, Try<String>>> failedLdapQueries(java.util.List<String> query) {

        // Pairs each raw entry with its failed Try, so callers can show what was rejected and why;
        // a null list gives an empty result.
        return Try.of(() -> List.ofAll(query)
                .map(unsanitized -> Tuple.of(unsanitized, sanitizeLdapInjection(unsanitized)))
                .filter(tuple -> tuple._2.isFailure())
        ).getOrElse(
                List.empty()
        );
    }

    public static class LdapSecurityException extends Exception {

        public LdapSecurityException(String msg) { super(msg); }
    }
}
