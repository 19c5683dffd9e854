/*
 * Collects how the IdP's group list relates to the host application's groups for one user, then
 * applies membership changes through HostApp. ResponseEvaluator.evaluateGroups fills it with every
 * IdP group name, one GroupResult per managed group, and the IdP groups that are unknown or
 * unmanaged. setManagedGroups, syncUserIdpGroups and setDefaultGroups then push changes, and each
 * reports failure in its own way.
 */
package org.obredor.atlaskerb.identityproviders;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupEvaluation {
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Null until setAllIdpGroupNames runs, and syncUserIdpGroups iterates it, so the setter must
     * be called first; the set is kept by reference.
     */
    private Set<String> allIdpGroupNames;

    private final List<GroupResult> managedGroups = new ArrayList<>();
    /**
     * TreeSets keep the names sorted and drop duplicates.
     */
    private final Set<String> unmanagedIdpGroups = new TreeSet<>();
    private final Set<String> unknownIdpGroups = new TreeSet<>();

    public Set<String> getAllIdpGroupNames() {
        return allIdpGroupNames;
    }

    public void setAllIdpGroupNames(Set<String> allIdpGroupNames) {
        this.allIdpGroupNames = allIdpGroupNames;
    }

    public void addManagedGroups(GroupResult groupResult) {
        managedGroups.add(groupResult);
    }

    public List<GroupResult> getManagedGroups() {
        return managedGroups;
    }

    public void addUnmanagedIdpGroup(String idpGroup) {
        unmanagedIdpGroups.add(idpGroup);
    }

    public void addUnknownIdpGroup(String group) {
        unknownIdpGroups.add(group);
    }


    public Set<String> getUnknownIdpGroups() {
        return unknownIdpGroups;
    }

    public Set<String> getUnmanagedIdpGroups() {
        return unmanagedIdpGroups;
    }

    /**
     * Example: the user is not in "dev" but the IdP lists "dev", so "dev" is added; a user already
     * in "dev" gives no add.
     */
    private Set<String> getGroupAdds() {
        if (managedGroups.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> adds = new HashSet<>();
        for (GroupResult result : managedGroups) {
            if (!result.isUserInGroup() && result.isIdpGroupMember()) {
                adds.add(result.getName());
            }
        }

        return adds;
    }

    /**
     * Example: the user is in "qa", the IdP omits "qa" and "qa" is not a default group, so "qa" is
     * removed; were it a default group it would be kept.
     */
    private Set<String> getGroupRemoves(Set<String> defaultGroupsForUser) {
        if (managedGroups.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> removes = new HashSet<>();
        for (GroupResult result : managedGroups) {
            if (result.isUserInGroup() && !result.isIdpGroupMember() && !defaultGroupsForUser.contains(result.getName())) {
                removes.add(result.getName());
            }
        }
        return removes;
    }

    /**
     * Adds user to any group from identityProviderGroups, note that this does not respect group locks like if the idp's directory does not allow adding groups.
     * Optionally removes user from non-idp groups if allowed by idp
     */
    public boolean syncUserIdpGroups(HostApp hostApp, Principal principal, boolean removeNonIdpGroupsFromUser, Set<String> defaultGroups) {
        // Unlike setManagedGroups, true here means something failed; every IdP group is still
        // attempted after a failed add.
        boolean failing = false;
        for (String group : allIdpGroupNames) {
            if (!hostApp.addUserToGroup(principal, group)) {
                failing = true;
            }
        }

        // Adding the default groups changes the stored set, and with it the set originally passed
        // to setAllIdpGroupNames.
        if (removeNonIdpGroupsFromUser) {
            // Ensure the default groups are always in the result
            allIdpGroupNames.addAll(defaultGroups);
            // Combines with the add outcome; removeNonIdpGroupsFromUser returns true when it failed.
            if (hostApp.removeNonIdpGroupsFromUser(principal, allIdpGroupNames)) {
                failing = true;
            }
        }

        return failing;
    }
    /**
     * Updates managed groups on the principal. Returns false if any update group operation fails, otherwise true.
     */
    public boolean setManagedGroups(HostApp hostApp, Principal principal, Set<String> defaultGroupsForUser) {
        // Stops at the first failed add, so later adds and all removes are skipped.
        for (String group : getGroupAdds()) {
            if (!hostApp.addUserToGroup(principal, group)) {
                return false;
            }
        }

        for (String group : getGroupRemoves(defaultGroupsForUser)) {
            if (!hostApp.removeUserFromGroup(principal, group))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Only an exception yields false and ends the loop; a false return from addUserToGroup is
     * ignored.
     */
    public boolean setDefaultGroups(HostApp hostApp, Principal principal, Set<String> defaultGroups) {
        for (String group : defaultGroups) {
            try {
                if (!hostApp.isUserInGroup(principal.getName(), group)) {
                    hostApp.addUserToGroup(principal,group);
                }
            } catch (Exception e) {
                log.warn("Assigning default groups at login. Could not assign {} to {}. Error: {}", principal.getName(), group, e.getMessage());
                return false;
            }

        }
        return true;
    }



}
