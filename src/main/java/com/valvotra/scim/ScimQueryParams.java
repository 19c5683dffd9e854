package com.valvotra.scim;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;

/**
 * The SCIM query parameters of a request (RFC 7644 sections 3.4.2 and 3.9). The parameter map has
 * lowercased names, so "startIndex" is looked up as "startindex".
 */
public class ScimQueryParams {
    private final Map<String, List<String>> parameterMap;

    public ScimQueryParams(Map<String, List<String>> parameterMap) {
        this.parameterMap = parameterMap;
    }

    private Option<String> first(String name) {
        // Only the first value of a parameter counts, and a blank value counts as absent.
        return parameterMap.get(name).flatMap(List::headOption).filter(StringUtils::isNotBlank);
    }

    private Option<Integer> intValue(String name) {
        // Surrounding spaces are allowed, so " 10 " gives 10. "ten" or "10.5" give none, and
        // negative numbers are not rejected.
        return first(name).flatMap(v -> Try.of(() -> Integer.parseInt(v.trim())).toOption());
    }

    /**
     * A value that is not a number counts as absent.
     */
    public Option<Integer> count() {
        return intValue("count");
    }

    public Option<Integer> startIndex() {
        return intValue("startindex");
    }

    public Option<String> filter() {
        return first("filter");
    }

    /**
     * Comma-separated attribute names to return, empty when none are given.
     */
    public List<String> attributes() {
        return commaList("attributes");
    }

    public List<String> excludedAttributes() {
        return commaList("excludedattributes");
    }

    private List<String> commaList(String name) {
        return first(name)
                .map(v -> List.of(StringUtils.split(v, ',')).map(String::trim).filter(StringUtils::isNotEmpty))
                .getOrElse(List.empty());
    }
}
