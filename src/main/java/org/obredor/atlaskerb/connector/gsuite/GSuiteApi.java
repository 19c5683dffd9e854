package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorURIBuilder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.api.MembershipHandler;
import org.obredor.atlaskerb.connector.api.UserHandler;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads users, groups and group memberships from the Directory API through `GSuiteHttpClient`.
 * Each result page is converted from JSON into crowdapi model items, and each item is passed to
 * the caller's handler as soon as it is parsed. Paging follows `nextPageToken` until a response
 * has none. The base URL and page size come from system properties read at construction.
 * `findAllMemberships` takes the already chosen users and groups, so it runs after they are known.
 * It queries only those groups and keeps only members that map to one of those users. Every loop
 * checks for thread interruption and aborts with `InterruptedException`.
 */
public class GSuiteApi implements ConnectorAPI {
    private static final Logger log = LoggerFactory.getLogger(GSuiteApi.class);
    private final String domainName;
    private final String customerId;
    private final String apiBaseUrl;
    private final GSuiteHttpClient client;
    private final int maxResults;

    public GSuiteApi(String domainName, String customerId, String serviceAccountId, String adminAccountAddress, String privateKey) {
        // The system property lets the API host be replaced, for example by a test server, without
        // code changes.
        this.apiBaseUrl = System.getProperty("connector.gsuite.api.url", "https://www.googleapis.com");
        // The default of -1 means no `maxResults` parameter is sent (see `requestUriBuilder`). A
        // non-numeric value makes construction fail with `NumberFormatException`.
        this.maxResults = Integer.parseInt(System.getProperty("connector.gsuite.maxResults", "-1"));
        this.domainName = domainName;
        this.customerId = customerId;
        client = new GSuiteHttpClient(apiBaseUrl, adminAccountAddress, serviceAccountId, privateKey);
    }

    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        // A null token requests the first page; the loop repeats while responses carry a
        // `nextPageToken`.
        String nextPageToken = null;
        do {
            // Interruption is checked once per page, so it takes effect between requests, not
            // during one.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllUsers aborting");
            }
            ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/users");
            // A non-blank customer id takes precedence over the domain name when scoping the user
            // listing.
            if (StringUtils.isNotBlank(customerId)) {
                builder = builder.queryParam("customer", customerId);
            } else {
                builder = builder.queryParam("domain", domainName);
            }

            if (nextPageToken != null) {
                builder.queryParam("pageToken", nextPageToken);
            }
            String u = builder.toString();
            ConnectorHttpClient.Response response = client.httpGet(u);

            JSONObject responseJson = response.getAsJSONObject();
            // In this JSON library `isNull` is true both for an absent key and for an explicit
            // null, and either ends the paging.
            if (!responseJson.isNull("nextPageToken")) {
                nextPageToken = responseJson.getString("nextPageToken");
            } else {
                nextPageToken = null;
            }

            JSONArray usersJson = (JSONArray) responseJson.get("users");

