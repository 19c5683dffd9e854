/*
 * Maps SCIM users and groups onto a single Crowd directory through its DirectoryManager, running
 * each public operation inside a TransactionTemplate callback. SCIM ids live in the "ksso.scim.id"
 * attribute, which the create methods write together with created, lastModified and an optional
 * extId. Lookups by id search that attribute and return the Crowd name that every other directory
 * call needs. Reads load an entity with its attributes into a UserDTO or GroupDTO, attach its
 * direct memberships and convert the pair to a ScimUser or ScimGroup. Replace methods resolve the
 * current name, rename if needed, diff memberships with ScimMembershipDiff and remove before
 * adding; unknown ids raise AtlassianUserRepositoryException with an SpiError, while most other
 * Crowd exceptions are wrapped in RuntimeException.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.NestedGroupsNotSupportedException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.ScimMembershipDiff;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimCommonAttr;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.spi.SpiError;

import io.vavr.Tuple;
import io.vavr.Tuple0;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Every directory call passes directory.getId(), so one instance reads and writes only the
 * Directory it was built with. Group reads skip any group without a "ksso.scim.id" attribute,
 * because toGroupDTO returns none for it.
 */
public class AtlassianUserRepository {

    /**
     * Attribute keys that replaceUser clears before storing new attributes. toUserTemplate writes
     * them only when the request carries a value, so a replace without a manager id removes a
     * stored one instead of keeping the old value.
     */
    private static final List<String> OPTIONAL_USER_KEYS = List.of("ksso.scim.ue.managerId");

    private final TransactionTemplate txTemplate;

    private final ScimHostApp scimHostApp;

    private final DirectoryManager directoryManager;

    private final Directory directory;

    /**
     * The DirectoryManager is taken from the host app once and reused for every call.
     */
    public AtlassianUserRepository(TransactionTemplate txTemplate, Directory directory, ScimHostApp scimHostApp) {
        this.txTemplate = txTemplate;
        this.directoryManager = scimHostApp.getDirectoryManager();
        this.directory = directory;
        this.scimHostApp = scimHostApp;
    }

    /**
     * Search and mapping run in one transaction callback. ScimDirectorySearch yields one page of
     * user names, and each name is reloaded with its attributes and direct groups before
     * conversion.
     */
    public SearchResult<ScimUser> searchUsers(SearchRequest req) {
        return txTemplate.execute(() -> {
            try {
                final ScimDirectorySearch search = new ScimDirectorySearch(directoryManager, directory);
                final SearchResult<String> userNames = search.searchUsers(req);
                // toUserDTO throws RuntimeException for a name that cannot be loaded, which fails
                // the whole page rather than skipping that user.
                final List<ScimUser> scimUsers = userNames.getResults()
                        .map(userName -> toUserDTO(userName))
                        .map(user -> Tuple.of(user, findScimUserGroups(user.getName())))
                        .map(t -> toScimUser(t._1, t._2))
                        .toList();
                // Start index and total come from the name search unchanged, so paging is decided
                // entirely by ScimDirectorySearch.
                return new SearchResult<>(scimUsers, userNames.getStartIndex(), userNames.getTotalResults());
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                throw new RuntimeException("Exception searching users", e);
            }
        });
    }

    public SearchResult<ScimGroup> searchGroups(SearchRequest req) {
        return txTemplate.execute(() -> {
            try {
                final ScimDirectorySearch search = new ScimDirectorySearch(directoryManager, directory);
                final SearchResult<String> groups = search.searchGroups(req);
                // toGroupDTO gives none for a group without "ksso.scim.id", and the identity
                // flatMap drops those, so the page can hold fewer entries than the names the
                // search returned.
                final List<ScimGroup> scimGroups = groups.getResults()
                        .map(groupName -> toGroupDTO(groupName))
                        .flatMap(Function.identity())
                        .map(g -> Tuple.of(g, findAllGroupMembers(g.getName())))
                        .map(t -> toScimGroup(t._1, t._2));
                return new SearchResult<>(scimGroups, groups.getStartIndex(), groups.getTotalResults());
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                throw new RuntimeException("Exception searching groups", e);
            }
        });
    }

    /**
     * Empty when no group carries the gid; otherwise the group comes back with its direct nested
     * SCIM groups and its direct user members.
     */
    public Option<ScimGroup> getGroupById(String gid) {
        return txTemplate.execute(() ->
                findGroupNameById(gid)
                        .map(groupName -> toGroupDTO(groupName))
                        .flatMap(Function.identity())
                        .map(groupWithAttributes -> Tuple.of(groupWithAttributes, findAllGroupMembers(groupWithAttributes.getName())))
                        .map(tuple -> toScimGroup(tuple._1, tuple._2))
        );
    }

