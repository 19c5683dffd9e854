/*
 * Injectable component that forwards each OIDC step to one OidcLibrary instance, which it creates
 * when the component is built and uses for every call. Each step returns either an error message
 * as a Left or updated flow data as a Right, so callers chain the steps with flatMap.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.OidcLibrary;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;

import org.springframework.stereotype.Component;

@Component
public class OidcLibWrapper {
    /**
     * Map key that InitiateOidcLogin uses to carry the test-login flag inside the flow data.
     */
    public static final String IS_TEST = "ksso:is_test";
    final OidcLibrary oidcLibrary = new OidcLibrary();

    /**
     * A null map falls back to the library's no-argument authFlow instead of passing null through.
     */
    public Either<String, OidcData> createOidcData(HashMap<String, Object> data) {
        return Option.of(data)
                .map(oidcLibrary::authFlow)
                .getOrElse(oidcLibrary::authFlow);
    }

    public Either<String, OidcData> createOidcData() {
        return oidcLibrary.authFlow();
    }

    public Either<String, OidcData> discover(OidcData oidcData) {
        return oidcLibrary.discover(oidcData);
    }

    public Either<String, OidcData> authentication(OidcData oidcData, List<String> scope) {
        return oidcLibrary.authentication(oidcData, scope);
    }

    public Either<String, OidcData> resume(OidcData oidcData, String state, String code) {
        return oidcLibrary.resume(oidcData, state, code);
    }

    public Either<String, OidcData> initiateSingleLogout(OidcData oidcData) {
        return oidcLibrary.initiateSingleLogout(oidcData);
    }
}
