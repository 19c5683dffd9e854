/*
 * Works out where to send the browser for OIDC single logout. It creates flow data with the client
 * credentials, the workaround and the post-logout return URL, runs discovery when a discovery URL
 * is set, and then asks the library to start single logout. The IdP's logout URI is returned only
 * when every step succeeds and HttpUrlUtils.isValidAndNonEmptyUri accepts it. Every other outcome
 * logs an error and returns the host app's logout page appended to the absolute base URL.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.obtetro.oidc.OidcData;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitiateOidcLogout {
    private static final Logger log = LoggerFactory.getLogger(InitiateOidcLogout.class);

    public static String run(OidcIdpConfiguration oidcIdpConfiguration, ApplicationProperties appProps, OidcLibWrapper oidcLibWrapper, HostApp hostApp) {
        Either<String, OidcData> maybeInitiateSingleLogout = oidcLibWrapper.createOidcData(
                HashMap.of("client_id", oidcIdpConfiguration.getClientId(),
                  "client_secret", oidcIdpConfiguration.getClientSecret(),
                  "workaround", oidcIdpConfiguration.getOidcLibRepresentation(),
                  "discovery_url", oidcIdpConfiguration.getDiscoveryUrl(),
                  "post_logout_redirect_uri", oidcIdpConfiguration.getSingleLogoutReturnURL()))
        // do discovery if necessary
          .flatMap(data -> data.get("discovery_url").filter(StringUtils::isNotBlank).isDefined() ? oidcLibWrapper.discover(data) : Either.right(data))
          .peekLeft(errorMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-AZC6ZA9DOY",
                  "Encountered an error during Single logout. Error message trying to do discovery: " + errorMessage)))
        // do single logout
          .flatMap(oidcLibWrapper::initiateSingleLogout)
          .peekLeft(errorMessage -> log.error(ErrorUtils.createErrorMessage("KSSO-YCEOOA9BJF",
                  "Error Single logout, something went wrong contacting the IdP: " + errorMessage)));

        // A Left from creation, discovery or logout initiation has already been logged above. The
        // second peekLeft also logs a Left carried over from discovery, so one failure can produce
        // two log lines.
        if (maybeInitiateSingleLogout.isLeft()) {
            return appProps.getBaseUrl(UrlMode.ABSOLUTE) + hostApp.getLogoutPage();
        }

        // no endSessionUri found. default to redirect back to application's end session page
        Option<String> maybeLogoutUri = maybeInitiateSingleLogout.get().getLogoutUri();
        // Logout initiation succeeded but gave no logout URI, for example when the IdP advertises
        // no end-session endpoint.
        if (maybeLogoutUri.isEmpty()) {
            log.error(ErrorUtils.createErrorMessage("KSSO-3GE7FDW3ZC",
                "Single logout: Could not find logout URI."));
            return appProps.getBaseUrl(UrlMode.ABSOLUTE) + hostApp.getLogoutPage();
        }

        // Never redirect to invalid logoutUri
        if (!HttpUrlUtils.isValidAndNonEmptyUri(maybeLogoutUri.get())) {
            log.error(ErrorUtils.createErrorMessage("KSSO-EOEMVOWFUJ",
                "Single logout: Invalid logout URI."));
            // An invalid IdP logout URI is replaced by the host app's logout page.
            return appProps.getBaseUrl(UrlMode.ABSOLUTE) + hostApp.getLogoutPage();
        }

        return maybeLogoutUri.get();
    }
}