    /**
     * The SCIM id is a fresh random UUID, and the template with its timestamps is built before the
     * transaction starts.
     */
    public ScimUser createUser(CreateUserRequest req) throws AtlassianUserRepositoryException {
        final long directoryId = directory.getId();
        final String uid = UUID.randomUUID().toString();
        final UserTemplateWithAttributes template = toUserTemplate(req, directoryId, uid);

        return txTemplate.execute(() -> {
            try {
                // Group ids are resolved to names before the user is added, so an unknown gid
                // throws with nothing written. Example: groups [g1, g2] where only g1 exists gives
                // Left("g2") and MEMBERSHIP_UNKNOWN_GID.
                final Either<String, Map<String, String>> groups = verifyGids(req.getGroups().map(m -> m.getValue()));
                if (groups.isLeft()) {
                    throw new AtlassianUserRepositoryException(SpiError.MEMBERSHIP_UNKNOWN_GID,
                            "Cannot create user, no group with id: " + groups.getLeft());
                }

                // PasswordCredential.NONE adds the user without a password.
                final UserWithAttributes userWithAttributes = directoryManager.addUser(
                        directoryId,
                        template,
                        PasswordCredential.NONE
                );
                // Memberships use the user name as returned by addUser, and the group names
                // produced by verifyGids.
                for (String groupName: groups.get().values()) {
                    directoryManager.addUserToGroup(directoryId, userWithAttributes.getName(), groupName);
                }

                // The response lists groups reloaded by name. A gid repeated in the request has
                // already collapsed to one map entry in verifyIds, so it appears once.
                final List<ScimUserGroup> memberships = groups.get()
                        .values()
                        .map(groupName -> toGroupDTO(groupName))
                        .flatMap(Function.identity())
                        .map(group -> new ScimUserGroup(group.getId(), group.getName()))
                        .toList();

                final UserDTO userDTO = UserDTO.create(userWithAttributes);
                return toScimUser(userDTO, memberships);
            } catch (UserAlreadyExistsException e) {
                throw new AtlassianUserRepositoryException(
                        SpiError.USER_ALREADY_EXISTS,
                        "User already exists: " + e.getUserName(), e
                );
            } catch (OperationFailedException
                    | DirectoryNotFoundException
                    | ReadOnlyGroupException
                    | MembershipAlreadyExistsException
                    | UserNotFoundException
                    | InvalidUserException
                    | InvalidCredentialException
                    | DirectoryPermissionException
                    | GroupNotFoundException e) {
                throw new RuntimeException("Exception creating user", e);
            }
        });
    }

    /**
     * Fills a Crowd user template from a create request; replaceUser passes its request here too.
     * First name, last name and email are set only when present, the display name always comes
     * from the formatted name, and the active flag from the request.
     */
    private UserTemplateWithAttributes toUserTemplate(CreateUserRequest req, long directoryId, String uid) {
        final UserTemplateWithAttributes template = new UserTemplateWithAttributes(req.getUserName(), directoryId);
        final ScimName name = req.getName();

        name.getGivenName().peek(template::setFirstName);
        name.getFamilyName().peek(template::setLastName);
        req.getEmail().peek(template::setEmailAddress);
        template.setDisplayName(name.getFormatted());
        template.setActive(req.isActive());

        // created and lastModified receive the same millisecond value, stored as a decimal string,
        // and the passed uid becomes "ksso.scim.id".
        final long now = System.currentTimeMillis();
        template.setAttribute("ksso.scim.id", uid);
        template.setAttribute("ksso.scim.created", String.valueOf(now));
        template.setAttribute("ksso.scim.lastModified", String.valueOf(now));

        // The external id is stored under "ksso.scim.extId" only when the request has one.
        req.getExternalId().peek(id -> {
            template.setAttribute("ksso.scim.extId", id);
        });

        final ScimUserEnterpriseAttrs enterpriseAttrs = req.getEnterpriseAttrs();
        // The manager id is written only when the enterprise attributes are defined and carry one;
        // otherwise the key is absent from the template.
        if (enterpriseAttrs.isDefined()) {
            enterpriseAttrs.getManagerId().peek(managerId -> {
                template.setAttribute("ksso.scim.ue.managerId", managerId);
            });
        }

        return template;
    }

    /**
     * Empty when no user carries the uid; a found user comes back with those direct groups that
     * have a SCIM id.
     */
    public Option<ScimUser> getUserById(String uid) {
        return txTemplate.execute(() -> findUserNameById(uid)
                .map(userName -> toUserDTO(userName))
                .map(userWithAttributes -> Tuple.of(userWithAttributes, findScimUserGroups(userWithAttributes.getName())))
                .map(tuple -> toScimUser(tuple._1, tuple._2))
        );
    }

