/*
 * Reads users, groups and group memberships from the Graph REST API and passes each one to the
 * handler the caller supplies. User and group listings follow the OData "@odata.nextLink" page
 * chain. Each page is turned into model items as soon as it arrives. Membership lookup sends one
 * members request per included group through a batch handler. Its callback keeps only members of
 * type user that appear in the caller's user set. All requests share one authenticated HTTP client
 * and one URL builder, which appends "$top" when a page size is configured.
 */
package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.control.Option;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorURIBuilder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.api.MembershipHandler;
import org.obredor.atlaskerb.connector.api.UserHandler;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureGraphApi implements ConnectorAPI {

    private final AzureGraphHttpClient client;
    private final Logger log = LoggerFactory.getLogger(AzureGraphApi.class);
    private final String adminBaseUrl;
    /**
     * Page size read once at construction; the default -1, or any value of 0 or less, leaves
     * "$top" off every request.
     */
    private final int top;
    private SecurityGroupFilter securityGroupsOnly = SecurityGroupFilter.SECURITY_GROUPS_ONLY;

    /**
     * A non-numeric "connector.azure.top" property makes this constructor throw
     * NumberFormatException.
     */
    public AzureGraphApi(String tenantId, String applicationId, String clientSecret) {
        final String loginBaseUrl = System.getProperty("connector.azure.login.url", "https://login.microsoftonline.com");
        this.adminBaseUrl = System.getProperty("connector.azure.graph.url", "https://graph.microsoft.com");
        this.top = Integer.parseInt(System.getProperty("connector.azure.top", "-1"));
        this.client = new AzureGraphHttpClient(loginBaseUrl, tenantId, applicationId, clientSecret);
    }

    public AzureGraphApi(String tenantId, String applicationId, String clientSecret, SecurityGroupFilter securityGroupsOnly) {
        this(tenantId, applicationId, clientSecret);
        this.securityGroupsOnly = securityGroupsOnly;
    }

    /**
     * Limits each user record to the fields toUserItem and getUsername read.
     */
    private String getUserSelectionAttributes() {
        return "id,userPrincipalName,mail,givenName,surname,displayName,accountEnabled,userType";
    }

    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/users")
                .queryParam("$select", getUserSelectionAttributes());
        String url = uriBuilder.toString();

        // Each pass fetches one page and takes the next URL from that page, so the loop ends only
        // when a page has no "@odata.nextLink".
        do {
            // Checked before each request, so cancelling takes effect between pages and never in
            // the middle of one.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllUsers aborting");
            }
            ConnectorHttpClient.Response response = client.httpGet(url);
            JSONObject json = response.getAsJSONObject();
            if (json.isNull("@odata.nextLink")) {
                url = null;
            } else {
                url = json.getString("@odata.nextLink");
            }

            JSONArray jsonUsers = (JSONArray) json.get("value");
            for (int i=0; i < jsonUsers.length(); i++) {
                JSONObject jsonUser = (JSONObject)jsonUsers.get(i);
                UserItem userItem = toUserItem(jsonUser);
                // Users that have neither userPrincipalName nor mail come back null from
                // toUserItem and are skipped.
                if (userItem != null) userHandler.handleUser(userItem);
            }
        } while (url != null);
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/groups");
        // SECURITY_GROUPS_ONLY is the field's default, so only the four-argument constructor can
        // widen this query to all groups.
        if (securityGroupsOnly == SecurityGroupFilter.SECURITY_GROUPS_ONLY) {
            uriBuilder = uriBuilder.queryParam("$filter", "securityEnabled eq true");
        }
        String url = uriBuilder.toString();

        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllGroups aborting");
            }

            ConnectorHttpClient.Response response = client.httpGet(url);
            JSONObject json = response.getAsJSONObject();
            if (json.isNull("@odata.nextLink")) {
                url = null;
            } else {
                url = json.getString("@odata.nextLink");
            }

            JSONArray jsonGroups = (JSONArray) json.get("value");

            for (int i=0; i < jsonGroups.length(); i++) {
                JSONObject jsonGroup = (JSONObject)jsonGroups.get(i);
                GroupItem group = new GroupItem();
                group.setName(jsonGroup.getString("displayName"));
                if (!jsonGroup.isNull("description")) group.setDescription(jsonGroup.getString("description"));
                group.setId(jsonGroup.getString("id"));
                // Every group is reported as active, because nothing in the response is read to
                // decide otherwise.
                group.setActive(true);
                groupHandler.handleGroup(group);
            }

        } while (url != null);
    }

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler) throws InterruptedException {
        Map<String, String> userNameById = new HashMap<>();
        Map<String, String> groupNameById = new HashMap<>();
        // Keyed by getKey(), which toUserItem sets to the user's object id; that is the same id
        // member entries carry, so lookups in onSuccess match.
        UserHandler userHandler = user -> userNameById.put(user.getKey(), user.getName());
        includedUsers.forEach(userHandler::handleUser);
        // Keyed by id, so included groups that share an id produce one request, and the last name
        // added wins.
        GroupHandler groupHandler = group -> groupNameById.put(group.getId(), group.getName());
        includedGroups.forEach(groupHandler::handleGroup);

        AzureAdBatchHandler aadBatchHandler = new AzureAdBatchHandler(adminBaseUrl, client) {
            @Override
            public void onSuccess(String groupName, JSONArray values) {
                MembershipItem membershipItem = new MembershipItem();
                membershipItem.setName(groupName);
                for (int j=0; j < values.length(); j++) {
                    JSONObject jsonMember = (JSONObject)values.get(j);
                    // Members that are not users, such as nested groups, are ignored.
                    if ("#microsoft.graph.user".equals(jsonMember.getString("@odata.type"))) {
                        String userId = jsonMember.getString("id");
                        String username = AzureGraphApi.this.getUsername(jsonMember);
                        // A member whose id is missing from the caller's user set is logged and
                        // left out, not added under its own name.
                        Option.of(userNameById.get(userId))
                              .map(uname -> { UserMember mem = new UserMember(); mem.setName(uname); return mem; })
                              .peek(userMember -> membershipItem.getUserCollection().getUsers().add(userMember))
                              .onEmpty(() -> AzureGraphApi.this.log.debug("User {}/{} is member of {} but not present in filtered user list; skipping.", userId, username, groupName));
                    }
                }
                // Called once per group, even when no member passed the filter, so the handler can
                // see an empty membership.
                membershipHandler.handleMembership(membershipItem);
            }

            @Override
            public void onError(String requestReference, int status, JSONObject responseBody) {
                // Any failed batch entry raises ConnectorApiException from inside the callback,
                // carrying the status and response body.
                AzureGraphApi.this.throwConnectorException(status, "Batch request " + requestReference + " failed to execute", responseBody);
            }
        };

        groupNameById.forEach((groupId, groupName) -> aadBatchHandler.registerRequest(groupName,
                requestUriBuilder("/groups/" + groupId + "/members").toString(true)));
        // Requests must all be registered before run() is called; groups registered after it are
        // not part of this run.
        aadBatchHandler.run();
    }

    /**
     * Returns null exactly when getUsername does. Otherwise the result always has a key, an email
     * and a name.
     */
    private UserItem toUserItem(JSONObject jsonUser) {
        String userName = getUsername(jsonUser);
        if (userName != null) {
            final String userPrincipalName = jsonUser.isNull("userPrincipalName") ? null : jsonUser.getString("userPrincipalName");
            final String mail = jsonUser.isNull("mail") ? null : jsonUser.getString("mail");
            UserItem user = new UserItem();
            user.setFirstName(jsonUser.isNull("givenName") ? "" : jsonUser.getString("givenName"));
            user.setLastName(jsonUser.isNull("surname") ? "" : jsonUser.getString("surname"));
            user.setDisplayName(jsonUser.isNull("displayName") ? "" : jsonUser.getString("displayName"));
            if (!jsonUser.isNull("userType")) user.setUserType(UserItem.UserType.fromAzure(jsonUser.getString("userType")));
            // Email falls back to userPrincipalName when mail is null.
            user.setEmail(mail != null ? mail : userPrincipalName);
            user.setActive(jsonUser.getBoolean("accountEnabled"));
            user.setKey(jsonUser.getString("id"));
            final String name;
            // A guest with both mail and userPrincipalName is named by mail; any other user with
            // both is named by userPrincipalName.
            if (user.getUserType() == UserItem.UserType.GUEST) {
                name = user.getEmail();
            } else {
                name = userPrincipalName != null ? userPrincipalName : mail;
            }
            user.setName(name);
            return user;
        } else {
            return null;
        }
    }

    /**
     * Prefers userPrincipalName, then mail. Null here marks the record as unusable for toUserItem.
     */
    private String getUsername(JSONObject jsonUser) {
        if (!jsonUser.isNull("userPrincipalName")) {
            return jsonUser.getString("userPrincipalName");
        }
        if (!jsonUser.isNull("mail")) {
            return jsonUser.getString("mail");
        } else {
            return null;
        }
    }

    /**
     * The path is appended to the Graph base URL; member paths passed here omit a version segment.
     */
    private ConnectorURIBuilder requestUriBuilder(String path) {
        ConnectorURIBuilder builder = ConnectorURIBuilder.builder(adminBaseUrl + path);
        // Batch requests must not carry a page size
        if (top > 0 && !path.endsWith("$batch")) builder.queryParam("$top", String.valueOf(top));
        return builder;
    }

    private void throwConnectorException(int status, String message, JSONObject responseItem) {
        throw new ConnectorApiException(status, message, responseItem);
    }

}
