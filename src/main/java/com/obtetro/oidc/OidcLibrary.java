package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.security.SecureRandom;

import okhttp3.OkHttpClient;

/**
 * Holds one random source and one HTTP client, shared by every flow started from this instance.
 */
public class OidcLibrary {
    // Do not attempt to read or write to this
    private final SecureRandom secureRandom;
    private final OkHttpClient okHttpClient;

    public OidcLibrary() {
        this.secureRandom = new SecureRandom();
        this.okHttpClient = new OkHttpClient();
    }

    /**
     * Initializes an auth flow with the given data.
     * @return Either a String representing an error message or the resulting {@link OidcData} instance.
     */
    public Either<String, OidcData> authFlow(HashMap<String, Object> data) {
        // Never returns a left; the Either keeps the same shape as the other steps so they can be
        // chained.
        return Either.right(new OidcData(data, secureRandom));
    }

    /**
     * Overload for {@link OidcLibrary#authFlow(HashMap)} if you have no initial data.
     * Uses {@link OidcLibrary#authFlow(HashMap)} internally.
     */
    public Either<String, OidcData> authFlow() {
        return authFlow(HashMap.empty());
    }

    /**
     * Runs OIDC discovery for the given {@link OidcData}.
     */
    public Either<String, OidcData> discover(OidcData oidcData) {
        // A null OidcData gives a left with an empty message.
        return Option.of(oidcData)
                .toEither("")
                .flatMap(data -> Actions.Discovery.run(oidcData, okHttpClient));
    }

    /**
     * Generate an authentication url using provided config
     * @param scopes Optional list of scopes to append to the request. A null list is treated as empty.
     * @return Either a String representing an error message or a new {@link OidcData} instance.
     */
    public Either<String, OidcData> authentication(OidcData oidcData, List<String> scopes) {
        // A null scopes list, and any null entries in it, are treated as empty.
        return Option.of(oidcData)
                .toEither("")
                .flatMap(data -> Actions.Authentication.run(oidcData, Util.nullSafe(scopes)));
    }

    /**
     * Resumes the auth flow with the callback state and code.
     * @return Either a String representing an error message or a new {@link OidcData} instance.
     */
    public Either<String, OidcData> resume(OidcData oidcData, String state, String code) {
        // A null state or code becomes "", so Resume receives only non-null strings.
        final String safeState = Option.of(state).getOrElse("");
        final String safeCode = Option.of(code).getOrElse("");
        return Option.of(oidcData)
                .toEither("")
                .flatMap(data -> Actions.Resume.run(data, safeState, safeCode, okHttpClient));
    }

    /**
     * @return Either a String representing an error message or a new {@link OidcData} instance.
     */
    public Either<String, OidcData> initiateSingleLogout(OidcData oidcData) {
        // Like the other steps, a null OidcData gives a left with an empty message.
        return Option.of(oidcData)
                .toEither("")
                .flatMap(data -> Actions.SessionManagement.run(oidcData));
    }
}