    /**
     * Adds the group, stores its SCIM attributes, then verifies and adds members. Member ids are
     * checked only after the group and its attributes are stored, so an unknown member id throws
     * after addGroup has run.
     */
    public ScimGroup createGroup(CreateGroupRequest req) throws AtlassianUserRepositoryException {
        return txTemplate.execute(() -> {
            final String groupName = req.getDisplayName();
            final GroupTemplate template = new GroupTemplate(groupName, directory.getId(), GroupType.GROUP);

            // Group ids carry a "G-" prefix before the UUID, while user ids made by createUser are
            // bare UUIDs.
            final String gid = "G-" + UUID.randomUUID().toString();

            try {
                // The cast requires addGroup to return an InternalDirectoryGroup; any other type
                // fails with ClassCastException.
                InternalDirectoryGroup group = (InternalDirectoryGroup) directoryManager.addGroup(directory.getId(), template);

                // storeGroupAttributes takes a set of values per key, so each attribute here is a
                // one-element set.
                java.util.Map<String, Set<String>> attrs = new HashMap<>();
                attrs.computeIfAbsent("ksso.scim.id", key -> new HashSet<>()).add(gid);
                req.getExternalId().peek(extId -> {
                    attrs.computeIfAbsent("ksso.scim.extId", key -> new HashSet<>()).add(extId);
                });

                final String now = String.valueOf(System.currentTimeMillis());
                // created and lastModified share one timestamp string.
                attrs.computeIfAbsent("ksso.scim.created", key -> new HashSet<>()).add(now);
                attrs.computeIfAbsent("ksso.scim.lastModified", key -> new HashSet<>()).add(now);

                directoryManager.storeGroupAttributes(directory.getId(), group.getName(), attrs);

                // Members are split by resource type; a type absent from the request gives an
                // empty id list.
                final Map<ScimResource, List<ScimGroupMember>> grouped = req.getMembers()
                        .groupBy(ScimGroupMember::getResource);
                final List<String> gids = grouped.get(ScimResource.GROUPS)
                        .getOrElse(List.empty())
                        .map(ScimGroupMember::getValue);
                final List<String> uids = grouped.get(ScimResource.USERS)
                        .getOrElse(List.empty())
                        .map(ScimGroupMember::getValue);

                // Nested group ids are checked before user ids, so a request with both an unknown
                // gid and an unknown uid reports the gid.
                final Either<String, Map<String, String>> maybeGroupMembers = verifyGids(gids);
                if (maybeGroupMembers.isLeft()) {
                    throw new AtlassianUserRepositoryException(
                            SpiError.MEMBERSHIP_UNKNOWN_GID,
                            "Can't assign nested group, no group with gid: " + maybeGroupMembers.getLeft()
                    );
                }

                // verifyUids maps each uid to a user name in the same way, stopping at the first
                // unknown uid.
                final Either<String, Map<String, String>> maybeUserMembers = verifyUids(uids);
                if (maybeUserMembers.isLeft()) {
                    throw new AtlassianUserRepositoryException(
                            SpiError.MEMBERSHIP_UNKNOWN_UID,
                            "Can't assign user member, no user with uid: " + maybeUserMembers.getLeft()
                    );
                }

                // Each map entry is (id, name) and becomes the member's value and display. Entries
                // come out in map order, not request order.
                final List<ScimGroupMember> groupMembers = maybeGroupMembers.get()
                        .map(tuple -> new ScimGroupMember(tuple._1, tuple._2, ScimResource.GROUPS))
                        .toList();
                final List<ScimGroupMember> userMembers = maybeUserMembers.get()
                        .map(tuple -> new ScimGroupMember(tuple._1, tuple._2, ScimResource.USERS))
                        .toList();

                for (ScimGroupMember member: groupMembers) {
                    // getDisplay holds the resolved Crowd name, which addGroupToGroup and
                    // addUserToGroup need. Nested groups are added before users.
                    directoryManager.addGroupToGroup(directory.getId(), member.getDisplay(), group.getName());
                }

                final java.util.List<String> userNames = userMembers.map(ScimGroupMember::getDisplay).toJavaList();
                for (String userName: userNames) {
                    directoryManager.addUserToGroup(directory.getId(), userName, group.getName());
                }

                // Flattens the one-element sets back to single strings for GroupDTO, skipping any
                // key whose set is empty.
                final Map<String, String> attributeMap = List.ofAll(attrs.entrySet())
                        .filter(entry -> !entry.getValue().isEmpty())
                        .toMap(
                                entry -> entry.getKey(),
                                entry -> entry.getValue().iterator().next()
                        );

                GroupDTO groupDTO = GroupDTO.create(group, attributeMap);
                // The returned members are the ones just added, nested groups first, without
                // re-reading the directory.
                return toScimGroup(groupDTO, groupMembers.appendAll(userMembers));
            } catch (InvalidGroupException e) {
                throw new AtlassianUserRepositoryException(
                        SpiError.GROUP_ALREADY_EXISTS,
                        "Group already exists: " + e.getGroup().getName(),
                        e
                );
            } catch (GroupNotFoundException e) {
                throw new AtlassianUserRepositoryException(
                        SpiError.MEMBERSHIP_UNKNOWN_GID,
                        "Could not add group member/nested group for " + e.getGroupName(),
                        e
                );
            } catch (
                    MembershipAlreadyExistsException
                    | ReadOnlyGroupException
                    | InvalidMembershipException
                    | NestedGroupsNotSupportedException
                    | OperationFailedException
                    | DirectoryNotFoundException
                    | DirectoryPermissionException e
            ) {
                throw new RuntimeException("Group creation failed", e);
            } catch (UserNotFoundException e) {
                throw new RuntimeException("Unexpectedly failed to add user to group: " + e.getUserName());
            }
        });
    }

