/*
 * Chooses the enabled identity providers that a login name should be redirected to. A provider is
 * kept when its redirect policy matches and its test passes: KNOWN_DOMAIN needs the name's domain
 * to be listed, USER_DIRECTORY needs the user's directory id to be matched, and USER_GROUP needs
 * the user to belong to a redirect group. Each check returns false for a null name or another
 * policy, so at most one of them can match per provider. Errors during the group lookup are logged
 * and count as no match.
 */
package org.obredor.atlaskerb.saml;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Function;
import static io.vavr.API.Match;
import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN;
import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy.USER_DIRECTORY;
import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy.USER_GROUP;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import io.vavr.collection.Array;
import io.vavr.collection.HashMap;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration.RedirectPolicy;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoverIdpHelper {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final HostApp hostApp;
    private final UserLookupService userLookupService;
    private final IdpConfManager idpConfManager;

    public DiscoverIdpHelper(HostApp hostApp, UserLookupService userLookupService, IdpConfManager idpConfManager) {
        this.hostApp = hostApp;
        this.userLookupService = userLookupService;
        this.idpConfManager = idpConfManager;
    }

    List<IdpConfiguration> discoverIdpProviders(String username) {
        return Array.ofAll(idpConfManager.getIdentityProviders())
            .filter(IdpConfiguration::isEnabled)
            .filter(configuration -> isMatchingKnownDomain(username, configuration)
                || isMatchingUserDirectory(username, configuration)
                || isMatchingUserGroup(username, configuration))
            .flatMap(configuration -> HashMap.of(configuration.getId(), configuration).values())
            .asJava();
    }

    boolean isMatchingKnownDomain(String maybeUsername, IdpConfiguration configuration) {
        return Option.of(maybeUsername)
            .filter(_username -> configuration.getRedirectPolicy() == KNOWN_DOMAIN)
            .map(username -> username.contains("@") ? username.substring(username.indexOf("@") +1).toLowerCase() : null)
            .map(domain -> isMatchingDomain(domain, configuration))
            .getOrElse(false);
    }

    /**
     * vavr's map keeps a null result as Some(null), so the nonNull filter has to run before getId
     * is called.
     */
    boolean isMatchingUserDirectory(String maybeUsername, IdpConfiguration configuration) {
        return Option.of(maybeUsername)
            .filter(_username -> configuration.getRedirectPolicy() == USER_DIRECTORY)
            .map(hostApp::getDirectoryForUser)
            .filter(Objects::nonNull)
            .map(directoryForUser -> configuration.getMatchedUserDirectoryIds().contains(directoryForUser.getId()))
            .getOrElse(false);

    }

    /**
     * Only a resolved search result that has a directory goes on to the group check; every other
     * case falls back to notFound(null).
     */
    boolean isMatchingUserGroup(String maybeUsername, IdpConfiguration configuration) {
        var usernameSearchResult = Option.of(maybeUsername)
            .filter(_username -> configuration.getRedirectPolicy() == USER_GROUP)
            .flatMap(username -> getUsernameSearchResult(username, configuration))
            .filter(result -> Objects.nonNull(result.getDirectory()))
            .getOrElse(UsernameSearchResult.notFound(null));

        // The first case runs the nested group lookup for resolved results; the catch-all case
        // returns false. apply() runs the chosen function.
        return Match(usernameSearchResult).of(
            Case($(UsernameSearchResult::isResolved),
                usr -> Function(() -> Try.of(() -> usr)
                    .mapTry(result -> hostApp.getDirectoryManager().searchNestedGroupRelationships(result.getDirectory().getId(), getMembershipQuery(result.getUserProfile().getUsername())))
                    .mapTry(userCurrentGroups -> isUserMemberOfAtLeastOneGroup(userCurrentGroups, configuration.getRedirectGroups()))
                    .onFailure(e -> log.error(ErrorUtils.createErrorMessage("KSSO-9J6JGVLKLD", "Unable to resolve user group memberships while redirecting user to IDP during login."), e))
                    .getOrElse(false))
            ),
            Case($(),
                usr -> Function(() -> false))).apply();
    }

    /**
     * True if any non-null group name of the user is in the configured set; an empty list gives
     * false.
     */
    private boolean isUserMemberOfAtLeastOneGroup(List<String> userCurrentGroups, Set<String> groups) {
        return Array.ofAll(userCurrentGroups)
            .distinct()
            .filter(Objects::nonNull)
            .filter(groups::contains)
            .nonEmpty();
    }

    /**
     * Checks again that the provider is enabled and has a policy other than NONE; a null domain
     * gives false. The domain must match a known domain exactly, after the caller has lowercased
     * it.
     */
    private boolean isMatchingDomain(String domain, IdpConfiguration configuration) {
        return Option.of(domain)
            .filter(_domain -> configuration.isEnabled())
            .filter(_domain -> configuration.getRedirectPolicy() != RedirectPolicy.NONE)
            .filter(Objects::nonNull)
            .map(_domain -> configuration.getKnownDomains().contains(_domain))
            .getOrElse(false);
    }

    @NotNull
    private Option<UsernameSearchResult> getUsernameSearchResult(String username, IdpConfiguration configuration) {
        // Takes the first search result that has a resolved principal entry, or none.
        return Option.ofOptional(
            userLookupService.searchUserAccount(username, configuration.getUserNotFoundPolicy(), configuration.getUserLookupAttribute(), false).stream()
                .filter(r -> r.getResolvedUserPrincipalEntry() != null)
                .findFirst());
    }


    /**
     * Queries the names of groups that are parents of the user, starting at the first result; -1
     * as the maximum makes Crowd return all results.
     */
    private MembershipQuery<String> getMembershipQuery(String username) {
        return QueryBuilder.queryFor(String.class, EntityDescriptor.group())
            .parentsOf(EntityDescriptor.user())
            .withName(username)
            .startingAt(0)
            .returningAtMost(-1);
    }
}
