/*
 * Reads users, groups and group memberships from the Okta REST API and hands each parsed item to a
 * caller-supplied handler. Every listing runs the same loop: requestBuilder builds the first URL,
 * a page is fetched, getNextLink takes the next page's URL from the Link header, and this repeats
 * until no next link remains. The base URL and page size come from system properties read once in
 * the constructor. findAllMemberships reuses findAllGroups when no group set is given, then pages
 * through each group's members.
 */
package org.obredor.atlaskerb.connector.okta;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.HashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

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

public class OktaApi implements ConnectorAPI {

    private final OktaHttpClient client;
    private final String baseUrl;
    private final int limit;
    private final Logger log = LoggerFactory.getLogger(getClass());

    public OktaApi(String domain, String token) {
        this.client = new OktaHttpClient(domain, token);
        // The connector.okta.url system property replaces the default, which puts the https scheme
        // in front of the given domain.
        this.baseUrl = System.getProperty("connector.okta.url", "https://" + domain);
        // Sets the page size for requestBuilder. The default of -1, or any value of zero or below,
        // means no limit parameter is sent. A non-numeric property makes the constructor throw
        // NumberFormatException.
        this.limit = Integer.parseInt(System.getProperty("connector.okta.limit", "-1"));
    }

    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        String nextLink = requestBuilder("/api/v1/users").toString();
        // A do-while is used so the first page is always fetched. nextLink is read from the
        // headers before the body is parsed, and a null value ends the loop. Interruption is
        // checked before each page, so a sync can stop between requests.
        do {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException("findAllUsers aborting");

            ConnectorHttpClient.Response response = client.httpGet(nextLink);
            nextLink = getNextLink(response.getHeaderFields());
            JSONArray responseJson = response.getAsJSONArray();

            for (int i = 0; i < responseJson.length(); i++) {
                JSONObject userJson = (JSONObject) responseJson.get(i);
                UserItem user = toUserItem(userJson);
                userHandler.handleUser(user);
            }
        }
        while (nextLink != null);
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        String nextLink = requestBuilder("/api/v1/groups").toString();
        do {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException("findAllGroups aborting");

            ConnectorHttpClient.Response response = client.httpGet(nextLink);
            nextLink = getNextLink(response.getHeaderFields());
            JSONArray responseJson = response.getAsJSONArray();

            for (int i = 0; i < responseJson.length(); i++) {
                JSONObject groupJson = (JSONObject) responseJson.get(i);
                JSONObject profileJson = groupJson.getJSONObject("profile");
                GroupItem group = new GroupItem();

                group.setName(profileJson.getString("name"));
                group.setDescription(profileJson.getString("description"));
                group.setId(groupJson.getString("id"));
                // Every group is marked active, because no status field is read from the response.
                group.setActive(true);

                groupHandler.handleGroup(group);
            }
        }
        while (nextLink != null);
    }

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler) throws InterruptedException {

        Map<String, String> groupNameById = new HashMap<>();

        // A null group set means all groups, so findAllGroups runs with a handler that only
        // records id to name. Because the map is keyed by id, a group seen twice is queried only
        // once.
        if (includedGroups == null)
            findAllGroups(group -> groupNameById.put(group.getId(), group.getName()));
        else
            includedGroups.forEach(g -> groupNameById.put(g.getId(), g.getName()));

        for (String groupId : groupNameById.keySet()) {
            MembershipItem membershipItem = new MembershipItem();
            membershipItem.setName(groupNameById.get(groupId));

            // One MembershipItem per group collects members, identified by login, from every page.
            // It is passed to the handler only after the last page.
            String nextLink = requestBuilder("/api/v1/groups/" + groupId + "/users").toString();
            do {
                ConnectorHttpClient.Response response = client.httpGet(nextLink);
                nextLink = getNextLink(response.getHeaderFields());
                JSONArray responseJson = response.getAsJSONArray();

                for (int i = 0; i < responseJson.length(); i++) {
                    JSONObject userJson = (JSONObject) responseJson.get(i);
                    JSONObject profileJson = userJson.getJSONObject("profile");
                    UserMember mem = new UserMember();
                    membershipItem.getUserCollection().getUsers().add(mem);
                    mem.setName(profileJson.getString("login"));
                }
            }
            while (nextLink != null);

            membershipHandler.handleMembership(membershipItem);
        }
    }

    private ConnectorURIBuilder requestBuilder(String path) {
        ConnectorURIBuilder builder = ConnectorURIBuilder.builder(baseUrl + path);
        // For example, with connector.okta.limit=200 the first request carries limit=200 as a
        // query parameter. Later pages use the server's next link unchanged.
        if (limit > 0)
            builder.queryParam("limit", String.valueOf(limit));
        return builder;
    }

    private UserItem toUserItem(JSONObject userJson) {
        UserItem user = new UserItem();

        user.setKey(userJson.getString("id"));
        JSONObject profileJson = userJson.getJSONObject("profile");
        user.setFirstName(profileJson.getString("firstName"));
        user.setLastName(profileJson.getString("lastName"));
        user.setEmail(profileJson.getString("email"));
        user.setName(profileJson.getString("login"));
        // Every user is typed as MEMBER, and only a status of exactly "ACTIVE" counts as active.
        // The display name is the first and last name joined by one space.
        user.setUserType(UserItem.UserType.MEMBER);
        user.setActive("ACTIVE" .equals(userJson.getString("status")));
        user.setDisplayName(user.getFirstName() + " " + user.getLastName());

        log.debug("Username {} from OktaAPI has status from Okta {}.", user.getName(), userJson.getString("status"));

        return user;
    }

    /**
     * Extracts URL from the link header
     */
    private String getNextLink(Map<String, List<String>> headerFields) {
        // Keeps the header entries whose name equals "link" in any case and takes the values of
        // one of them; with no match, the list is empty. The first value that contains rel="next"
        // and both angle brackets wins, and the text between its first "<" and first ">" is
        // returned. For a value like <URL>; rel="next", that text is URL. Null means there is no
        // further page.
        return HashSet.ofAll(headerFields.entrySet())
                .filter(entry -> StringUtils.equalsIgnoreCase(entry.getKey(), "link"))
                .map(Map.Entry::getValue)
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty())
                .filter((Predicate<String>) headerVal -> headerVal.contains("rel=\"next\"") &&
                        headerVal.contains("<") && headerVal.contains(">"))
                .map(headerVal -> headerVal.substring(headerVal.indexOf("<") + 1, headerVal.indexOf(">")))
                .getOrNull();
    }
}
