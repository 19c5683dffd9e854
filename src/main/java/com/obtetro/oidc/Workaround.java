/*
 * Names provider-specific variants and maps each one to the extra request parameters it uses.
 * Parsing accepts any case and surrounding spaces, and an unknown or blank name yields None rather
 * than an exception.
 */
package com.obtetro.oidc;

import io.vavr.Tuple2;
import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;

import static io.vavr.API.*;

public enum Workaround {
    ADFS, AZURE_AD, GITHUB, GOOGLE;

    /**
     * For example, " github " becomes GITHUB; "other" makes valueOf throw, which the Try turns
     * into None.
     */
    public static Option<Workaround> option(String workaround) {
        return Option.of(workaround)
                .map(StringUtils::trim)
                .map(String::toUpperCase)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(Workaround::valueOf)
                .toOption();
    }

    public static Option<Workaround> option(OidcData data) {
        return data.get(OidcStringLiterals.WORKAROUND).flatMap(Workaround::option);
    }

    /**
     * GITHUB has no case and gives None.
     */
    Option<String> getDomainHintParameterName() {
        return Match(this).option(
                Case($(ADFS), OidcStringLiterals.DOMAIN_HINT),
                Case($(AZURE_AD), OidcStringLiterals.DOMAIN_HINT),
                Case($(GOOGLE), OidcStringLiterals.HOSTED_DOMAIN)
        );
    }

    /**
     * Only ADFS adds a parameter; every other value gives None.
     */
    Option<Tuple2<String, String>> getMfaParameterTuple() {
        return Match(this).option(
                Case($(ADFS), Tuple("amr_values", "mfa"))
        );
    }

    public String getMfaAmrValue() {
        // Every constant, including the default case, returns "mfa".
        return Match(this).of(
                Case($(ADFS), "mfa"),
                Case($(AZURE_AD), "mfa"),
                Case($(), "mfa")
        );
    }

    @Override
    public String toString() {
        // Lowercase names are the form stored and compared as the workaround value.
        return super.toString().toLowerCase();
    }
}
