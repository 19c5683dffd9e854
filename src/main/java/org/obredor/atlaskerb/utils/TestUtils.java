/*
 * Supports the identity-provider test flow: it detects test requests, reads the test id from OIDC
 * data, records test progress through IdpConfManager before the request and after the response,
 * and finally sends the browser to the results page. The test id is the OIDC "state" value, so
 * each stage's record is keyed by the provider id and that same state. The record methods wrap the
 * manager calls in Try.run and return the outcome as a Try.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.obtetro.oidc.OidcData;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.URIBuilder;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class TestUtils {

    /**
     * A request counts as a test when the test or runtest parameter is present at all, even with
     * an empty value.
     */
    public static boolean isTest(HttpServletRequest request) {
        return List.of("test", "runtest")
                .map(urlParam -> Option.of(request.getParameter(urlParam)))
                .filter(Option::isDefined)
                .nonEmpty();
    }

    public static boolean isTest(OidcData oidcData) {
        // A missing ksso:is_test flag counts as false.
        return oidcData.get("ksso:is_test", Boolean.class).getOrElse(false);
    }

    public static <A> String testIdFromOidcData(Either<A, OidcData> maybeOidcData) {
        // A Left value makes Either.get throw NoSuchElementException; callers that run this inside
        // Try.run receive it as a Failure.
        return maybeOidcData.map(TestUtils::testIdFromOidcData).get();
    }

    public static String testIdFromOidcData(OidcData oidcData) {
        return oidcData.get("state").get();
    }

    public static Try<Void> recordTestFailedBeforeRequest(final OidcIdpConfiguration idpConfig, final IdpConfManager idpConfManager,
                                                          final Either<String, OidcData> maybeOidcData, final ErrorUtils.KssoError error, final ResponseEvaluationCode evaluationCode) {
        // The test id is read inside Try.run, so any failure reading it becomes a Failure rather
        // than an exception.
        return Try.run(() -> idpConfManager.recordTestOidcDataBeforeRequest(idpConfig.getId(), testIdFromOidcData(maybeOidcData),
                maybeOidcData.get(), error, evaluationCode));
    }

    public static Try<Void> recordTestProcedureBeforeRequest(final OidcIdpConfiguration idpConfig, final IdpConfManager idpConfManager,
                                                             final OidcData oidcData, final ResponseEvaluationCode evaluationCode) {
        // Unlike the other record methods, the state is read before Try.run, so a failure here is
        // thrown to the caller instead of being returned as a Failure.
        final String state = testIdFromOidcData(oidcData);
        return Try.run(() -> idpConfManager.recordTestOidcProcedureBeforeRequest(idpConfig.getId(), state, oidcData, evaluationCode));
    }

    public static Try<Void> recordTestFailedAfterResponse(final OidcIdpConfiguration idpConfig, final IdpConfManager idpConfManager,
                                                           final OidcData oidcData, final ErrorUtils.KssoError error, final ResponseEvaluationCode evaluationCode) {
        return Try.run(() -> idpConfManager.recordTestOidcDataAfterResponse(idpConfig.getId(), testIdFromOidcData(oidcData),
                oidcData, error, evaluationCode));
    }

    public static Try<Void> recordTestProcedureAfterResponse(final OidcIdpConfiguration idpConfig, final IdpConfManager idpConfManager,
                                                             final OidcData oidcData, final ResponseEvaluationCode evaluationCode) {
        return Try.run(() -> idpConfManager.recordTestOidcProcedureAfterResponse(idpConfig.getId(), testIdFromOidcData(oidcData),
                oidcData, evaluationCode));
    }

    public static void renderTestResult(final HttpServletRequest req, final HttpServletResponse resp, final IdpConfiguration idpConfig,
                                        final IdpConfManager idpConfManager, final UserManager userManager, final String testId) throws IOException {
        // testResultURL runs before sendRedirect, so when it throws no redirect is sent and its
        // RuntimeException propagates.
        resp.sendRedirect(testResultURL(req, idpConfig, idpConfManager, userManager, testId));
    }

    public static String testResultURL(final HttpServletRequest req, final IdpConfiguration idpConfig,
                                       final IdpConfManager idpConfManager, final UserManager userManager, final String testId) {
        final Try<URIBuilder> uriBuilder;
        // System admins go to the evaluate page with the test id as id; everyone else goes to the
        // non-admin test page with ack=true and the id as testID.
        if (HttpUrlUtils.isSystemAdmin(userManager, req)) {
            uriBuilder = Try.of(() -> idpConfManager.getServiceProviderEvaluateTestUrl(req, idpConfig.getId()))
                    .mapTry(URIBuilder::new)
                    .mapTry(builder -> builder.addParameter("id", testId));
        } else {
            uriBuilder = Try.of(() -> idpConfManager.getServiceProviderNonAdminTestUrl(req, idpConfig.getId()))
                    .mapTry(URIBuilder::new)
                    .mapTry(builder -> builder.addParameter("ack", "true"))
                    .mapTry(builder -> builder.addParameter("testID", testId));
        }

        // Any failure, from fetching the base URL through building the URI, surfaces as a
        // RuntimeException whose message is the createKssoError text followed by the cause.
        final String location = uriBuilder.mapTry(URIBuilder::build)
                .mapTry(URI::toString)
                .getOrElseThrow(throwable -> new RuntimeException(
                                ErrorUtils.createKssoError("KSSO-UGYKG1O5ZH", "Failed to show test results: ")
                                        .asMessage() +
                                        throwable
                        )
                );
        return location;
    }

}
