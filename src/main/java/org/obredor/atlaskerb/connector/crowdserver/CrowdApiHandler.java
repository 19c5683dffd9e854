/*
 * Serves a Crowd-style REST interface over Jetty for connector directories. Each request names a
 * connector through the HTTP Basic username, and its password must match that connector's
 * configured password; the app license and a remote-address allowlist are checked before the
 * password. handle prunes sync states of connectors that are no longer configured, then
 * handleRequest authenticates and dispatches on the entity-type parameter or the URI suffix. A
 * user listing pulls users, groups and memberships from the connector API, filters them and stores
 * them in the SyncStateRegistry, while group and membership listings read that registry instead of
 * the connector. All output is XML streamed through DefaultCrowdResponseDocumentHandler, whose
 * keepalive calls are made throughout long fetches.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.entity.ErrorEntity;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.Sets;

import io.vavr.Tuple2;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserCollection;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowdApiHandler extends AbstractHandler {

    private final ConnectorConfManager connectorConfManager;
    private final HostApp hostApp;
    private final PluginLicenseManager pluginLicenseManager;
    private static final Logger log = LoggerFactory.getLogger(CrowdApiHandler.class);
    private final CrowdDirectoryFinder crowdDirectoryFinder;
    /**
     * Per-directory sync state shared across requests: handleUsersRequest writes it, and the group
     * and membership listings read it.
     */
    private final SyncStateRegistry syncStateRegistry;

    public CrowdApiHandler(ConnectorConfManager connectorConfManager,
                           HostApp hostApp,
                           PluginLicenseManager pluginLicenseManager) {
        this.connectorConfManager = connectorConfManager;
        this.hostApp = hostApp;
        this.pluginLicenseManager = pluginLicenseManager;
        // Both helpers are built from the same HostApp, so directory lookups and stored sync state
        // refer to the same host directories.
        this.crowdDirectoryFinder = new CrowdDirectoryFinder(hostApp);
        this.syncStateRegistry = new SyncStateRegistry(hostApp);
    }

    @Override
    public void handle(String s, Request request, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Start time is taken before pruning so the debug timing covers the whole request.
        long start = System.nanoTime();
        try {
            List<String> activeConnectors = connectorConfManager.getDirectories().stream()
                .map(conn->conn.getId())
                .collect(Collectors.toList());
            // Sync states whose connector id is not in the current configuration are dropped
            // before any handler can read them.
            syncStateRegistry.pruneStates(activeConnectors);
            handleRequest(req, resp);
        } finally {
            // Runs in finally so the request is marked handled even when handling throws, and
            // Jetty does not pass it on to other handlers.
            request.setHandled(true);
            // Guarded so the parameter lookup and timing only run when debug logging is on.
            if(log.isDebugEnabled()) {
                String entityType = request.getParameter("entity-type");
                log.debug("Request for '{}' with entity-type={} processed in {} ms", request.getRequestURI(), entityType, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
        }
    }



    protected void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        log.debug("handleRequest '{}' with parameters: {} ", req.getRequestURI(), req.getParameterMap());
        resp.setHeader("X-Embedded-Crowd-Version", "Crowd/3.0.0)");
        // Null when the header is missing, is not Basic, or does not decode to exactly one
        // username and one password.
        UsernamePassword usernamePassword = parseUsernamePassword(req.getHeader("Authorization"));
        // Authentication requests are answered before the license, address and password checks;
        // the Basic username only selects the connector whose Crowd directory is searched for the
        // user.
        if (req.getRequestURI().endsWith("/authentication")) {
            // Set up front so every outcome on this path, error documents included, carries status
            // 400.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            String username = req.getParameter("username");
            // Without credentials no lookup is made and the user is reported as not found.
            if (usernamePassword == null) {
                sendUserNotFound(resp, username);
                return;
            }
            String id = usernamePassword.getUsername();
            Directory directory = connectorConfManager.getDirectory(id);
            try {
                com.atlassian.crowd.embedded.api.Directory cd = crowdDirectoryFinder.findDirectory(directory.getId());
                DirectoryManager directoryManager = hostApp.getDirectoryManager();
                // For a blank username nothing is written, leaving a 400 with an empty body.
                if(StringUtils.isNotBlank(username)) {
                    directoryManager.findUserByName(cd.getId(), username);
                    // Passwords are not verified here; an existing user always gets an invalid-password error
                    sendIncorrectPassword(resp);
                }
            } catch (DirectoryNotFoundException | OperationFailedException e) {
                // Directory errors are only logged; the response keeps status 400 with no body.
                log.warn("Could not verify user password in synchronized cloud directory");
            } catch (UserNotFoundException e) {
                sendUserNotFound(resp, username);
            }
            return;
        }

        // The license check comes before the credential check, so an unlicensed app answers 500
        // even to clients without credentials.
        if (!isLicenseValid(resp)) return;
        if (usernamePassword == null) {
            unauthorized(resp);
            return;
        }

        String connectorId = usernamePassword.getUsername();
        String password = usernamePassword.getPassword();
        Directory directory = connectorConfManager.getDirectory(connectorId);
        if (directory == null) {
            unauthorized(resp);
            log.warn("No connector directory with id '{}'", connectorId);
            return;
        }

        String remoteAddress = req.getRemoteAddr();
        if (!directory.getRemoteAddresses().contains(remoteAddress)) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            String msg = String.format(
                "Client with address '%s' is forbidden to make requests to the connector '%s'",
                remoteAddress, directory.getId());
            resp.getWriter().write(msg);
            log.warn(msg);
            return;
        }

        // Checked only after the address check, so a listed client with a wrong or missing
        // password gets a 401 with a Basic challenge.
        if (password == null || !password.equals(directory.getPassword())) {
            log.warn("Connector request with invalid password. Check that Crowd directory configuration matches Connector.");
            unauthorized(resp);
            return;
        }
        try {
            // The connector type is chosen by the directory's kind and supplies the API used for
            // user, group and membership fetches.
            ConnectorType connectorType =
                connectorConfManager.getConnectorTypes().get(directory.getKind());
            DefaultCrowdResponseDocumentHandler responseDocumentHandler;
            com.atlassian.crowd.embedded.api.Directory crowdDirectory = crowdDirectoryFinder.findDirectory(connectorId);
            // The correlation id is used only in the debug log below.
            long correlationId = syncStateRegistry.getCorrelationId(crowdDirectory);
            log.debug("handleRequest() connectorId: {} correlationId: {}", connectorId, correlationId);
            ConnectorAPI api = connectorType.getConnectorApi(directory);
            // The document is started, which sets the XML content type, before dispatch; any
            // exception from dispatch still lands in the catch below and sets status 500.
            responseDocumentHandler = startDocument(resp);
            handleApiCall(req, resp, directory, responseDocumentHandler, api);
            // endDocument flushes the writer; without it buffered XML may never reach the client.
            responseDocumentHandler.endDocument();
        } catch (Exception e) {
            // Catch-all covering connector, directory and runtime failures, logged with method,
            // URI and the connector's display name.
            log.error("Exception occurred handling API call " + req.getMethod() + " " + req.getRequestURI() +  " for connector '" + directory.getDisplayName() + "'", e);
            resp.setStatus(500);
            return;
        }
    }

    private DefaultCrowdResponseDocumentHandler startDocument(HttpServletResponse resp) {
        return DefaultCrowdResponseDocumentHandler.startDocument(resp);
    }

    /**
     * Writes a complete document holding only an INVALID_USER_AUTHENTICATION error element.
     */
    private void sendIncorrectPassword(HttpServletResponse resp) {
        DefaultCrowdResponseDocumentHandler handler = startDocument(resp);
        handler.outputError("Failed to authenticate principal, password was invalid", "INVALID_USER_AUTHENTICATION");
        handler.endDocument();
    }

    /**
     * Writes a complete document holding only a USER_NOT_FOUND error element naming the requested
     * user.
     */
    private void sendUserNotFound(HttpServletResponse resp, String username) {
        DefaultCrowdResponseDocumentHandler handler = startDocument(resp);
        handler.outputError("User &lt;" + username + "&gt; does not exist", "USER_NOT_FOUND");
        handler.endDocument();
    }

    /**
     * Writes a 500 with a plain-text message and returns false when the license is absent or
     * invalid, so the caller must stop at once.
     */
    private boolean isLicenseValid(HttpServletResponse resp) throws IOException {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (!license.isDefined()) {
            resp.setStatus(500);
            String msg = "License error: Obredor SSO does not have a license.";
            resp.getWriter().print(msg);
            log.warn(msg);
            return false;
        }
        if (!license.get().isValid()) {
            resp.setStatus(500);
            String msg = "License error: App license for Obredor SSO is not valid. Consult UPM for details.";
            resp.getWriter().print(msg);
            log.warn(msg);
            return false;
        }
        return true;
    }


    /**
     * The entity-type parameter is tested before the URI, so ".../1/group?entity-type=user" is
     * served as a user listing. An unmatched request gets 400 and an empty body, since nothing has
     * been written to the document yet.
     */
    private void handleApiCall(HttpServletRequest req, HttpServletResponse resp, Directory directory,
                               CrowdResponseDocumentHandler responseHandler, ConnectorAPI connectorAPI) throws InterruptedException, DirectoryNotFoundException, OperationFailedException {
        if ("user".equals(req.getParameter("entity-type"))) {
            handleUsersRequest(directory, responseHandler, connectorAPI);
        } else if ("group".equals(req.getParameter("entity-type"))) {
            handleGroupsRequest(directory, responseHandler);
        } else if (req.getRequestURI().endsWith("/1/group")) {
            handleSingleGroupRequest(req, resp, directory, responseHandler);
        } else if (req.getRequestURI().endsWith("/1/user")) {
            handleSingleUserRequest(req, resp, directory, responseHandler);
        } else if (req.getRequestURI().endsWith("/membership")) {
            handleMembershipsRequest(directory, responseHandler);
        } else {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    /**
     * The memberships element is always emitted, but it is filled only when the directory syncs
     * memberships; otherwise it stays empty.
     */
    private void handleMembershipsRequest(Directory directory, CrowdResponseDocumentHandler handler) {
        handler.startMemberships();
        if (directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            // Memberships come from the state stored by the last user listing, not from the
            // connector API.
            SyncState syncState = syncStateRegistry.getSyncState(directory);
            syncState.getMemberships().forEach(handler::outputMembership);
        }
        handler.endMemberships();
    }

    /**
     * Only GET is answered; other methods write nothing. The user is looked up in the host's Crowd
     * directory for this connector, not through the connector API.
     */
    private void handleSingleUserRequest(HttpServletRequest req, HttpServletResponse resp, Directory directory,
                                         CrowdResponseDocumentHandler responseHandler) throws DirectoryNotFoundException, OperationFailedException {
        if ("GET".equals(req.getMethod())) {
            String username = req.getParameter("username");
            com.atlassian.crowd.embedded.api.Directory cd = crowdDirectoryFinder.findDirectory(directory.getId());
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            try {
                User crowdUser = directoryManager.findUserByName(cd.getId(), username);
                UserItem user = UserItem.cloneFromCrowdUser(crowdUser);
                responseHandler.outputUser(user);
            } catch (UserNotFoundException e) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                // A missing user gets a 404 together with a USER_NOT_FOUND error element.
                responseHandler.outputError(username + " does not exist", ErrorEntity.ErrorReason.USER_NOT_FOUND.name());
            }
        }
    }

    /**
     * The group is only looked up when the directory syncs memberships; otherwise every group
     * request is answered 404.
     */
    private void handleSingleGroupRequest(HttpServletRequest req, HttpServletResponse resp, Directory directory,
                                          CrowdResponseDocumentHandler handler) {
        if ("GET".equals(req.getMethod())) {
            String groupName = req.getParameter("groupname");
            InternalDirectoryGroup group = null;
            if (directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
                try {
                    com.atlassian.crowd.embedded.api.Directory crowdDirectory = crowdDirectoryFinder.findDirectory(directory.getId());
                    group = findGroupByName(groupName, crowdDirectory).orElse(null);
                } catch (DirectoryNotFoundException | OperationFailedException e) {
                    // Wrapped as unchecked so handleRequest's catch turns the failure into a 500.
                    throw new RuntimeException("Failed to retrieve '" + groupName + "'", e);
                }
            }
            // Local groups in the host directory are reported as not found, so only non-local
            // groups are returned.
            if (group == null || group.isLocal()) {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                handler.outputError("Group not found: " + groupName, ErrorEntity.ErrorReason.GROUP_NOT_FOUND.name());
            } else {
                GroupItem gi = new GroupItem();
                // The requested name is echoed back; it equals the stored name because the search
                // matches exactly.
                gi.setName(groupName);
                gi.setActive(group.isActive());
                gi.setDescription(group.getDescription());
                handler.outputGroup(gi);
            }
        }
    }

    /**
     * Searches the host directory for an exact name match, capped at one result, and returns an
     * empty Optional when nothing matches.
     */
    private Optional<InternalDirectoryGroup> findGroupByName(String groupName,com.atlassian.crowd.embedded.api.Directory directory) throws DirectoryNotFoundException, OperationFailedException {
        DirectoryManager dm = hostApp.getDirectoryManager();
        EntityQuery<InternalDirectoryGroup> groupQuery = QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
            .with(new TermRestriction(GroupTermKeys.NAME, MatchMode.EXACTLY_MATCHES, groupName))
            .returningAtMost(1);

        List<InternalDirectoryGroup> results = dm.searchGroups(directory.getId(), groupQuery);
        return results.isEmpty() ? Optional.empty() :
            Optional.of(results.get(0));
    }

    /**
     * Groups come from the stored sync state, and the element stays empty unless memberships are
     * synced.
     */
    private void handleGroupsRequest(Directory directory, CrowdResponseDocumentHandler handler) {
        handler.startGroups();
        if (directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            SyncState syncState = syncStateRegistry.getSyncState(directory);
            syncState.getGroups().forEach(handler::outputGroup);
        }
        handler.endGroups();
    }

    /**
     * Works in phases: collect accepted and renamed users, collect the groups needed for
     * membership retrieval, fetch memberships for both, filter, store the result as sync state,
     * then output the users. handler.keepalive() runs for every item received, so long connector
     * fetches still send bytes.
     */
    private void handleUsersRequest(Directory directory, CrowdResponseDocumentHandler handler,
                                    ConnectorAPI api) throws InterruptedException {
        handler.startUsers();
        UserLookupTransform usernameTransformation = directory.getUsernameTransformation();
        UserTypeSelectionFilter userTypeSelectionFilter = directory.getUserTypeSelectionFilter();
        Set<UserItem> usersOfType = new HashSet<>();

        api.findAllUsers((UserItem userItem) -> {
            // The type filter sees the connector's original name, before any renaming.
            if(FilterUtils.isUserTypeAccepted(userItem, userTypeSelectionFilter)) {
                UserItem renamed = transformUser(userItem, usernameTransformation);
                usersOfType.add(renamed);
            }
            // Called for rejected users too, since the point is time since the last output, not
            // items kept.
            handler.keepalive();
        });

        GroupFilter groupFilter = directory.getGroupFilter();
        UserMembershipFilter userMembershipFilter = directory.getUserMembershipFilter();
        Set<GroupItem> groups = new HashSet<>();
        if (directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            api.findAllGroups((GroupItem groupItem) -> {
                // Only groups the group and membership filters need are kept; later filtering
                // works only on these.
                if(FilterUtils.isMembershipRetrievalRequired(groupItem, groupFilter, userMembershipFilter))
                    groups.add(groupItem);
                handler.keepalive();
            });
        }

        // Sized from the group count, since memberships are grouped by group name.
        Set<MembershipItem> memberships = Sets.newHashSetWithExpectedSize(groups.size());
        if (directory.getObjectTypeFilter() == ObjectTypeFilter.USERS_GROUPS_MEMBERSHIPS) {
            // Memberships are requested only for the users and groups collected above, and member
            // names are renamed in the same way as the users so both sides match.
            api.findAllMemberships(usersOfType, groups, (MembershipItem membershipItem) -> {
                memberships.add(transformMembershipItem(membershipItem, usernameTransformation));
                handler.keepalive();
            });
        }
        // Groups are filtered by the group filter alone; users are filtered against memberships,
        // which returns both the kept users and the kept memberships.
        Set<GroupItem> filteredGroups = FilterUtils.filterGroupsByGroup(groups, groupFilter);
        Tuple2<Set<UserItem>, Set<MembershipItem>> filteredUsers =
            FilterUtils.filterUsersByMemberships(usersOfType, memberships, groupFilter, userMembershipFilter);
        handler.keepalive();
        // The filtered sets are stored before output, so later group and membership listings match
        // the users sent here.
        syncStateRegistry.createSyncState(directory,
            filteredUsers._1,
            filteredGroups,
            filteredUsers._2);
        // Only users that passed every filter are written.
        filteredUsers._1.forEach(handler::outputUser);
        handler.endUsers();
    }

    /**
     * NAME_PART keeps the text before the first "@": "jdoe@corp" becomes "jdoe", and a name with
     * no "@" is returned whole.
     */
    private String transformUsername(String username, UserLookupTransform userLookupTransform) {
        if (UserLookupTransform.NAME_PART == userLookupTransform)
            return StringUtils.substringBefore(username, "@");
        else
            return username;
    }

    /**
     * Works on a clone so the connector's item is left unchanged.
     */
    private UserItem transformUser(UserItem user, UserLookupTransform userLookupTransform) {
        UserItem out = UserItem.clone(user);
        out.setName(transformUsername(user.getName(), userLookupTransform));
        return out;
    }

    private MembershipItem transformMembershipItem(MembershipItem membershipItem,
                                                   UserLookupTransform usernameTransformation) {
        // NONE returns the same object; other values rebuild it with renamed members and the group
        // name unchanged.
        if(usernameTransformation == UserLookupTransform.NONE)
            return membershipItem;
        List<UserMember> userMembers = membershipItem.getUserCollection().getUsers().stream()
            .map(u -> new UserMember(transformUsername(u.getName(), usernameTransformation)))
            .collect(Collectors.toList());
        return new MembershipItem(membershipItem.getName(), new UserCollection(userMembers));
    }

    /**
     * 401 with a Basic challenge so clients know to send credentials.
     */
    private void unauthorized(HttpServletResponse resp) {
        resp.addHeader("WWW-Authenticate", "Basic realm=\"Obredor SSO Connector API\"");
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * The credentials are decoded with the platform default charset and split on ":".
     * "conn1:secret" gives a pair, while "conn1:a:b" gives three parts and "conn1:" gives one
     * (split drops trailing empty strings), and both return null.
     */
    private UsernamePassword parseUsernamePassword(String authorization) {
        return io.vavr.control.Option.of(authorization)
            .filter(auth -> auth.startsWith("Basic "))
            .map(auth -> auth.substring("Basic ".length()))
            .map(Base64::decodeBase64)
            .map(String::new)
            .map(up -> up.split(":"))
            .filter(up -> up.length == 2)
            .map(up -> new UsernamePassword(up[0], up[1]))
            .getOrNull();
    }


    private static class UsernamePassword {
        final String username;
        final String password;

        public UsernamePassword(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

}
