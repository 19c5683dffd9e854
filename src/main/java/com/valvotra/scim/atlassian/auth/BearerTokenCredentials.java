/*
 * Checks a bearer token from the auth header against a salted secret, and reads and writes it as a
 * "salt:hash" config string. isValid takes the text after "Bearer " from getAuthHeader and passes
 * it to ApplicationSecret.validateSecret. A missing header or an empty token gives false.
 */
package com.valvotra.scim.atlassian.auth;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class BearerTokenCredentials extends Credentials {
    private ApplicationSecret applicationSecret;

    public BearerTokenCredentials(ApplicationSecret applicationSecret) {
        super(ScimAuthMethod.BEARER);
        this.applicationSecret = applicationSecret;
    }

    public static BearerTokenCredentials create(String salt, String hashed) {
        return new BearerTokenCredentials(ApplicationSecret.create(salt, hashed));
    }

    public static BearerTokenCredentials createHash(String salt, String plainText) {
        return new BearerTokenCredentials(ApplicationSecret.createHash(salt, plainText));
    }

    @Override
    public boolean isValid(HttpServletRequest request) {
        return Option.of(request)
                .flatMap(this::extractBearerToken)
                .map(applicationSecret::validateSecret)
                .getOrElse(false);
    }

    private Option<String> extractBearerToken(HttpServletRequest request) {
        return Option.of(request)
                .flatMap(this::getAuthHeader)
                .map(auth -> StringUtils.substringAfter(auth, "Bearer "))
                .filter(StringUtils::isNotBlank);
    }

    private static final int VALID_CONFIG_LENGTH = 2;
    public static BearerTokenCredentials fromConfig(String valueFromConfig) {
        return Option.of(valueFromConfig)
                .map(conf -> conf.split(":"))
                .filter(split -> split.length == VALID_CONFIG_LENGTH)
                .map(split -> create(split[0], split[1]))
                .getOrElseThrow( () -> new IllegalArgumentException("Invalid SCIM credentials format") );
    }

    @Override
    public String toConfig() {
        return applicationSecret.getSalt() + ":" + applicationSecret.getHashed();
    }
}
