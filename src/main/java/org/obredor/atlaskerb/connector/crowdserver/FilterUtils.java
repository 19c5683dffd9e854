package org.obredor.atlaskerb.connector.crowdserver;

import com.google.common.collect.Sets;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserCollection;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;

public class FilterUtils {

    /**
     * Check if a string matches one of a collection of patterns, or equals one of them case-insensitively.
     *
     * @param regex     patterns (or plain names) to check against.
     * @param s         search target.
     * @return          true if argument {@code s} matches an entry of {@code regex}, or equals it (case-insensitively).
     */
    public static boolean containsIgnoreCase(Collection<String> regex, String s) {
        // An empty collection matches nothing and returns false, so an INCLUDE_SUBSET filter with
        // no groups rejects everything.
        return regex.stream()
                .anyMatch(x ->
                        Pattern.compile(x).matcher(s).matches() ||
                        StringUtils.equalsIgnoreCase(x, s));
    }

    /**
     * Filter a user on its type, consulting a {@code UserTypeSelectionFilter}.
     *
     * @param u         target user
     * @param filter    filter to apply
     * @return          true iff the {@code u} is accepted by {@code filter}.
     */
    public static boolean isUserTypeAccepted(UserItem u, UserTypeSelectionFilter filter) {

        // Any mode not listed here, including ALL, accepts every user type.
        switch(filter.getMode()) {
            case MEMBERS_ONLY:
                return u.getUserType() == UserItem.UserType.MEMBER;
            case MEMBERS_AND_GUESTS_ONLY:
                List<UserItem.UserType> acceptedTypes = Arrays.asList(UserItem.UserType.MEMBER, UserItem.UserType.GUEST);
                return acceptedTypes.contains(u.getUserType());
            case GUESTS_ONLY:
                acceptedTypes = Collections.singletonList(UserItem.UserType.GUEST);
                return acceptedTypes.contains(u.getUserType());
            default:
                return true;
        }

    }

    /**
     * Filter a list of users, retaining only the ones of the configured user types.
     *
     * @return a subset of {@code users} that is accepted by the filter {@code userTypeFilter}
     */
    public static Set<UserItem> filterUsersByUserType(Set<UserItem> users, UserTypeSelectionFilter userTypeFilter) {

        return users.stream()
                .filter(user -> isUserTypeAccepted(user, userTypeFilter))
                .collect(Collectors.toSet());

    }

    /**
     * Apply the user membership filter and return the accepted users together with the pruned memberships.
     *
     * Given that the filters are stacked (i.e. both user type, users or memberships can be specified in a filter) we need
     * to be careful with membership filtering and filtering semantics.
     *
     * Consider the below substring of a users.xml file in CWD:
     *
     *
     * <pre><code>
     *         <membership user-type="user" group-type="group" parent="groupA" child="my.admin.user"/>
     *         <membership user-type="group" group-type="group" parent="admins" child="groupA"/>
     *         <membership user-type="user" group-type="group" parent="groupB" child="a.regular.user"/>
     *         <membership user-type="user" group-type="group" parent="groupB" child="other.user"/>
     * </code></pre>
     *
     * Given the above xml list and the below filter configuration ---
     *
     *    1. group-filter: include:[admins]
     *    1. user-membership-filter: include: [groupB]
     *
     * --- then the groupB membership is left out of the returned memberships, since it is not accepted by the group filter.
     */
    public static Tuple2<Set<UserItem>, Set<MembershipItem>> filterUsersByMemberships(
            Set<UserItem> users, Set<MembershipItem> memberships, GroupFilter groupFilter,
            UserMembershipFilter userMembershipFilter) {

        Set<UserMember> filteredUserMembers = new HashSet<>();

        /* Initially, add all users to the result set if doing subset exclusion */
        if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
            users.forEach(item -> {
                UserMember member = new UserMember();
                member.setName(item.getName());
                filteredUserMembers.add(member);
            });
        }