    /**
     * Replaces a group's name, members and extId. The rename happens first, so every later call,
     * including the member read, uses the target name.
     */
    public ScimGroup replaceGroup(ReplaceGroupRequest req) throws AtlassianUserRepositoryException {
        return txTemplate.execute(() -> {
            final String gid = req.getId();
            final Option<String> maybeGroupName = findGroupNameById(gid);
            // An unknown gid throws before any rename or membership change.
            if (maybeGroupName.isEmpty()) {
                throw new AtlassianUserRepositoryException(SpiError.GROUP_NOT_FOUND, "Cannot replace group, no group with gid: " + gid);
            }
            final String targetName = req.getDisplayName();
            // Example: stored name "devs" and requested "developers" triggers renameGroup, which
            // throws GROUP_ALREADY_EXISTS if "developers" already names a group.
            final boolean isRenameRequired = !maybeGroupName.get().equals(targetName);
            if (isRenameRequired) {
                renameGroup(gid, maybeGroupName.get(), targetName);
            }

            final List<ScimGroupMember> existingMembers = findAllGroupMembers(targetName);
            // The diff compares the current direct members with the requested list; removals are
            // applied before adds.
            final ScimMembershipDiff<ScimGroupMember> diff = new ScimMembershipDiff<>(existingMembers, req.getMembers());
            final List<ScimGroupMember> removals = diff.getRemovals();
            final List<ScimGroupMember> adds = diff.getAdds();

            try {
                for (ScimGroupMember removal: removals) {
                    if (removal.isGroup()) {
                        // Removals carry names read by findAllGroupMembers, so no id lookup is
                        // needed for them.
                        directoryManager.removeGroupFromGroup(directory.getId(), removal.getDisplay(), targetName);
                    } else {
                        directoryManager.removeUserFromGroup(directory.getId(), removal.getDisplay(), targetName);
                    }
                }

                for (ScimGroupMember add: adds) {
                    if (add.isGroup()) {
                        // Adds carry SCIM ids from the request, so each is resolved to a name. An
                        // unknown id throws after the removals and any earlier adds in this loop
                        // have run.
                        final Option<String> maybeMemberGroup = findGroupNameById(add.getValue());
                        if (maybeMemberGroup.isEmpty()) {
                            throw new AtlassianUserRepositoryException(
                                    SpiError.MEMBERSHIP_UNKNOWN_GID,
                                    "Could not assign nested group, gid not found: " + add.getValue()
                            );
                        }

                        directoryManager.addGroupToGroup(directory.getId(), maybeMemberGroup.get(), targetName);
                    } else {
                        final Option<String> addedUserName = findUserNameById(add.getValue());
                        if (addedUserName.isEmpty()) {
                            throw new AtlassianUserRepositoryException(
                                    SpiError.MEMBERSHIP_UNKNOWN_UID,
                                    "Could not assign group member, uid not found: " + add.getValue()
                            );
                        }

                        directoryManager.addUserToGroup(directory.getId(), addedUserName.get(), targetName);
                    }
                }

                // Only extId, when the request has one, and a new lastModified are written;
                // "ksso.scim.id" and created are not part of this map.
                java.util.Map<String, Set<String>> attrs = new HashMap<>();
                req.getExternalId().peek(extId -> {
                    attrs.computeIfAbsent("ksso.scim.extId", key -> new HashSet<>()).add(extId);
                });
                final String now = String.valueOf(System.currentTimeMillis());
                attrs.computeIfAbsent("ksso.scim.lastModified", key -> new HashSet<>()).add(now);

                try {
                    // Attribute store failures get their own message, separate from the membership
                    // failures caught below.
                    directoryManager.storeGroupAttributes(directory.getId(), targetName, attrs);
                } catch (
                        DirectoryPermissionException
                        | GroupNotFoundException
                        | DirectoryNotFoundException
                        | OperationFailedException e
                ) {
                    throw new RuntimeException("Could not update data for gid " + req.getId(), e);
                }

                // Reloads the group under its new name for its attributes; the members in the
                // response are the requested ones, not a fresh read.
                GroupDTO dto = toGroupDTO(targetName).getOrElseThrow(() -> new RuntimeException("ksso.scim.id not present on group after rename ???"));
                return toScimGroup(dto, req.getMembers());
            } catch (
                    MembershipAlreadyExistsException
                    | NestedGroupsNotSupportedException
                    | DirectoryPermissionException
                    | UserNotFoundException
                    | MembershipNotFoundException
                    | ReadOnlyGroupException
                    | InvalidMembershipException
                    | OperationFailedException
                    | GroupNotFoundException
                    | DirectoryNotFoundException e
            ) {
                throw new RuntimeException("Failed to update memberships for gid " + req.getId(), e);
            }
        });
    }

