/*
 * Checks HTTP Basic credentials against one configured username and a salted secret, and reads and
 * writes them as a "username:salt:hash" config string. isValid gets the header through
 * getAuthHeader, decodes and splits it, then requires an exact username match and a matching
 * secret. A missing header, bad Base64 or a missing colon all yield false rather than an
 * exception.
 */
package com.valvotra.scim.atlassian.auth;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Option;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class BasicAuthCredentials extends Credentials {
    private final String username;
    private final ApplicationSecret applicationSecret;

    private BasicAuthCredentials(String username, ApplicationSecret applicationSecret) {
        super(ScimAuthMethod.BASIC);
        this.username = Objects.requireNonNull(username);
        this.applicationSecret = Objects.requireNonNull(applicationSecret);
    }

    public static BasicAuthCredentials create(String username, String salt, String hashed) {
        return new BasicAuthCredentials(username, ApplicationSecret.create(salt, hashed));
    }

    public static BasicAuthCredentials createHash(String username, String salt, String plainText) {
        return new BasicAuthCredentials(username, ApplicationSecret.createHash(salt, plainText));
    }

    @SuppressWarnings("RedundantTypeArguments")
    @Override
    public boolean isValid(HttpServletRequest request) {
        return  Option.<HttpServletRequest>of(request)
                .flatMap(this::extractUsernameAndPassword)
                .map(this::validateUsernameAndPassword)
                .getOrElse(false);
    }

    @SuppressWarnings("RedundantTypeArguments")
    private Option<Tuple2<String, String>> extractUsernameAndPassword(HttpServletRequest request) {
        return  Option.of(request)
                .flatMap(this::getAuthHeader)
                .map(auth -> StringUtils.substringAfter(auth, "Basic "))
                .filter(StringUtils::isNotBlank)
                .<String>toTry()
                .mapTry(base64 -> Base64.getDecoder().decode(base64.getBytes(StandardCharsets.UTF_8)))
                .mapTry(bytes -> StringUtils.toEncodedString(bytes, StandardCharsets.UTF_8))
                .filterTry(usernameAndPassword -> StringUtils.contains(usernameAndPassword, ":"))
                .mapTry(usernameAndPassword -> usernameAndPassword.split(":", 2))
                .mapTry(usernameAndPassword -> Tuple.of(usernameAndPassword[0], usernameAndPassword[1]))
                .<Tuple2<String, String>>mapTry(tuple2 -> tuple2.map(String::trim, String::trim))
                .filterTry(usernameAndPassword -> StringUtils.isNotBlank(usernameAndPassword._1) && StringUtils.isNotBlank(usernameAndPassword._2))
                .toOption();
    }

    private Boolean validateUsernameAndPassword(Tuple2<String, String> usernameAndPassword) {
        return  username.equals(usernameAndPassword._1)
                && applicationSecret.validateHash(usernameAndPassword._2);
    }

    private static final int VALID_CONFIG_LENGTH = 3;
    public static BasicAuthCredentials fromConfig(String valueFromConfig) {
        return Option.of(valueFromConfig)
                .map(conf -> conf.split(":"))
                .filter(split -> split.length == VALID_CONFIG_LENGTH)
                .map(split -> create(split[0], split[1], split[2]))
                .getOrElseThrow( () -> new IllegalArgumentException("Invalid SCIM credentials format") );
    }

    @Override
    public String toConfig() {
        return username + ":" + applicationSecret.getSalt() + ":" + applicationSecret.getHashed();
    }

    @Override
    public String toString() {
        return "BasicAuthCredentials{" +
                "username='" + username + '\'' +
                ", applicationSecret=" + applicationSecret +
                '}';
    }
}
