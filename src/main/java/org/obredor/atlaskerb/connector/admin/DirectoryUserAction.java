/*
 * Serves an admin page that shows one account from a connector's directory, together with every
 * group the account belongs to, whether directly or through nesting. doGet resolves the connector
 * from the id parameter and fills the shared page model with menu and connector data. It then
 * hands off to render, which finds the matching host directory, queries the nested group names for
 * the username, turns each name into a group object, fetches the account itself, and writes the
 * user-groups template as UTF-8 HTML. An unknown connector id and an unknown user both end in a
 * 404, and other directory failures surface as unchecked exceptions.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;

@Scanned
public class DirectoryUserAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;


    @Inject
    public DirectoryUserAction(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket);
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.connectorConfManager = requireAdminServletDependencyBucket.getConnectorConfManager();
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        // The host application instance is resolved once, at construction, and reused for every
        // request this servlet handles.
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);
        // Checked before any further model work, so an unknown or missing id gives a bare 404 and
        // nothing is rendered.
        if(dir == null) {
            resp.sendError(404);
            return;
        }
        model.put("currentConnector", dir);

        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryUsers");
        model.put("displayName", applicationProperties.getDisplayName());
        // A plain map lookup by the connector's kind, so the template receives null if no type is
        // registered under that kind.
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));

        // The username is not validated here; it goes straight into the membership query and the
        // user lookup in render.
        String username = req.getParameter("username");
        model.put("username", username);

        render(dir, username, resp, model);
    }

    private void render(Directory dir, String username, HttpServletResponse resp, Map<String, Object> model) throws IOException {

        try {


            // Translates the connector's own id into the host's embedded directory, whose id every
            // directory manager call below uses.
            com.atlassian.crowd.embedded.api.Directory directory = new CrowdDirectoryFinder(hostApp).findDirectory(dir.getId());
            DirectoryManager directoryManager = hostApp.getDirectoryManager();


            // Asks only for the names of groups that are parents of the named user, not for full
            // group objects; these are resolved one by one afterwards.
            MembershipQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user())
                    .withName(username)
                    .startingAt(0)
                    .returningAtMost(-1); // -1 is 'no limits'!


            // The nested search also returns indirect parents, so a user in group A, where A sits
            // inside group B, yields both A and B.
            List<String> groupNames = directoryManager.searchNestedGroupRelationships(directory.getId(), query);

            // Makes one extra directory call per group name. Checked exceptions are wrapped
            // because a stream mapping function cannot throw them.
            List<Group> userGroups = groupNames.stream().map(
                    groupName -> {
                        try {
                            return directoryManager.findGroupByName(directory.getId(), groupName);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
            ).collect(Collectors.toList());

            model.put("groups", userGroups);

            // The account is fetched after the groups; if it does not exist, the
            // UserNotFoundException handler below turns the failure into a 404.
            User user = directoryManager.findUserByName(directory.getId(), username);

            model.put("userAccount", user);
            model.put("isActive", user.isActive());

            resp.setContentType("text/html");
            // The encoding is set before getWriter is called, because the servlet writer's charset
            // is fixed once the writer has been obtained.
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

            renderer.render("templates/atlaskerb/connector/user-groups.vm", model, resp.getWriter());


        } catch (DirectoryNotFoundException e) {
            // Wrapped as unchecked so that doGet only has to declare IOException.
            throw new RuntimeException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        } catch (UserNotFoundException e) {
            resp.sendError(404, "No such user found");
            return;
        }
    }
}