    /**
     * Goes through getUserById, so the user and its groups are loaded to get the name. Returns
     * false when no user carries the uid and true after removal; any exception from removeUser
     * becomes a RuntimeException.
     */
    public Boolean deleteUserById(String uid) {
        return txTemplate.execute(() -> getUserById(uid)
                .map(user -> {
                    try {
                        directoryManager.removeUser(directory.getId(), user.getUserName());
                        return true;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to remove user " + user.getUserName() + " with id " + uid, e);
                    }
                })
                .getOrElse(false)
        );
    }

    /**
     * Same pattern as deleteUserById, removing by the group's display name, which is its Crowd
     * name. The default false is applied to the callback's result.
     */
    public Boolean deleteGroupById(String gid) {
        return txTemplate.execute(() -> getGroupById(gid)
                .map(group -> {
                    try {
                        directoryManager.removeGroup(directory.getId(), group.getDisplayName());
                        return true;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to remove group " + group.getDisplayName() + " with id " + gid, e);
                    }
                })
        )
        .getOrElse(false);
    }

    /**
     * Replaces a user's name, direct groups, attributes and profile fields, in that order.
     */
    public ScimUser replaceUser(ReplaceUserRequest req) throws AtlassianUserRepositoryException {
        return txTemplate.execute(() -> {
            final String uid = req.getId();
            final Option<String> maybeUsername = findUserNameById(uid);

            if (maybeUsername.isEmpty()) {
                throw new AtlassianUserRepositoryException(SpiError.USER_NOT_FOUND, "Cannot replace user, no user with uid: " + uid);
            }

            String username = maybeUsername.get();
            // The names are compared exactly, so a change only in letter case still goes to
            // renameUser.
            boolean isRenameRequired = !username.equals(req.getUserName());
            if (isRenameRequired) {
                try {
                    final User renamed = directoryManager.renameUser(directory.getId(), username, req.getUserName());
                    // Later calls use the name that renameUser returns rather than the requested
                    // one.
                    username = renamed.getName();
                } catch (UserAlreadyExistsException e) {
                    throw new AtlassianUserRepositoryException(SpiError.USER_ALREADY_EXISTS, "Failed to rename user " + uid + ": Already exists", e);
                } catch (
                        UserNotFoundException
                        | InvalidUserException
                        | DirectoryNotFoundException
                        | DirectoryPermissionException
                        | OperationFailedException e
                ) {
                    throw new RuntimeException(String.format("Exception renaming group %s with name '%s'", uid, username), e);
                }
            }

            // Current direct groups with a SCIM id are diffed against the requested groups;
            // removals run before adds.
            List<ScimUserGroup> existingGroups = findScimUserGroups(username);
            ScimMembershipDiff<ScimUserGroup> diff = new ScimMembershipDiff<>(existingGroups, req.getGroups());
            List<ScimUserGroup> removals = diff.getRemovals();
            List<ScimUserGroup> adds = diff.getAdds();

            try {
                for (ScimUserGroup removal: removals) {
                    // getDisplay on an existing membership is the group name, usable directly.
                    directoryManager.removeUserFromGroup(directory.getId(), username, removal.getDisplay());
                }

                for (ScimUserGroup add: adds) {
                    // Added groups are named by gid and resolved one at a time; an unknown gid
                    // throws after the removals and earlier adds have run.
                    Option<String> maybeGroupName = findGroupNameById(add.getValue());
                    if (maybeGroupName.isEmpty()) {
                        throw new AtlassianUserRepositoryException(SpiError.MEMBERSHIP_UNKNOWN_GID, "Cannot add group to user, gid not found: " + add.getValue());
                    }
                    directoryManager.addUserToGroup(directory.getId(), username, maybeGroupName.get());
                }

                // The stored uid is passed so the rebuilt "ksso.scim.id" keeps its value.
                final UserTemplateWithAttributes template = toUserTemplate(req, directory.getId(), uid);
                for (String key: OPTIONAL_USER_KEYS) {
                    // template.getName() is the requested user name, which after the rename above
                    // names the same user as username.
                    directoryManager.removeUserAttributes(directory.getId(), template.getName(), key);
                }
                // The template always carries a fresh ksso.scim.id, created and lastModified. The
                // created value is left out, so the stored created timestamp is kept.
                final java.util.Map<String, Set<String>> userAttributes = new HashMap<>(template.getAttributes());
                userAttributes.remove("ksso.scim.created");
                directoryManager.storeUserAttributes(directory.getId(), username, userAttributes);

                // updateUser applies the template's name, email, display name and active flag. The
                // response uses the requested groups rather than re-reading them.
                final User updated = directoryManager.updateUser(directory.getId(), template);
                return toScimUser(toUserDTO(updated.getName()), req.getGroups());
            } catch (
                    InvalidUserException
                    | MembershipAlreadyExistsException
                    | DirectoryPermissionException
                    | UserNotFoundException
                    | MembershipNotFoundException
                    | ReadOnlyGroupException
                    | OperationFailedException
                    | GroupNotFoundException
                    | DirectoryNotFoundException e
            ) {
                throw new RuntimeException("Failed to update memberships for gid " + req.getId(), e);
            }
        });
    }

