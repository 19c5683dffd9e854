// Stand-in for the host's user directory, written for this project from the plug-in's callers.
package hoststub.crowd;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidMembershipException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * The one in-memory store of the host's user directories: directories in the order they were
 * added (the internal directory, id 1, exists from the start), and in each directory its users
 * (with passwords and attributes), groups and memberships (users in groups, groups in groups).
 * Names are matched ignoring case. Everything hands out copies; changes go through the methods
 * here, which check the directory's allowed operations.
 */
public class UserStore {
    public static final long INTERNAL_DIRECTORY_ID = 1L;

    private final Map<Long, DirData> directories = new LinkedHashMap<>();
    private final Set<String> ssoTokens = new HashSet<>();
    private long nextDirectoryId = INTERNAL_DIRECTORY_ID;

    public UserStore() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("useNestedGroups", "true");
        addDirectory(ImmutableDirectory.newBuilder()
                .setName("Internal Directory")
                .setType(DirectoryType.INTERNAL)
                .setActive(true)
                .setImplementationClass(InternalDirectory.class.getName())
                .setAllowedOperations(EnumSet.allOf(OperationType.class))
                .setAttributes(attributes)
                .toDirectory());
    }

    // ---- seeding (for the launcher) ----

    /** Adds an active user with a password to the internal directory. */
    public synchronized void addUser(String name, String displayName, String email, String password) {
        DirData d = directories.get(INTERNAL_DIRECTORY_ID);
        if (d.users.containsKey(key(name))) {
            throw new IllegalStateException("User " + name + " exists already");
        }
        UserRec u = new UserRec(name);
        u.displayName = displayName;
        u.email = email;
        u.active = true;
        u.password = password;
        d.users.put(key(name), u);
    }

    /** Adds a group to the internal directory unless it is there already. */
    public synchronized void addGroup(String name) {
        directories.get(INTERNAL_DIRECTORY_ID).groups.computeIfAbsent(key(name), k -> new GroupRec(name, GroupType.GROUP));
    }

    /** Makes a user of the internal directory a member of a group there (creating the group if needed). */
    public synchronized void addMembership(String user, String group) {
        DirData d = directories.get(INTERNAL_DIRECTORY_ID);
        if (!d.users.containsKey(key(user))) {
            throw new IllegalStateException("No user " + user);
        }
        addGroup(group);
        d.userMembers.computeIfAbsent(key(group), k -> new LinkedHashSet<>()).add(key(user));
    }

    // ---- directories ----

    public synchronized List<Directory> getDirectories() {
        List<Directory> result = new ArrayList<>();
        directories.values().forEach(d -> result.add(d.directory));
        return result;
    }

    public synchronized Directory getDirectory(long id) throws DirectoryNotFoundException {
        return dir(id).directory;
    }

    /** Stores a new directory under a new id (the id it carries is ignored). */
    public synchronized Directory addDirectory(Directory directory) {
        long id = nextDirectoryId++;
        Date now = new Date();
        DirData d = new DirData(ImmutableDirectory.newBuilder(directory)
                .setId(id)
                .setCreatedDate(directory.getCreatedDate() != null ? directory.getCreatedDate() : now)
                .setUpdatedDate(now)
                .toDirectory());
        directories.put(id, d);
        return d.directory;
    }

    public synchronized Directory updateDirectory(Directory directory) throws DirectoryNotFoundException {
        DirData d = dir(directory.getId() == null ? -1 : directory.getId());
        d.directory = ImmutableDirectory.newBuilder(directory)
                .setCreatedDate(d.directory.getCreatedDate())
                .setUpdatedDate(new Date())
                .toDirectory();
        return d.directory;
    }

    public synchronized void removeDirectory(long id) throws DirectoryNotFoundException {
        dir(id);
        directories.remove(id);
    }

    public synchronized DirectorySynchronisationInformation getSynchronisationInformation(long id)
            throws DirectoryNotFoundException {
        DirData d = dir(id);
        return new DirectorySynchronisationInformation(d.lastRound, d.activeRound);
    }

    /**
     * Runs a synchronisation round of the directory. A CROWD directory's users, groups and user
     * memberships are fetched from its server, without holding the store (the server may ask it),
     * and replace the ones kept here; other directories keep their own. The round records the
     * server's error, if any.
     */
    public void synchronise(long id) throws DirectoryNotFoundException {
        Directory directory;
        synchronized (this) {
            DirData d = dir(id);
            long start = System.currentTimeMillis();
            if (d.lastRound != null && d.lastRound.getStartTime() >= start) {
                start = d.lastRound.getStartTime() + 1;
            }
            d.activeRound = new DirectorySynchronisationRoundInformation(start, 0, "running");
            directory = d.directory;
        }
        String status = "succeeded";
        if (directory.getType() == DirectoryType.CROWD) {
            RemoteCrowdDirectory remote = new RemoteCrowdDirectory(this, directory);
            try {
                replace(id, remote.searchAllUsers(), remote.searchAllGroups(), remote.searchAllMemberships());
            } catch (OperationFailedException e) {
                status = "failed: " + e.getMessage();
            }
        }
        synchronized (this) {
            DirData d = dir(id);
            d.lastRound = new DirectorySynchronisationRoundInformation(d.activeRound.getStartTime(),
                    Math.max(0, System.currentTimeMillis() - d.activeRound.getStartTime()), status);
            d.activeRound = null;
        }
    }

    /** The directory holds just these users, groups and user memberships after; users kept keep their password and attributes. */
    private synchronized void replace(long id, List<User> users, List<InternalDirectoryGroup> groups,
                                      Map<String, List<String>> memberships) throws DirectoryNotFoundException {
        DirData d = dir(id);
        Map<String, UserRec> keptUsers = new LinkedHashMap<>();
        for (User user : users) {
            UserRec u = d.users.getOrDefault(key(user.getName()), new UserRec(user.getName()));
            copyFields(user, u);
            keptUsers.put(key(u.name), u);
        }
        Map<String, GroupRec> keptGroups = new LinkedHashMap<>();
        for (InternalDirectoryGroup group : groups) {
            GroupRec g = d.groups.getOrDefault(key(group.getName()), new GroupRec(group.getName(), GroupType.GROUP));
            g.active = group.isActive();
            g.description = group.getDescription();
            keptGroups.put(key(g.name), g);
        }
        d.users.clear();
        d.users.putAll(keptUsers);
        d.groups.clear();
        d.groups.putAll(keptGroups);
        d.userMembers.clear();
        d.groupMembers.clear();
        memberships.forEach((group, members) -> members.stream()
                .filter(member -> d.groups.containsKey(key(group)) && d.users.containsKey(key(member)))
                .forEach(member -> d.userMembers.computeIfAbsent(key(group), k -> new LinkedHashSet<>()).add(key(member))));
    }

    // ---- users ----

    public synchronized StoredUser findUser(long directoryId, String name)
            throws DirectoryNotFoundException, UserNotFoundException {
        return snapshot(directoryId, user(dir(directoryId), name));
    }

    public synchronized StoredUser addUser(long directoryId, User user, Map<String, Set<String>> attributes, String password)
            throws DirectoryNotFoundException, DirectoryPermissionException, InvalidUserException, UserAlreadyExistsException {
        DirData d = dir(directoryId);
        check(d, OperationType.CREATE_USER);
        if (user.getName() == null || user.getName().trim().isEmpty()) {
            throw new InvalidUserException("A user needs a name");
        }
        if (d.users.containsKey(key(user.getName()))) {
            throw new UserAlreadyExistsException(directoryId, user.getName());
        }
        UserRec u = new UserRec(user.getName());
        copyFields(user, u);
        u.password = password;
        if (attributes != null) {
            attributes.forEach((k, v) -> u.attributes.put(k, new LinkedHashSet<>(v)));
        }
        d.users.put(key(u.name), u);
        return snapshot(directoryId, u);
    }

    /** Replaces the name fields, email and active state of the user with those given. */
    public synchronized StoredUser updateUser(long directoryId, User user)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        DirData d = dir(directoryId);
        UserRec u = user(d, user.getName());
        check(d, OperationType.UPDATE_USER);
        copyFields(user, u);
        return snapshot(directoryId, u);
    }

    /**
     * Refreshes a cached user from its remote copy. This is the host's own synchronisation, so the
     * directory's allowed operations do not apply.
     */
    public synchronized StoredUser updateUserFromRemote(long directoryId, User remote)
            throws DirectoryNotFoundException, UserNotFoundException {
        UserRec u = user(dir(directoryId), remote.getName());
        copyFields(remote, u);
        return snapshot(directoryId, u);
    }

    public synchronized StoredUser renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException,
            InvalidUserException, UserAlreadyExistsException {
        DirData d = dir(directoryId);
        UserRec u = user(d, oldName);
        check(d, OperationType.UPDATE_USER);
        if (newName == null || newName.trim().isEmpty()) {
            throw new InvalidUserException("A user needs a name");
        }
        if (!key(oldName).equals(key(newName)) && d.users.containsKey(key(newName))) {
            throw new UserAlreadyExistsException(directoryId, newName);
        }
        d.users.remove(key(oldName));
        u.name = newName;
        d.users.put(key(newName), u);
        for (Set<String> members : d.userMembers.values()) {
            if (members.remove(key(oldName))) {
                members.add(key(newName));
            }
        }
        return snapshot(directoryId, u);
    }

    /** Sets the given attributes (each key's values replace the old ones); other attributes stay. */
    public synchronized void storeUserAttributes(long directoryId, String name, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        DirData d = dir(directoryId);
        UserRec u = user(d, name);
        check(d, OperationType.UPDATE_USER_ATTRIBUTE);
        attributes.forEach((k, v) -> u.attributes.put(k, new LinkedHashSet<>(v)));
    }

    public synchronized void removeUserAttribute(long directoryId, String name, String attribute)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        DirData d = dir(directoryId);
        UserRec u = user(d, name);
        check(d, OperationType.UPDATE_USER_ATTRIBUTE);
        u.attributes.remove(attribute);
    }

    public synchronized void removeUser(long directoryId, String name)
            throws DirectoryNotFoundException, UserNotFoundException, DirectoryPermissionException {
        DirData d = dir(directoryId);
        UserRec u = user(d, name);
        check(d, OperationType.DELETE_USER);
        d.users.remove(key(u.name));
        d.userMembers.values().forEach(members -> members.remove(key(u.name)));
    }

    // ---- groups ----

    public synchronized InternalDirectoryGroup findGroup(long directoryId, String name)
            throws DirectoryNotFoundException, GroupNotFoundException {
        return snapshot(directoryId, group(dir(directoryId), name));
    }

    public synchronized InternalDirectoryGroup addGroup(long directoryId, com.atlassian.crowd.model.group.Group group)
            throws DirectoryNotFoundException, DirectoryPermissionException, InvalidGroupException {
        DirData d = dir(directoryId);
        check(d, OperationType.CREATE_GROUP);
        if (group.getName() == null || group.getName().trim().isEmpty()) {
            throw new InvalidGroupException(group, "A group needs a name");
        }
        if (d.groups.containsKey(key(group.getName()))) {
            throw new InvalidGroupException(group, "Group <" + group.getName() + "> already exists in directory " + directoryId);
        }
        GroupRec g = new GroupRec(group.getName(), group.getType() == null ? GroupType.GROUP : group.getType());
        g.active = group.isActive();
        g.description = group.getDescription();
        d.groups.put(key(g.name), g);
        return snapshot(directoryId, g);
    }

    public synchronized InternalDirectoryGroup renameGroup(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException, InvalidGroupException {
        DirData d = dir(directoryId);
        GroupRec g = group(d, oldName);
        check(d, OperationType.UPDATE_GROUP);
        if (!key(oldName).equals(key(newName)) && d.groups.containsKey(key(newName))) {
            throw new InvalidGroupException(snapshot(directoryId, d.groups.get(key(newName))),
                    "Group <" + newName + "> already exists in directory " + directoryId);
        }
        String oldKey = key(oldName);
        String newKey = key(newName);
        d.groups.remove(oldKey);
        g.name = newName;
        d.groups.put(newKey, g);
        Set<String> users = d.userMembers.remove(oldKey);
        if (users != null) {
            d.userMembers.put(newKey, users);
        }
        Set<String> children = d.groupMembers.remove(oldKey);
        if (children != null) {
            d.groupMembers.put(newKey, children);
        }
        for (Set<String> members : d.groupMembers.values()) {
            if (members.remove(oldKey)) {
                members.add(newKey);
            }
        }
        return snapshot(directoryId, g);
    }

    /** Sets the given attributes (each key's values replace the old ones); other attributes stay. */
    public synchronized void storeGroupAttributes(long directoryId, String name, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException {
        DirData d = dir(directoryId);
        GroupRec g = group(d, name);
        check(d, OperationType.UPDATE_GROUP_ATTRIBUTE);
        attributes.forEach((k, v) -> g.attributes.put(k, new LinkedHashSet<>(v)));
    }

    public synchronized void removeGroup(long directoryId, String name)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException {
        DirData d = dir(directoryId);
        GroupRec g = group(d, name);
        check(d, OperationType.DELETE_GROUP);
        String k = key(g.name);
        d.groups.remove(k);
        d.userMembers.remove(k);
        d.groupMembers.remove(k);
        d.groupMembers.values().forEach(members -> members.remove(k));
    }

    // ---- memberships ----

    public synchronized void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException, MembershipAlreadyExistsException {
        DirData d = dir(directoryId);
        UserRec u = user(d, userName);
        GroupRec g = group(d, groupName);
        check(d, OperationType.UPDATE_GROUP);
        if (!d.userMembers.computeIfAbsent(key(g.name), k -> new LinkedHashSet<>()).add(key(u.name))) {
            throw new MembershipAlreadyExistsException("User <" + userName + "> is already a member of <" + groupName + ">");
        }
    }

    public synchronized void addGroupToGroup(long directoryId, String childName, String parentName)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            InvalidMembershipException, MembershipAlreadyExistsException {
        DirData d = dir(directoryId);
        GroupRec child = group(d, childName);
        GroupRec parent = group(d, parentName);
        check(d, OperationType.UPDATE_GROUP);
        if (key(child.name).equals(key(parent.name)) || descendants(d, key(child.name)).contains(key(parent.name))) {
            throw new InvalidMembershipException("Group <" + childName + "> cannot be a member of <" + parentName
                    + ">: that would make a cycle");
        }
        if (!d.groupMembers.computeIfAbsent(key(parent.name), k -> new LinkedHashSet<>()).add(key(child.name))) {
            throw new MembershipAlreadyExistsException("Group <" + childName + "> is already a member of <" + parentName + ">");
        }
    }

    public synchronized void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException,
            DirectoryPermissionException, MembershipNotFoundException {
        DirData d = dir(directoryId);
        UserRec u = user(d, userName);
        GroupRec g = group(d, groupName);
        check(d, OperationType.UPDATE_GROUP);
        Set<String> members = d.userMembers.get(key(g.name));
        if (members == null || !members.remove(key(u.name))) {
            throw new MembershipNotFoundException("User <" + userName + "> is not a member of <" + groupName + ">");
        }
    }

    public synchronized void removeGroupFromGroup(long directoryId, String childName, String parentName)
            throws DirectoryNotFoundException, GroupNotFoundException, DirectoryPermissionException,
            MembershipNotFoundException {
        DirData d = dir(directoryId);
        GroupRec child = group(d, childName);
        GroupRec parent = group(d, parentName);
        check(d, OperationType.UPDATE_GROUP);
        Set<String> members = d.groupMembers.get(key(parent.name));
        if (members == null || !members.remove(key(child.name))) {
            throw new MembershipNotFoundException("Group <" + childName + "> is not a member of <" + parentName + ">");
        }
    }

    /** Whether the user is a member of the group, directly or through nested groups. */
    public synchronized boolean isUserMemberOfGroup(long directoryId, String userName, String groupName) {
        DirData d = directories.get(directoryId);
        if (d == null || !d.users.containsKey(key(userName))) {
            return false;
        }
        // Nested groups count here whatever the directory's useNestedGroups attribute says, unlike
        // Crowd, which then checks direct membership only.
        return groupsOfUser(d, key(userName), true).contains(key(groupName));
    }

    // ---- searches ----

    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        DirData d = dir(directoryId);
        return page(directoryId, d, new ArrayList<>(d.users.keySet()), EntityDescriptor.Entity.USER,
                query.getReturnType(), query.getSearchRestriction(), query.getStartIndex(), query.getMaxResults());
    }

    public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        DirData d = dir(directoryId);
        return page(directoryId, d, new ArrayList<>(d.groups.keySet()), EntityDescriptor.Entity.GROUP,
                query.getReturnType(), query.getSearchRestriction(), query.getStartIndex(), query.getMaxResults());
    }

    /**
     * Members of a group (users or groups) or the groups a user or group belongs to, directly or
     * also through nested groups. An unknown name gives an empty list.
     */
    public synchronized <T> List<T> searchMemberships(long directoryId, MembershipQuery<T> query, boolean nested)
            throws DirectoryNotFoundException {
        DirData d = dir(directoryId);
        String name = key(query.getEntityNameToMatch());
        EntityDescriptor.Entity toReturn = query.getEntityToReturn().getEntityType();
        EntityDescriptor.Entity toMatch = query.getEntityToMatch().getEntityType();
        Set<String> found = new LinkedHashSet<>();
        if (query.isFindChildren()) {
            if (toMatch == EntityDescriptor.Entity.GROUP && d.groups.containsKey(name)) {
                Set<String> groups = new LinkedHashSet<>();
                groups.add(name);
                if (nested) {
                    groups.addAll(descendants(d, name));
                }
                if (toReturn == EntityDescriptor.Entity.USER) {
                    groups.forEach(g -> found.addAll(d.userMembers.getOrDefault(g, Collections.emptySet())));
                } else {
                    found.addAll(nested ? descendants(d, name) : d.groupMembers.getOrDefault(name, Collections.emptySet()));
                }
            }
        } else if (toReturn == EntityDescriptor.Entity.GROUP) {
            if (toMatch == EntityDescriptor.Entity.USER && d.users.containsKey(name)) {
                found.addAll(groupsOfUser(d, name, nested));
            } else if (toMatch == EntityDescriptor.Entity.GROUP && d.groups.containsKey(name)) {
                found.addAll(nested ? ancestors(d, name) : parents(d, name));
            }
        }
        return page(directoryId, d, new ArrayList<>(found), toReturn, query.getReturnType(),
                query.getSearchRestriction(), query.getStartIndex(), query.getMaxResults());
    }

    // ---- across directories (what CrowdService sees) ----

    /** The active directories in order, for resolving a name to the first one that has it. */
    public synchronized List<Long> activeDirectoryIds() {
        List<Long> ids = new ArrayList<>();
        directories.forEach((id, d) -> {
            if (d.directory.isActive()) {
                ids.add(id);
            }
        });
        return ids;
    }

    /** The user of the first active directory that has one of this name, or null. */
    public synchronized StoredUser resolveUser(String name) {
        for (DirData d : directories.values()) {
            UserRec u = d.directory.isActive() && name != null ? d.users.get(key(name)) : null;
            if (u != null) {
                return snapshot(d.directory.getId(), u);
            }
        }
        return null;
    }

    /** The group of the first active directory that has one of this name, or null. */
    public synchronized InternalDirectoryGroup resolveGroup(String name) {
        for (DirData d : directories.values()) {
            GroupRec g = d.directory.isActive() && name != null ? d.groups.get(key(name)) : null;
            if (g != null) {
                return snapshot(d.directory.getId(), g);
            }
        }
        return null;
    }

    /** Checks the password of the user the name resolves to; a CROWD directory's server checks its users' passwords. */
    public StoredUser authenticate(String name, String password) throws FailedAuthenticationException {
        StoredUser user = resolveUser(name);
        if (user == null) {
            throw new FailedAuthenticationException("Account with name <" + name + "> failed to authenticate: no such user");
        }
        Directory directory;
        String stored;
        synchronized (this) {
            DirData d = directories.get(user.getDirectoryId());
            directory = d.directory;
            stored = d.users.get(key(name)).password;
        }
        if (password != null && directory.getType() == DirectoryType.CROWD) {
            new RemoteCrowdDirectory(this, directory).authenticate(name, password);
        } else if (stored == null || password == null || !stored.equals(password)) {
            throw new FailedAuthenticationException("Account with name <" + name + "> failed to authenticate");
        }
        if (!user.isActive()) {
            throw new InactiveAccountException("Account with name <" + name + "> is inactive");
        }
        return user;
    }

    /** Opens a single sign-on session and returns its token. */
    public synchronized String openSsoToken(String userName) {
        String token = UUID.randomUUID() + ":" + userName;
        ssoTokens.add(token);
        return token;
    }

    /** Ends a single sign-on session; false when the token was not open. */
    public synchronized boolean closeSsoToken(String token) {
        return ssoTokens.remove(token);
    }

    // ---- internals ----

    private <T> List<T> page(long directoryId, DirData d, List<String> keys, EntityDescriptor.Entity entity,
                             Class<T> returnType, SearchRestriction restriction, int startIndex, int maxResults) {
        List<Object> matching = new ArrayList<>();
        List<String> sorted = new ArrayList<>(keys);
        Collections.sort(sorted);
        for (String k : sorted) {
            if (entity == EntityDescriptor.Entity.USER) {
                UserRec u = d.users.get(k);
                if (u != null && RestrictionMatcher.matches(restriction, userValues(u))) {
                    matching.add(returnType == String.class ? u.name : snapshot(directoryId, u));
                }
            } else {
                GroupRec g = d.groups.get(k);
                if (g != null && RestrictionMatcher.matches(restriction, groupValues(g))) {
                    matching.add(returnType == String.class ? g.name : snapshot(directoryId, g));
                }
            }
        }
        int from = Math.max(0, startIndex);
        int to = maxResults < 0 ? matching.size() : (int) Math.min(matching.size(), (long) from + maxResults);
        List<T> result = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Object o = matching.get(i);
            if (!returnType.isInstance(o)) {
                throw new IllegalArgumentException("Cannot return " + entity + " as " + returnType.getName());
            }
            result.add(returnType.cast(o));
        }
        return result;
    }

    private static Function<String, Collection<String>> userValues(UserRec u) {
        return property -> {
            switch (property) {
                case "name": return Collections.singletonList(u.name);
                case "displayName": return Collections.singletonList(u.displayName);
                case "email": return Collections.singletonList(u.email);
                case "firstName": return Collections.singletonList(u.firstName);
                case "lastName": return Collections.singletonList(u.lastName);
                default: return u.attributes.getOrDefault(property, Collections.emptySet());
            }
        };
    }

    private static Function<String, Collection<String>> groupValues(GroupRec g) {
        return property -> {
            switch (property) {
                case "name": return Collections.singletonList(g.name);
                case "description": return Collections.singletonList(g.description);
                default: return g.attributes.getOrDefault(property, Collections.emptySet());
            }
        };
    }

    private Set<String> groupsOfUser(DirData d, String userKey, boolean nested) {
        Set<String> direct = new LinkedHashSet<>();
        d.userMembers.forEach((g, members) -> {
            if (members.contains(userKey)) {
                direct.add(g);
            }
        });
        if (!nested) {
            return direct;
        }
        Set<String> all = new LinkedHashSet<>(direct);
        direct.forEach(g -> all.addAll(ancestors(d, g)));
        return all;
    }

    private static Set<String> parents(DirData d, String groupKey) {
        Set<String> result = new LinkedHashSet<>();
        d.groupMembers.forEach((p, children) -> {
            if (children.contains(groupKey)) {
                result.add(p);
            }
        });
        return result;
    }

    private static Set<String> ancestors(DirData d, String groupKey) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>(parents(d, groupKey));
        while (!todo.isEmpty()) {
            String g = todo.pop();
            if (seen.add(g)) {
                todo.addAll(parents(d, g));
            }
        }
        seen.remove(groupKey);
        return seen;
    }

    private static Set<String> descendants(DirData d, String groupKey) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>(d.groupMembers.getOrDefault(groupKey, Collections.emptySet()));
        while (!todo.isEmpty()) {
            String g = todo.pop();
            if (seen.add(g)) {
                todo.addAll(d.groupMembers.getOrDefault(g, Collections.emptySet()));
            }
        }
        seen.remove(groupKey);
        return seen;
    }

    private DirData dir(long id) throws DirectoryNotFoundException {
        DirData d = directories.get(id);
        if (d == null) {
            throw new DirectoryNotFoundException("Directory <" + id + "> does not exist");
        }
        return d;
    }

    private static UserRec user(DirData d, String name) throws UserNotFoundException {
        UserRec u = name == null ? null : d.users.get(key(name));
        if (u == null) {
            throw new UserNotFoundException(name);
        }
        return u;
    }

    private static GroupRec group(DirData d, String name) throws GroupNotFoundException {
        GroupRec g = name == null ? null : d.groups.get(key(name));
        if (g == null) {
            throw new GroupNotFoundException(name);
        }
        return g;
    }

    private static void check(DirData d, OperationType operation) throws DirectoryPermissionException {
        if (!d.directory.getAllowedOperations().contains(operation)) {
            throw new DirectoryPermissionException("Directory <" + d.directory.getName() + "> does not allow " + operation);
        }
    }

    private static void copyFields(User from, UserRec to) {
        to.firstName = from.getFirstName();
        to.lastName = from.getLastName();
        to.displayName = from.getDisplayName();
        to.email = from.getEmailAddress();
        to.active = from.isActive();
    }

    private static String key(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    private static StoredUser snapshot(long directoryId, UserRec u) {
        return new StoredUser(u.name, directoryId, u.firstName, u.lastName, u.displayName, u.email, u.active,
                u.created, u.attributes);
    }

    private static InternalDirectoryGroup snapshot(long directoryId, GroupRec g) {
        return new InternalDirectoryGroup(g.name, g.type, g.active, false, g.description, g.attributes);
    }

    private static final class DirData {
        Directory directory;
        final Map<String, UserRec> users = new LinkedHashMap<>();
        final Map<String, GroupRec> groups = new LinkedHashMap<>();
        /** group key -> keys of its user members */
        final Map<String, Set<String>> userMembers = new HashMap<>();
        /** group key -> keys of its group members */
        final Map<String, Set<String>> groupMembers = new HashMap<>();
        DirectorySynchronisationRoundInformation lastRound;
        DirectorySynchronisationRoundInformation activeRound;

        DirData(Directory directory) {
            this.directory = directory;
        }
    }

    private static final class UserRec {
        String name;
        String firstName;
        String lastName;
        String displayName;
        String email;
        boolean active;
        String password;
        final Date created = new Date();
        final Map<String, Set<String>> attributes = new HashMap<>();

        UserRec(String name) {
            this.name = name;
        }
    }

    private static final class GroupRec {
        String name;
        final GroupType type;
        boolean active = true;
        String description;
        final Map<String, Set<String>> attributes = new HashMap<>();

        GroupRec(String name, GroupType type) {
            this.name = name;
            this.type = type;
        }
    }
}
