/*
 * Starts an OIDC login by building the library's flow data from the IdP configuration and the
 * request's hints, running discovery when a discovery URL is set, and then running the
 * authentication step, which yields the authorization URL and state. Each stage returns an Either,
 * so the first Left skips every later stage and becomes the result's error. On success the flow
 * data is cached under its state so the callback can resume it. For test logins, the IdP
 * configuration manager records the start, any failure before the request, and the waiting state.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.Workaround;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitiateOidcLogin {
    private static final Logger log = LoggerFactory.getLogger(InitiateOidcLogin.class);

    public static OidcLoginResult run(OidcIdpConfiguration idpConfig, IdpConfManager idpConfManager,
                                      String callbackUrl, String loginHint, String domainHint,
                                      OidcDataCache cache, String targetUrl, OidcLibWrapper oidcLibWrapper,
                                      boolean isTest) {
        // A null scope set becomes an empty list, so the authentication step gets no extra scopes
        // instead of a null.
        List<String> scope = Option.of(idpConfig.getScope()).map(List::ofAll).getOrElse(List.empty());
        // The map holds a single "require_amr" entry only when the IdP both supports and requires
        // MFA and its kind string gives a Workaround through Workaround.option; otherwise the map
        // is empty and the merge below adds nothing.
        var mfaParams = Option.of(idpConfig)
                .filter(IdpConfiguration::mfaSupported)
                .filter(IdpConfiguration::mfaRequired)
                .map(OidcIdpConfiguration::getOidcLibRepresentation)
                .flatMap(Workaround::option)
                .map(wa -> Tuple.of("require_amr", wa.getMfaAmrValue()))
                .map(HashMap::ofEntries)
                .getOrElse(HashMap::empty);

        // The test flag travels inside the flow data under OidcLibWrapper.IS_TEST. The test start
        // is recorded right after creation and before discovery, only when TestUtils.isTest
        // accepts the new data.
        var maybeOidcData = oidcLibWrapper.createOidcData(
                HashMap.<String, Object>ofEntries(Tuple.of("client_id", idpConfig.getClientId()),
                                    Tuple.of("client_secret", idpConfig.getClientSecret()),
                                    Tuple.of("discovery_url", idpConfig.getDiscoveryUrl()),
                                    Tuple.of("redirect_uri", callbackUrl),
                                    Tuple.of("workaround", idpConfig.getOidcLibRepresentation()),
                                    Tuple.of("login_hint", loginHint),
                                    Tuple.of("domain_hint", domainHint),
                                    Tuple.of("issuer_allowlist", idpConfig.getIssuerAllowList()),
                                    Tuple.of(OidcLibWrapper.IS_TEST, isTest))
                        .merge(mfaParams))
                    .peek(oidcData -> Option.of(oidcData)
                            .filter(TestUtils::isTest)
                            .peek(oidcData1 -> idpConfManager.recordOidcTestStarted(idpConfig.getId(), targetUrl, oidcData1)))
                    .peekLeft(errorMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-8S2JI6BDXO",
                            "Error initiating OIDC login. Error message creating OIDC config: " + errorMessage)));
        // Discovery runs only when the created data holds a non-blank discovery_url; otherwise the
        // data goes straight to the authentication step unchanged.
        var maybeOidcDataWithAuthUrl = maybeOidcData
                    .flatMap(oidcData -> oidcData.get("discovery_url").filter(StringUtils::isNotBlank).isDefined() ? oidcLibWrapper.discover(oidcData) : Either.right(oidcData))
                    .peekLeft(leftMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-1GNF5BZ2F9",
                            "Error initiating OIDC login trying to do discovery: " + leftMessage)))
                    .flatMap(oidcData -> oidcLibWrapper.authentication(oidcData, scope))
                    .peekLeft(leftMessage -> {
                        // Any Left that reaches this point runs this block, including one from
                        // creation or discovery, because those pass through the authentication
                        // flatMap untouched. The test failure is recorded against maybeOidcData,
                        // the data as created before discovery.
                        var kssoError = ErrorUtils.createKssoError("KSSO-0B21TH9KN4",
                                "Error initiating OIDC login trying to do OIDC authentication: " + leftMessage);
                        log.error(kssoError.asMessage());
                        // Record test (if it is one) with failed status
                        maybeOidcData.filter(TestUtils::isTest)
                                .peek(oidcTestData -> TestUtils.recordTestFailedBeforeRequest(idpConfig, idpConfManager, oidcTestData, kssoError, ResponseEvaluationCode.FAILED_OIDC_INITIATE_LOGIN)
                                        .onFailure(InitiateOidcLogin::logTestRecordingError));
                    })
                    .peek(oidcDataWithAuthUrl -> cache.put(new OidcDataWrapper(oidcDataWithAuthUrl, idpConfig.getId(), targetUrl, isTest))
                            .onFailure(throwable -> log.error(
                                            ErrorUtils.createKssoError("KSSO-8P1Y6WQJ3E",
                                                    "Failed to save OIDC state cache: " + throwable.getMessage()).asMessage(), throwable))
                            .andThenTry(() ->
                                    Option.of(oidcDataWithAuthUrl)
                                          .filter(TestUtils::isTest)
                                          .peek(oidcData -> TestUtils.recordTestProcedureBeforeRequest(idpConfig, idpConfManager, oidcDataWithAuthUrl, ResponseEvaluationCode.WAITING_FOR_RESPONSE)
                                                .onFailure(InitiateOidcLogin::logTestRecordingError)))
                    );
        // Before this line, a successful flow was cached under its state and its test was marked
        // as waiting. A failure to cache is only logged and does not turn the result into an
        // error. When any stage failed, both state and URL fall back to "".
        String state = maybeOidcDataWithAuthUrl.toOption().flatMap(oidcData -> oidcData.get("state")).getOrElse("");
        String authorizationUrl = maybeOidcDataWithAuthUrl.toOption().flatMap(OidcData::getAuthorizationUrl).getOrElse("");
        // getLeft throws on a Right, so Try turns success into None and failure into
        // Some(message); isSuccess then tests that Option.
        Option<String> error = Try.of(maybeOidcDataWithAuthUrl::getLeft).toOption();

        return new OidcLoginResult(authorizationUrl, state, error);
    }

    /**
     * Failures to record a test are logged as warnings and then dropped, so they never change the
     * login result.
     */
    private static void logTestRecordingError(Throwable error) {
        log.warn(ErrorUtils.createErrorMessage("KSSO-F8CMRH6DG1",
                "Error recording test result: " + error.getMessage()));
    }

    /**
     * Carries the outcome to the caller. On failure the URL and state are empty strings and
     * getError returns the message; on success getError returns "".
     */
    public static class OidcLoginResult {
        private final String authorizationUrl;
        private final String state;
        private final Option<String> error;

        public OidcLoginResult(String authorizationUrl, String state, Option<String> error) {
            this.state = state;
            this.authorizationUrl = authorizationUrl;
            this.error = error;
        }

        public String getState() {
            return state;
        }
        public String getAuthorizationUrl() {
            return authorizationUrl;
        }

        public boolean isSuccess() {
            return error.isEmpty();
        }
        public String getError() {
            return error.getOrElse("");
        }
    }
}