    /**
     * Applies a sequence of add, remove and replace membership requests in order inside one
     * transaction callback. fold selects the handler for each request's variant, and Tuple0 serves
     * as the unit result that fold and execute need.
     */
    public void updateMemberships(Seq<MembershipRequest> reqs) {
        txTemplate.execute(() -> {
            reqs.forEach(req -> req.fold(
                    addMembershipRequest -> {
                        // Each id may name a user or a group. An unknown one throws and stops the
                        // remaining requests.
                        addMembershipRequest.uids.forEach(uid -> addUserOrGroupToGroup(addMembershipRequest.gid, uid));
                        return Tuple0.instance();
                    },
                    removeMembershipRequest -> {
                        removeUsersOrGroupsFromGroup(
                                removeMembershipRequest.gid,
                                removeMembershipRequest.uids
                        );
                        return Tuple0.instance();
                    },
                    replaceMembersRequest -> {
                        // Replace requests hold their ids in userIds, which may also name groups,
                        // because addUserOrGroupToGroup resolves either.
                        replaceMembers(
                                replaceMembersRequest.gid,
                                replaceMembersRequest.userIds
                        );
                        return Tuple0.instance();
                    }
            ));
            return Tuple0.instance();
        });
    }

    private void replaceMembers(String gid, List<String> uids) {
        // Resolving the group first means an unknown gid throws before any member is removed.
        final String groupName = findGroupNameById(gid).getOrElseThrow(() -> new AtlassianUserRepositoryException(SpiError.GROUP_NOT_FOUND, "Cannot add membership, group not found: " + gid));

        // Clears every direct user member and every SCIM-tagged nested group, then adds the
        // requested ids. The removal is passed the SCIM ids of the current members. An empty uids
        // list leaves the group with no members.
        removeUsersOrGroupsFromGroup(gid, findAllGroupMembers(groupName).map(ScimGroupMember::getValue));
        // Each requested id is added in list order; one that is already a member is skipped.
        uids.forEach(uid -> addUserOrGroupToGroup(gid, uid));
    }

    private void addUserOrGroupToGroup(String gid, String uid) {
        // The member is resolved before the group, so when both are unknown the error names the
        // member. A user match wins over a group carrying the same SCIM id.
        final Either<GroupName, Username> groupOrUsername = findGroupNameOrUsernameById(uid).getOrElseThrow(() -> new AtlassianUserRepositoryException(SpiError.USER_OR_GROUP_NOT_FOUND, "Cannot add membership, user not found: " + uid));
        final String groupName = findGroupNameById(gid).getOrElseThrow(() -> new AtlassianUserRepositoryException(SpiError.GROUP_NOT_FOUND, "Cannot add membership, group not found: " + gid));
        groupOrUsername
                .peekLeft(addedGroupName -> {
                    try {
                        directoryManager.addGroupToGroup(directory.getId(), addedGroupName.name, groupName);
                    } catch (MembershipAlreadyExistsException ignored) {

                    } catch (
                            InvalidMembershipException
                            | NestedGroupsNotSupportedException
                            | OperationFailedException
                            | DirectoryNotFoundException
                            | ReadOnlyGroupException
                            | DirectoryPermissionException
                            | GroupNotFoundException e
                    ) {
                        throw new RuntimeException("Exception creating membership", e);
                    }
                })
                .peek(username -> {
                    try {
                        directoryManager.addUserToGroup(directory.getId(), username.name, groupName);
                    } catch (MembershipAlreadyExistsException ignored) {

                    } catch (
                            OperationFailedException
                            | DirectoryNotFoundException
                            | ReadOnlyGroupException
                            | UserNotFoundException
                            | DirectoryPermissionException
                            | GroupNotFoundException e
                    ) {
                        throw new RuntimeException("Exception creating membership", e);
                    }
                });
    }

    /**
     * Ids that match neither a user nor a group are dropped by flatMap, and an unknown gid makes
     * the inner forEach do nothing. An unknown id therefore never throws, and the group name is
     * looked up again for each member.
     */
    private void removeUsersOrGroupsFromGroup(String gid, List<String> uids) {
        uids.flatMap(this::findGroupNameOrUsernameById)
                .forEach(groupOrUsername ->
                        findGroupNameById(gid).forEach(groupName ->
                                groupOrUsername
                                        .peekLeft(addedGroupName -> {
                                            try {
                                                // A missing membership is ignored, so removing a
                                                // non-member changes nothing.
                                                directoryManager.removeGroupFromGroup(
                                                        directory.getId(),
                                                        addedGroupName.name,
                                                        groupName
                                                );
                                            } catch (MembershipNotFoundException ignored) {

                                            } catch (
                                                    InvalidMembershipException
                                                    | OperationFailedException
                                                    | DirectoryNotFoundException
                                                    | ReadOnlyGroupException
                                                    | DirectoryPermissionException
                                                    | GroupNotFoundException e
                                            ) {
                                                throw new RuntimeException("Exception creating membership", e);
                                            }
                                        })
                                        .peek(username -> {
                                            try {
                                                // Users are removed with the same rule: a missing
                                                // membership is skipped.
                                                directoryManager.removeUserFromGroup(
                                                        directory.getId(),
                                                        username.name,
                                                        groupName
                                                );
                                            } catch (MembershipNotFoundException ignored) {

                                            } catch (
                                                    OperationFailedException
                                                    | DirectoryNotFoundException
                                                    | ReadOnlyGroupException
                                                    | UserNotFoundException
                                                    | DirectoryPermissionException
                                                    | GroupNotFoundException e
                                            ) {
                                                throw new RuntimeException("Exception creating membership", e);
                                            }
                                        })
                        )
                );
    }

