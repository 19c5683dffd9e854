// Stand-in for the host's user directory API, written for this project from the plug-in's callers.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.FailedAuthenticationException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.service.client.CrowdClient;

import hoststub.crowd.StoreBackedDirectory;
import hoststub.crowd.UserStore;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A directory on a remote Crowd server: its crowd.server.url, application.name and
 * application.password name the server's REST API (usermanagement/1/...), which this asks over HTTP
 * for users, groups, memberships and password checks. The users found are the ones the store keeps
 * for this directory (the host's cache of them), and its single sign-on sessions are kept in the store.
 */
public class RemoteCrowdDirectory extends StoreBackedDirectory {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public RemoteCrowdDirectory(UserStore store, Directory directory) {
        super(store, directory);
    }

    /** Tells the remote server the user has logged in; answers the user as the server has it. */
    public User userAuthenticated(String name) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        User user = findUserByName(name);
        if (!user.isActive()) {
            throw new InactiveAccountException("Account with name <" + name + "> is inactive");
        }
        return user;
    }

    /** All users the server lists. Asked first in a round: the server lists groups and memberships of its last user listing. */
    public List<User> searchAllUsers() throws OperationFailedException {
        List<User> users = new ArrayList<>();
        for (Element e : children(call("search?entity-type=user&expand=user", null), "user")) {
            UserTemplateWithAttributes user = new UserTemplateWithAttributes(e.getAttribute("name"), getDirectoryId());
            user.setFirstName(text(e, "first-name"));
            user.setLastName(text(e, "last-name"));
            user.setDisplayName(text(e, "display-name"));
            user.setEmailAddress(text(e, "email"));
            user.setActive(Boolean.parseBoolean(text(e, "active")));
            users.add(user);
        }
        return users;
    }

    public List<InternalDirectoryGroup> searchAllGroups() throws OperationFailedException {
        List<InternalDirectoryGroup> groups = new ArrayList<>();
        for (Element e : children(call("search?entity-type=group&expand=group", null), "group")) {
            groups.add(new InternalDirectoryGroup(e.getAttribute("name"), GroupType.GROUP,
                    Boolean.parseBoolean(text(e, "active")), false, text(e, "description"), Collections.emptyMap()));
        }
        return groups;
    }

    /** Group name to the names of its user members. */
    public Map<String, List<String>> searchAllMemberships() throws OperationFailedException {
        Map<String, List<String>> memberships = new LinkedHashMap<>();
        for (Element membership : children(call("group/membership", null), "membership")) {
            List<String> users = new ArrayList<>();
            NodeList members = membership.getElementsByTagName("user");
            for (int i = 0; i < members.getLength(); i++) {
                users.add(((Element) members.item(i)).getAttribute("name"));
            }
            memberships.put(membership.getAttribute("group"), users);
        }
        return memberships;
    }

    /** Has the server's authentication resource check the password; its error is the failure's message. */
    public void authenticate(String name, String password) throws FailedAuthenticationException {
        // Any failure, an unreachable server included, becomes FailedAuthenticationException and
        // no user is returned; the library's directory returns the User and reports server
        // failures as OperationFailedException.
        try {
            call("authentication?username=" + URLEncoder.encode(name, StandardCharsets.UTF_8),
                    "<password><value>" + StringEscapeUtils.escapeXml11(password) + "</value></password>");
        } catch (OperationFailedException e) {
            throw new FailedAuthenticationException(e.getMessage(), e);
        }
    }

    public CrowdClient getCrowdClient() {
        // Single sign-on tokens are opened and closed in the store and the server is never asked,
        // unlike the library's client, which creates and ends them on the Crowd server.
        return new CrowdClient() {
            @Override
            public String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
                    throws InactiveAccountException, InvalidAuthenticationException, OperationFailedException {
                try {
                    return store.openSsoToken(userAuthenticated(context.getName()).getName());
                } catch (UserNotFoundException e) {
                    throw new InvalidAuthenticationException(e.getMessage(), e);
                }
            }

            @Override
            public void invalidateSSOToken(String token) {
                store.closeSsoToken(token);
            }
        };
    }

    /**
     * GETs (or with a body, POSTs) a resource below the server's usermanagement/1/ as this
     * application; answers the XML document's root. Any other status than 200 fails with the
     * server's error message, or its body when that is plain text.
     */
    private Element call(String resource, String body) throws OperationFailedException {
        String url = getValue("crowd.server.url");
        String credentials = getValue("application.name") + ":" + getValue("application.password");
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + (url.endsWith("/") ? "" : "/") + "usermanagement/1/" + resource))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                request.header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(body));
            }
            HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            String text = new String(response.body(), StandardCharsets.UTF_8).trim();
            Element root = response.headers().firstValue("Content-Type").orElse("").contains("xml")
                    ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body())).getDocumentElement()
                    : null;
            if (response.statusCode() != 200) {
                String error = root != null ? text(root, "message") : text.isEmpty() || text.startsWith("<") ? null : text;
                throw new OperationFailedException("Crowd server " + url + " answered " + response.statusCode() + (error == null ? "" : ": " + error));
            }
            return root;
        } catch (OperationFailedException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationFailedException("Interrupted asking " + url, e);
        } catch (Exception e) {
            throw new OperationFailedException("Could not ask Crowd server " + url + ": " + e, e);
        }
    }

    private static List<Element> children(Element root, String tag) throws OperationFailedException {
        if (root == null) {
            throw new OperationFailedException("The Crowd server sent no XML document");
        }
        List<Element> result = new ArrayList<>();
        for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        NodeList found = parent.getElementsByTagName(tag);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }
}
