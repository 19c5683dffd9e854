/*
 * Validates and matches client IP address restrictions. A restriction list is newline-separated
 * text whose entries are exact internet addresses, CIDR blocks or regular expressions anchored
 * with "^" and "$"; isAddressPermissionMatch tests one address against every entry, and the
 * validation methods accept the same entry kinds. The nested Versioning class converts entries in
 * an older format, dotted prefixes and regexes without "$", into this form and reports the entries
 * it cannot convert.
 */
package org.obredor.atlaskerb.utils;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;

import io.vavr.Function2;
import io.vavr.Predicates;
import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Stream;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.InetAddress;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

public class InternetAddressUtils {

    /**
     * Used with matches, which must cover the whole input, so the anchors add nothing; it accepts
     * one to three dotted groups of one to three digits with an optional trailing dot.
     */
    static final String OLD_IP_ADDRESS_PREFIX_MATCH =
            "^" +
                    "(?:\\d{1,3}[.]?)|" + //like 1 or 1.
                    "(?:\\d{1,3}[.]\\d{1,3}[.]?)|" + //like 1.2 or 1.2.
                    "(?:(\\d{1,3}[.]){2}\\d{1,3}[.]?)" + // like 1.2.3, 1.1.1. but not 1.2.3.4
                    "$";

    /**
     * Checks only the digit count of each group, not the 0 to 255 range, which is why Versioning
     * pairs it with isValidInternetAddress.
     */
    static final String FULL_IPV4_ADDRESS_MATCH = "^(?:\\d{1,3}[.]){3}\\d{1,3}$";

    static final Predicate<CharSeq> isKssoVersion4IpAddressPrefixNotation =
            ipAddressPrefixNotation -> ipAddressPrefixNotation.matches(OLD_IP_ADDRESS_PREFIX_MATCH);

    static final Predicate<CharSeq> isKssoVersion4Regex =
            KssoStringUtils.isPrefixedRegex.and(KssoStringUtils.isCompilingRegex);

    static final Predicate<CharSeq> isFullIpv4AddressPattern =
        ipAddress -> CharSeq.of(ipAddress)
                .matches(FULL_IPV4_ADDRESS_MATCH);

    /**
     * InetAddress.getByName also accepts host names it can resolve, so this test may perform a
     * name lookup.
     */
    static final Predicate<CharSeq> isValidInternetAddress =
        cs -> Try.of(() -> InetAddress.getByName(cs.mkString()))
                .isSuccess();

    /**
     * SubnetUtils only accepts "a.b.c.d/n" notation; anything else throws and gives false.
     */
    static final Predicate<CharSeq> isValidCidrAddress =
        cs -> Try.of(() -> new SubnetUtils(cs.mkString()))
                .isSuccess();

    static final Predicate<CharSeq> isEmpty = CharSeq::isEmpty;

    static final Predicate<CharSeq> isValidPermission =
            Predicates.anyOf(
                    isEmpty,
                    isValidInternetAddress,
                    isValidCidrAddress,
                    KssoStringUtils.isValidPrefixAndSuffixRegex
            );

    private static final Function2<String, String, Boolean> isAddressPermitted =
        (adr, permissions) -> {
            Seq<CharSeq> permissionList = ListParseUtils.parseFromNewlines(permissions);

            CharSeq address = CharSeq.of(adr)
                    .trim();

            Predicate<CharSeq> isRegexMatch = regexPermission -> CharSeq.of(address)
                    .matches(regexPermission.mkString());

            Predicate<CharSeq> isValidRegexMatch = Predicates
                    .allOf(
                        KssoStringUtils.isValidPrefixAndSuffixRegex,
                        isRegexMatch
                    );

            Predicate<CharSeq> isInternetAddressMatch = addressPermission ->
                    addressPermission
                        .contentEquals(address);

            Predicate<CharSeq> isValidInternetAddressMatch = Predicates
                    .allOf(
                            isValidInternetAddress,
                            isInternetAddressMatch
                    );


            Predicate<CharSeq> isValidCidrMatch = cidrPermission ->
                    Try.of(() -> new SubnetUtils(cidrPermission.mkString())
                        .getInfo()
                        .isInRange(adr)
                    )
                    .getOrElse(false);

            Predicate<CharSeq> isValidMatch = Predicates
                    .anyOf(
                            isValidInternetAddressMatch,
                            isValidCidrMatch,
                            isValidRegexMatch
                    );

            // Every entry is tested and the results are ORed, so an empty list never permits an
            // address.
            Predicate<Seq<CharSeq>> isAnyValidMatch =
                    css -> css
                            .map(isValidMatch::test)
                            .foldLeft(false, Boolean::logicalOr);

            return isAnyValidMatch
                    .test(permissionList);
        };