    /**
     * Converts the stored created and updated dates to Instants for the common SCIM attributes.
     */
    private ScimGroup toScimGroup(GroupDTO group, List<ScimGroupMember> members) {
        final String id = group.getId();
        final Option<String> extId = group.getExtId();
        final Instant created = group.getCreatedDate().toInstant();
        final Instant updated = group.getUpdatedDate().toInstant();
        final ScimCommonAttr common = new ScimCommonAttr(id, extId, created, updated);
        return new ScimGroup(common, group.getName(), members);
    }

    /**
     * Loads a group with its attributes, keeping one value per key via getValue. Returns none for
     * a group without "ksso.scim.id", which hides such groups from searches and member lists; a
     * missing group throws instead.
     */
    private Option<GroupDTO> toGroupDTO(String groupName) {
        try {
            final GroupWithAttributes groupWithAttributes = directoryManager.findGroupWithAttributesByName(directory.getId(), groupName);
            final Map<String, String> attributeMap = List.ofAll(groupWithAttributes.getKeys())
                    .toMap(key -> key, key -> groupWithAttributes.getValue(key));
            if (!attributeMap.containsKey("ksso.scim.id")) {
                return Option.none();
            }
            final GroupDTO dto = GroupDTO.create(groupWithAttributes, attributeMap);
            return Option.of(dto);
        } catch (GroupNotFoundException | DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Failed to retrieve attributes for group " + groupName, e);
        }
    }

