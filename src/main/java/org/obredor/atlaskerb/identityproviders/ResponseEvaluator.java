/*
 * Turns an IdP response into lookup and group decisions. evaluateResult takes the configured
 * username attribute value, derives and checks its domain, transforms it into the searched
 * username, searches for the account, records the first found principal and its directory, and
 * attaches the user recipe when users may be created or updated, all inside a Try. evaluateGroups
 * separately sorts managed and incoming groups into a GroupEvaluation using the host application
 * and can create unknown groups.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;

import io.vavr.control.Try;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResponseEvaluator {

    protected final UserLookupService userLookupService;
    protected final HostApp hostApp;
    private final Logger log = LoggerFactory.getLogger(SAMLResponseEvaluator.class);

    public ResponseEvaluator(UserLookupService userLookupService, HostApp hostApp) {
        this.userLookupService = userLookupService;
        this.hostApp = hostApp;
    }

    public Try<? extends FederatedIdentityResponseEvaluationResult> evaluateResult(IdpConfiguration idpConfiguration,
                                                              FederatedIdentityResponseEvaluationResult result,
                                                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                                              IdpConfiguration.UserLookupTransform userLookupTransform,
                                                              UserRecipe userRecipe,
                                                              boolean addDefaultGroups
                                                              ) {
        // Any exception in the block becomes a Failure of the returned Try instead of propagating.
        return Try.of(() -> {
            // Without the username attribute the result is returned untouched, so domainAllowed
            // stays false.
            if (result.isConfiguredUsernameAttributeFound()) {
                String idpUsername = result.getConfiguredUsernameAttributeInfo().getValue();

                String userDomain = idpUsername.contains("@") ? idpUsername.substring(idpUsername.indexOf("@") + 1).toLowerCase() : null;
                result.setDomainAllowed(idpConfiguration.isDomainAllowed(userDomain));
                result.setUserDomain(userDomain);

                String searchedUsername;

                if (userLookupTransform == IdpConfiguration.UserLookupTransform.NAME_PART) { // Take the name part from username, the part before '@'
                    String namePart = idpUsername;
                    if (idpUsername.contains("@")) {
                        namePart = idpUsername.substring(0, idpUsername.indexOf("@"));
                    }
                    searchedUsername = namePart;
                }
                else if (userLookupTransform == IdpConfiguration.UserLookupTransform.REGEX) {
                    // Transform or return identified idp username
                    searchedUsername = UserMappingUtils.transformUsername(idpUsername, idpConfiguration.getUserTransformationRegexes()).orElse(idpUsername);
                }
                else { // Map to the whole username identifier (usually email)
                    searchedUsername = idpUsername;
                }

                result.setSearchedUsername(searchedUsername);

                List<UsernameSearchResult> searchResults = userLookupService.searchUserAccount(searchedUsername, idpConfiguration.getUserNotFoundPolicy(), userLookupAttribute, addDefaultGroups);
                result.setSearchResult(searchResults);
                // Takes the first result carrying a principal entry; an inactive result also
                // carries one, so it can be chosen, leaving the profile null.
                Optional<UsernameSearchResult> first = searchResults.stream().filter(r -> r.getResolvedUserPrincipalEntry() != null).findFirst();
                if (first.isPresent()) {
                    UsernameSearchResult usernameSearchResult = first.get();
                    result.setResolvedPrincipalEntry(usernameSearchResult.getResolvedUserPrincipalEntry());
                    result.setUserProfile(usernameSearchResult.getUserProfile());
                    final Directory directory = usernameSearchResult.getDirectory();
                    // Read-only means the directory lacks UPDATE_GROUP; a null directory counts as
                    // not read-only.
                    result.setReadOnlyDirectory(directory != null && !directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP));
                    result.setResolvedUserDirectory(usernameSearchResult.getDirectory());
                }

                // The passed recipe is modified: its username property takes the searched
                // username, replacing any earlier value.
                if (idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                        idpConfiguration.getUserUpdatePolicy() == IdpConfiguration.UserUpdatePolicy.UPDATE) {
                    userRecipe.getUsername().setValue(searchedUsername);
                    result.setUserRecipe(userRecipe);
                }
            }
            return result;
        });
    }

    public void evaluateGroups(String username, List<ManagedGroup> managedGroups, Set<String> idpGroups, GroupEvaluation groupEvaluation, boolean createAllIncomingGroups) {
        // Stored by reference, so later changes made by syncUserIdpGroups reach the caller's set.
        groupEvaluation.setAllIdpGroupNames(idpGroups);
        if (log.isDebugEnabled()) {
            log.debug("Evaluating Groups. Managed[{}] SAML/OIDC[{}]",
                    managedGroups.stream().map(mg -> String.format("'%s'", mg.getName())).collect(Collectors.joining(",")),
                    idpGroups.stream().map(sg -> String.format("'%s'", sg)).collect(Collectors.joining(",")));
        }

        // Group check for all managed groups respecting user memberships
        for (ManagedGroup group : managedGroups) {
            // Each managed group costs two HostApp lookups, one for existence and one for the
            // user's membership.
            GroupResult groupResult = new GroupResult(group.getName(), idpGroups.contains(group.getName()), hostApp.isExistingGroup(group.getName()), hostApp.isUserInGroup(username, group.getName()));
            groupEvaluation.addManagedGroups(groupResult);
            if (log.isDebugEnabled()) {
                log.debug("GroupResult: {}", groupResult);
            }
        }

        Set<String> managedGroupNames = new HashSet<>();
        for (ManagedGroup group : managedGroups) {
            managedGroupNames.add(group.getName());
        }

        // An IdP group missing in the host app is recorded as unknown before it may be created; an
        // existing group outside the managed list is unmanaged; an existing managed group goes
        // into neither set.
        for (String idpGroup : idpGroups) {
            if (!hostApp.isExistingGroup(idpGroup)) {
                groupEvaluation.addUnknownIdpGroup(idpGroup);
                if (createAllIncomingGroups) {
                    hostApp.addGroup(idpGroup);
                }
            }
            else if (!managedGroupNames.contains(idpGroup)) {
                groupEvaluation.addUnmanagedIdpGroup(idpGroup);
            }
        }
    }


}