            for (int i = 0; i < usersJson.length(); i++) {
                // Each user object is converted by `toUserItem` and handed to the handler before
                // the next one is read.
                UserItem user = toUserItem((JSONObject) usersJson.get(i));
                userHandler.handleUser(user);
            }
        } while (nextPageToken != null);
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        String nextPageToken = null;

        do {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllGroups aborting");
            }
            // Groups are always scoped by domain name, unlike users, which prefer the customer id.
            ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/groups").queryParam("domain", domainName);

            if (nextPageToken != null) {
                builder.queryParam("pageToken", nextPageToken);
            }
            String u = builder.toString();
            ConnectorHttpClient.Response response = client.httpGet(u);

            JSONObject responseJson = response.getAsJSONObject();
            if (!responseJson.isNull("nextPageToken")) {
                nextPageToken = responseJson.getString("nextPageToken");
            } else {
                nextPageToken = null;
            }

            // A page without a `groups` key is treated as empty rather than failing the cast.
            JSONArray groupsJson = responseJson.isNull("groups") ? new JSONArray() : (JSONArray) responseJson.get("groups");

            for (int i = 0; i < groupsJson.length(); i++) {
                JSONObject groupJson = (JSONObject) groupsJson.get(i);
                GroupItem group = new GroupItem();
                group.setName(groupJson.getString("name"));
                // The group id is kept because `findAllMemberships` addresses the members endpoint
                // by id; every group is marked active.
                group.setId(groupJson.getString("id"));
                group.setActive(true);
                groupHandler.handleGroup(group);
            }
        } while (nextPageToken != null);
    }

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler) throws InterruptedException {
        // Only groups in `includedGroups` are queried, one paged series of member requests per
        // group id.
        Map<String, String> groupNameById = new HashMap<>();
        includedGroups.forEach(g -> groupNameById.put(g.getId(), g.getName()));

        Map<String, String> userNameById = new HashMap<>();
        // `getKey` holds the API user id set in `toUserItem`, which lets member ids in responses
        // be matched to user names.
        includedUsers.forEach(u -> userNameById.put(u.getKey(), u.getName()));

        for (String groupId : groupNameById.keySet()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllMemberships aborting");
            }
            String groupName = groupNameById.get(groupId);
            MembershipItem group = new MembershipItem();
            group.setName(groupName);

            String nextPageToken = null;
            do {
                ConnectorURIBuilder builder = requestUriBuilder("/admin/directory/v1/groups/" + groupId + "/members");
                if (nextPageToken != null) {
                    builder.queryParam("pageToken", nextPageToken);
                }
                String u = builder.toString();
                ConnectorHttpClient.Response response = client.httpGet(u);
                JSONObject responseJson = response.getAsJSONObject();

                if (!responseJson.isNull("nextPageToken")) {
                    nextPageToken = responseJson.getString("nextPageToken");
                } else {
                    nextPageToken = null;
                }

                // Pages that carry no `members` key contribute nothing but still advance the
                // paging.
                if (!responseJson.isNull("members")) {
                    JSONArray membersJson = (JSONArray) responseJson.get("members");
                    for (int i = 0; i < membersJson.length(); i++) {
                        JSONObject memberJson = (JSONObject) membersJson.get(i);
                        String type = memberJson.getString("type");
                        String userId = memberJson.getString("id");
                        String userName = userNameById.get(userId);

                        // A member is added only when its id belongs to an included user. For
                        // example, a member with type USER whose id is absent from `includedUsers`
                        // is logged at debug and skipped. Unmatched members of other types are
                        // dropped without logging.
                        if (userName != null) {
                            UserMember member = new UserMember();
                            member.setName(userName);
                            group.getUserCollection().getUsers().add(member);
                        } else if ("USER".equals(type)) {
                            String email = memberJson.optString("email");
                            log.debug("User {} ({}) is member of {} but wasn't found in filtered user list; skipping.", userId, email, groupName);
                        }
                    }
                }

            } while (nextPageToken != null);
            // The handler receives each group once, after all of its pages are read, even when no
            // members matched.
            membershipHandler.handleMembership(group);
        }
    }

    /**
     * Builds a MEMBER-type user whose name and email both come from `primaryEmail`. It is active
     * unless `suspended` is true, and its key is the API id. A `JSONException` from any missing
     * field is logged with the raw object, and the method returns null.
     */
    private UserItem toUserItem(JSONObject jsonUser) {
        try {
            JSONObject nameJson = (JSONObject) jsonUser.get("name");

            UserItem user = new UserItem();
            user.setDisplayName(nameJson.getString("fullName"));
            user.setFirstName(nameJson.getString("givenName"));
            user.setLastName(nameJson.getString("familyName"));
            user.setKey(jsonUser.getString("id"));
            user.setUserType(UserItem.UserType.MEMBER);
            user.setActive(!jsonUser.getBoolean("suspended"));
            String primaryEmail = jsonUser.getString("primaryEmail");
            user.setEmail(primaryEmail);
            user.setName(primaryEmail);
            return user;
        } catch (JSONException e) {
            log.warn(String.format("Retrieved a JSON object from Gsuite without a name. Unable to convert it to a user object: %s", jsonUser.toString(0)));
            return null;
        }
    }

    private ConnectorURIBuilder requestUriBuilder(String path) {
        ConnectorURIBuilder builder = ConnectorURIBuilder.builder(apiBaseUrl + path);
        // `maxResults` is added only for positive values, so 0 or the default -1 leaves page size
        // to the API.
        if (maxResults > 0) {
            builder.queryParam("maxResults", String.valueOf(maxResults));
        }
        return builder;
    }
}