    /**
     * IMPORTANT: This considers an empty string a valid permission.
     */
    public static boolean isNotValidPermission (String permission) {
        return !isValidPermission.test(CharSeq.of(permission));
    }

    public static boolean isValidPermission (String permission) {
        return isValidPermission.test(CharSeq.of(permission));
    }

    public static boolean isValidPermissionList (String permissionList) {
        // forAll is true for an empty sequence, so a list without entries counts as valid.
        Predicate<Seq<CharSeq>> isValidPermissionList =
                pList -> pList.forAll(isValidPermission);
        return isValidPermissionList
                .test(ListParseUtils.parseFromNewlines(permissionList));
    }

    // Permissions are not validated here; entries that are not valid simply never match.
    public static boolean isAddressPermissionMatch(String addressExpression, String[] permissionListArray) {
        return isAddressPermissionMatch(
                addressExpression,
                ListParseUtils.arrayToStringWithNewlines(permissionListArray)
        );
    }

    public static boolean isAddressPermissionMatch(String adr, String permissions) {
        return isAddressPermitted.apply(adr, permissions);
    }

    /**
     * transformToVersion5Format picks a conversion for each old entry, then
     * validConvertedPermissionOrErrorMessage accepts or rejects the converted text.
     */
    public static class Versioning {

       private static Either<String, String> validConvertedPermissionOrErrorMessage(@Nonnull String oldFormatPermission) {
            return Try.of(() -> CharSeq.of(oldFormatPermission))
                    .filterTry(
                            p -> KssoStringUtils.isValidPrefixAndSuffixRegex
                                    .or(
                                            isFullIpv4AddressPattern.and(isValidInternetAddress)
                                    )
                                    .test(p)
                    )
                    .mapTry(CharSeq::mkString)
                    .fold(
                            _throwable -> Either.left("[Could not convert invalid permission: " +
                                    "'" + oldFormatPermission + "'. Must be changed manually.]"),
                            Either::right
                    );
       }

       private static Stream<CharSeq> extractValuesThatMustBeTransformed (CharSeq ipRestriction) {
            // Yields an empty stream for entries already in the new form, an anchored regex or a
            // full IPv4 address, so the transforms below leave those unchanged through getOrElse.
            return Stream.of(ipRestriction)
                    .filter(
                            Predicates.not(KssoStringUtils.isValidPrefixAndSuffixRegex)
                            .and(
                                    Predicates.not(isFullIpv4AddressPattern)
                            )
                    );
       }

       private static final Function<CharSeq, CharSeq> transformVersion4PrefixNotationToVersion5Regex =
               ipRestriction ->
                    extractValuesThatMustBeTransformed(ipRestriction)
                            .filter(isKssoVersion4IpAddressPrefixNotation)
                            .map(oldPrefix -> oldPrefix.prepend(KssoStringUtils.StringLiteral.REGEX_PREFIX.character()))
                            .map(regex -> regex.replaceAll("\\.","\\\\."))
                            .map(regex -> regex.appendAll(CharSeq.of("[\\d\\.]*")))
                            .map(regex -> regex.append(KssoStringUtils.StringLiteral.REGEX_SUFFIX.character()))
                            .getOrElse(ipRestriction);


       private static final Function<CharSeq, CharSeq> transformVersion4RegexToVersion5Regex =
               prefix ->
                    extractValuesThatMustBeTransformed(prefix)
                            .filter(isKssoVersion4Regex)
                            .map(oldRegex -> oldRegex.append(KssoStringUtils.StringLiteral.REGEX_SUFFIX.character()))
                            .getOrElse(prefix);


       private static CharSeq transformToVersion5Format (CharSeq oldIpRestriction) {
            return Match(oldIpRestriction).of(
                    Case($(isKssoVersion4IpAddressPrefixNotation), transformVersion4PrefixNotationToVersion5Regex),
                    Case($(isKssoVersion4Regex), transformVersion4RegexToVersion5Regex),
                    Case($(), () -> oldIpRestriction)
            );
       }

       /**
        * Tries to transform each old-format entry into a valid prefix and suffix regex.
        *
        * Entries that are still not valid after the transformation are returned as error messages,
        * so they have to be changed manually.
        */
       public static List<Either<String, String>> convertOldIpRestrictionFormatToVersion5Format (String oldFormatIpRestrictions) {
            // Null or blank input gives an empty list; otherwise there is one Either per parsed
            // line in input order, Right holding the converted entry and Left the error text.
            return Option.of(oldFormatIpRestrictions)
                    .filter(StringUtils::isNotBlank)
                    .map(restrictions ->
                            ListParseUtils.parseFromNewlines(restrictions)
                                    .map(Versioning::transformToVersion5Format)
                                    .map(CharSeq::mkString)
                                    .map(Versioning::validConvertedPermissionOrErrorMessage)
                            .toList()
                    )
                    .getOrElse(List::empty);
       }

    }



}