        // With a null membership set nothing can be filtered, so all users are kept regardless of
        // mode, in addition to any already seeded above.
        if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.ALL || memberships == null) {
            /* Do not filter memberships */
            for (UserItem user: users) {
                UserMember userMember = new UserMember();
                userMember.setName(user.getName());
                filteredUserMembers.add(userMember);
            }
        } else {
            /* Decide what memberships to accept or reject */
            for (MembershipItem membership: memberships) {
                // Under INCLUDE_SUBSET the set starts empty, so a user in no included group is
                // dropped even when other filters accept them.
                if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET &&
                        containsIgnoreCase(userMembershipFilter.getIncludedGroups(), membership.getName())) {
                    // include users from this group
                    filteredUserMembers.addAll(membership.getUserCollection().getUsers());
                } else if (userMembershipFilter.getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET &&
                        containsIgnoreCase(userMembershipFilter.getExcludedGroups(), membership.getName())) {
                    // exclude users from this group
                    membership.getUserCollection().getUsers().forEach(excluded ->
                            filteredUserMembers.removeIf(m -> StringUtils.equalsIgnoreCase(m.getName(), excluded.getName())));
                }
            }
        }

        // Names are lowercased on both sides so that "Bob" in a membership and "bob" in the user
        // list refer to the same user.
        Set<String> filteredUserNamesLc = filteredUserMembers.stream()
                .map(user -> user.getName().toLowerCase())
                .collect(Collectors.toSet());

        Set<UserItem> filteredUsers = users.stream()
                .filter(user -> filteredUserNamesLc.contains(user.getName().toLowerCase()))
                .collect(Collectors.toSet());

        return Tuple.of(
                filteredUsers,
                filterAndPruneMemberships(filteredUserNamesLc, memberships, groupFilter, userMembershipFilter)
        );
    }

    /**
     * Prune out users from the membership list when they are not included according to the user membership filter.
     *
     * Memberships where the group name is not included by the group filter is not included in the result list.
     *
     * The memberships are returned unchanged if the user membership filter accepts all.
     */
    private static Set<MembershipItem> filterAndPruneMemberships(
            Set<String> includedUsernames,
            Set<MembershipItem> memberships,
            GroupFilter groupFilter,
            UserMembershipFilter userMembershipFilter) {

        final ConnectorFilter.SelectionMode mode = userMembershipFilter.getMode();

        // Returns the caller's set itself, not a copy, and skips the group filter entirely in this
        // case.
        if (mode == ConnectorFilter.SelectionMode.ALL || memberships == null) {
            return memberships;
        }

        Set<MembershipItem> result = Sets.newHashSetWithExpectedSize(memberships.size());

        for (MembershipItem membership: memberships) {
            // Memberships of groups rejected by the group filter are dropped here, even though
            // they may have been consulted above for user selection.
            if (isGroupNameIncluded(membership.getName(), groupFilter)) {
                List<UserMember> members = membership.getUserCollection().getUsers()
                        .stream()
                        .filter(member -> includedUsernames.contains(member.getName().toLowerCase()))
                        .collect(Collectors.toList());
                // A new item is built rather than mutating the input, so the caller's membership
                // set keeps its full member lists.
                result.add(new MembershipItem(membership.getName(), new UserCollection(members)));
            }
        }

        return result;
    }

    /**
     * Filter a set of {@link MembershipItem}s by their group.
     *
     * @param filter       rules to apply
     * @return a predicate
     */
    public static Predicate<MembershipItem> membershipByGroupPredicate(GroupFilter filter) {
        switch(filter.getMode()) {
            case INCLUDE_SUBSET:
                return m -> containsIgnoreCase(filter.getIncludedGroups(), m.getName());
            case EXCLUDE_SUBSET:
                return m -> !containsIgnoreCase(filter.getExcludedGroups(), m.getName());
            default:
                return m -> true;
        }
    }

    /**
     * Apply the group filter to a set of memberships.
     *
     * @return a subset of {@code memberships} that is accepted by the filter {@code filter}
     */
    public static Set<MembershipItem> filterMembershipsByGroup(Set<MembershipItem> memberships, GroupFilter filter) {
        Predicate<MembershipItem> pred = membershipByGroupPredicate(filter);
        return memberships.stream().filter(pred).collect(Collectors.toSet());
    }

    /**
     * Filter {@link GroupItem}s based on their group.
     * @return a predicate
     */
    public static Predicate<GroupItem> groupPredicate(GroupFilter filter) {
        return g -> isGroupNameIncluded(g.getName(), filter);
    }

    /**
     * Check if group (by its name) is included, per the specified filter.
     */
    public static boolean isGroupNameIncluded(String groupName, GroupFilter filter) {
        switch (filter.getMode()) {
            case INCLUDE_SUBSET: {
                return containsIgnoreCase(filter.getIncludedGroups(), groupName);
            }
            case EXCLUDE_SUBSET: {
                return !containsIgnoreCase(filter.getExcludedGroups(), groupName);
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Returns true if the membership of {@code groupItem} has to be retrieved
     * considering the current group filter {@code groupFilter} and the current user
     * membership filter {@code userFilter}.
     *
     * This is the case if the group is accepted by the group filter, or if its name matches one of the
     * groups included by the group filter or, unless the user membership filter accepts all, one of the
     * groups included or excluded by the user membership filter.
     */
    public static boolean isMembershipRetrievalRequired(GroupItem groupItem, GroupFilter groupFilter,
                                                        UserMembershipFilter userFilter) {

        // Groups named by the user membership filter must still be fetched even when the group
        // filter rejects them, otherwise their members could not be included or excluded.
        Set<String> aggregate = new HashSet<>(groupFilter.getIncludedGroups());
        // In ALL mode the user membership filter needs no group data, so its lists are ignored.
        if (userFilter.getMode() != ConnectorFilter.SelectionMode.ALL) {
            aggregate.addAll(userFilter.getExcludedGroups());
            aggregate.addAll(userFilter.getIncludedGroups());
        }

        String groupName = groupItem.getName();

        final boolean groupIncluded = isGroupNameIncluded(groupName, groupFilter);
        final boolean requiredForUserFiltering = containsIgnoreCase(aggregate, groupName);

        return  groupIncluded || requiredForUserFiltering;
    }

    /**
     * Filter {@link GroupItem}s by the configured {@link GroupFilter}.
     *
     * @param groups            full set of groups to filter
     * @param filter            the configured group filter
     * @return                  the subset of {@code groups} not rejected by the configured group filter {@code filter}
     */
    public static Set<GroupItem> filterGroupsByGroup(Set<GroupItem> groups, GroupFilter filter) {
        Predicate<GroupItem> pred = groupPredicate(filter);
        return groups.stream().filter(pred).collect(Collectors.toSet());
    }
}