    /**
     * Unlike toGroupDTO, this never returns empty; a missing user throws RuntimeException.
     */
    private UserDTO toUserDTO(String userName) {
        try {
            final UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directory.getId(), userName);
            return UserDTO.create(userWithAttributes);
        } catch (DirectoryNotFoundException | OperationFailedException | UserNotFoundException e) {
            throw new RuntimeException("Could not retrieve UserWithAttributes for: " + userName, e);
        }
    }

    /**
     * The SCIM name is rebuilt from the display name only, so given and family names are not read
     * back from the stored first and last names.
     */
    private ScimUser toScimUser(UserDTO user, List<ScimUserGroup> memberships) {
        String id = user.getId();
        Option<String> extId = user.getExtId();
        ScimCommonAttr common = new ScimCommonAttr(id, extId, user.getCreatedDate().toInstant(), user.getUpdatedDate().toInstant());
        ScimName name = new ScimName(user.getDisplayName());
        ScimUserEnterpriseAttrs enterpriseAttrs = new ScimUserEnterpriseAttrs(user.getManagerId());
        return new ScimUser(
                common,
                name,
                user.getName(),
                user.getEmailAddress(),
                user.isActive(),
                enterpriseAttrs,
                memberships
        );
    }

    /**
     * Lists the names of direct user members of the group; -1 asks for all results.
     */
    private List<String> findGroupToUserRelationships(String groupName) {
        try {
            final MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .childrenOf(EntityDescriptor.group())
                    .withName(groupName)
                    .startingAt(0)
                    .returningAtMost(-1);
            return List.ofAll(directoryManager.searchDirectGroupRelationships(directory.getId().longValue(), membershipQuery));
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested group relationships for group: " + groupName, e);
        }
    }

    private List<String> findGroupToGroupRelationships(String groupName) {
        try {
            // Nested group names are filtered by QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION,
            // and callers still drop any without an id through toGroupDTO.
            final MembershipQuery<String> gmq = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .with(QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION).childrenOf(EntityDescriptor.group())
                    .withName(groupName)
                    .startingAt(0)
                    .returningAtMost(-1);
            return List.ofAll(directoryManager.searchDirectGroupRelationships(directory.getId().longValue(), gmq));
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested groups for group: " + groupName, e);
        }
    }

    /**
     * Names of the groups the user belongs to directly; parents of those groups are not followed.
     */
    private List<String> findAllUserGroupRelationships(String username) {
        try {
            final MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user())
                    .withName(username)
                    .returningAtMost(-1);

            java.util.List<String> relationships = directoryManager.searchDirectGroupRelationships(directory.getId(), membershipQuery);

            return List.ofAll(relationships);
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Could not retrieve nested group relationships for user: " + username, e);
        }
    }

    /**
     * Direct members only, nested groups first and then users. Each user is reloaded, and one that
     * cannot be found throws.
     */
    private List<ScimGroupMember> findAllGroupMembers(String groupName) {
        final List<ScimGroupMember> groupRelationships = findGroupToGroupRelationships(groupName)
                .map(memberName -> toGroupDTO(memberName))
                .flatMap(Function.identity())
                .map(member -> toScimGroupMember(member));
        final List<ScimGroupMember> userRelationships = findGroupToUserRelationships(groupName)
                .map(userName -> toUserDTO(userName))
                .map(user -> toScimGroupMember(user));
        return groupRelationships.appendAll(userRelationships);
    }

    /**
     * A user's direct groups that carry a SCIM id, as (gid, name) pairs.
     */
    private List<ScimUserGroup> findScimUserGroups(String userName) {
        return findAllUserGroupRelationships(userName)
                .map(groupName -> toGroupDTO(groupName))
                .flatMap(Function.identity())
                .map(group -> new ScimUserGroup(group.getId(), group.getName()));
    }

    /**
     * Exact match on "ksso.scim.id", keeping at most one name; empty when no user has that value.
     */
    private Option<String> findUserNameById(String uid) {
        try {
            final EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .with(Restriction.on(PropertyUtils.ofTypeString("ksso.scim.id")).exactlyMatching(uid))
                    .returningAtMost(1);

            return List.ofAll(directoryManager.searchUsers(directory.getId().longValue(), query)).toOption();
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Unexpected error looking up user by id: " + uid, e);
        }
    }

    /**
     * Same exact-match lookup as for users, run against groups.
     */
    private Option<String> findGroupNameById(String gid) {
        try {
            final EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .with(Restriction.on(PropertyUtils.ofTypeString("ksso.scim.id")).exactlyMatching(gid))
                    .returningAtMost(1);

            return List.ofAll(directoryManager.searchGroups(directory.getId().longValue(), query)).toOption();
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException("Unexpected error looking up group by id: " + gid, e);
        }
    }

    /**
     * Right holds a user name and Left a group name; the group search runs only when no user
     * matches.
     */
    private Option<Either<GroupName, Username>> findGroupNameOrUsernameById(final String id) {
        return findUserNameById(id).map(username -> Either.<GroupName, Username>right(new Username(username)))
                .orElse(() -> findGroupNameById(id).map(groupname -> Either.left(new GroupName(groupname))));
    }


    /**
     * Maps each gid to its group name, or yields the first gid that has no group.
     */
    private Either<String, Map<String, String>> verifyGids(List<String> gids) {
        return verifyIds(gids, this::findGroupNameById);
    }

    private Either<String, Map<String, String>> verifyUids(List<String> uids) {
        return verifyIds(uids, this::findUserNameById);
    }

    /**
     * Checks that each id in considered exists.
     *
     * Returns an Either.left(theOffendingId) if one of the id is not found, together with the first one that wasn't
     * found, ignoring the rest.
     *
     * If they all exist, returns Either.right(map), where:{ theid -> resolvedValue }
     *
     * Or more concretely:
     *  Either.left("SomeIdThatWasntFound")
     *                - or -
     *  Either.right(Map{ id1 -> "john" })
     */
    private <V> Either<String, Map<String, V>> verifyIds(List<String> ids, Function<String, Option<V>> lookup) {
        Map<String, V> result = io.vavr.collection.HashMap.empty();
        // Stops at the first miss. Example: ids [a, b] where a names "john" and b is unknown
        // returns Left("b"); an empty list returns Right of an empty map, and a repeated id keeps
        // one entry.
        for (String id: ids) {
            Option<V> found = lookup.apply(id);
            if (found.isEmpty()) {
                return Either.left(id);
            }
            result = result.put(id, found.get());
        }
        return Either.right(result);
    }

    /**
     * value is the SCIM id and display the Crowd name, which removals later pass back to the
     * directory.
     */
    private ScimGroupMember toScimGroupMember(GroupDTO group) {
        return new ScimGroupMember(group.getId(), group.getName(), ScimResource.GROUPS);
    }

    private ScimGroupMember toScimGroupMember(UserDTO user) {
        return new ScimGroupMember(user.getId(), user.getName(), ScimResource.USERS);
    }

    /**
     * A successful findGroupByName means the target name is taken; only GroupNotFoundException
     * lets the rename go ahead.
     */
    private void renameGroup(String gid, String currentName, String targetName) {
        try {
            try {
                directoryManager.findGroupByName(directory.getId(), targetName);
                throw new AtlassianUserRepositoryException(
                        SpiError.GROUP_ALREADY_EXISTS,
                        String.format("Can't rename group with id %s from %s to %s: Already exists", gid, currentName, targetName)
                );
            } catch (GroupNotFoundException e) {
                // as expected, proceed with rename
                directoryManager.renameGroup(directory.getId(), currentName, targetName);
            }
        } catch (AtlassianUserRepositoryException e) {
            // The repository exception is rethrown as is, so the catch-all below does not wrap it
            // in a RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to rename group %s with from '%s' to '%s'", gid, currentName, targetName), e);
        }
    }

    /**
     * GroupName and Username tell the two sides of an Either apart, since both carry a plain
     * string.
     */
    final static class GroupName {
        public final String name;
        GroupName(String name) { this.name = name; }
    }

    final static class Username {
        public final String name;
        Username(String name) { this.name = name; }
    }

}
