/*
 * Shows one user from a SCIM tenant's directory: the account, its SCIM id and timestamps, the
 * active flag and the groups it belongs to. doGet resolves the tenant, answering 404 if it is
 * unknown, sets the menu keys and passes the username to render. render collects the user's group
 * names, resolves each one to a group and loads the user with its attributes. An unknown user gets
 * a 404 with a message, and other directory errors become unchecked exceptions. The helper methods
 * turn the stored SCIM attributes into an id and dates.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;

/**
 * Servlet used for admin page to view a SCIM user in a given Atlassian directory
 */
@Scanned
public class DirectoryUserAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;
    private final ScimConfManager scimConfManager;

    @Inject
    public DirectoryUserAction(
        RequireAdminServletDependencyBucket bucket,
        ScimConfManager scimConfManager) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        // The host app is resolved once at construction; render asks it for the DirectoryManager
        // on each request.
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final Map<String, Object> model = newModel(req);

        String tenantId = req.getParameter("tenantId");
        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        ScimDirectory scimDirectory = maybeDirectory.get();

        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryUsers");
        model.put("displayName", applicationProperties.getDisplayName());

        final String username = req.getParameter("username");
        model.put("username", username);

        render(scimDirectory, username, resp, model);
    }

    private void render(
            ScimDirectory scimDirectory,
            final String username,
            final HttpServletResponse resp,
            final Map<String, Object> model
    ) throws IOException {

        try {

            Directory dir = scimDirectory.getDirectory();
            final DirectoryManager directoryManager = hostApp.getDirectoryManager();
            // This query returns group names (String.class) rather than group objects, for the
            // groups that are parents of the named user, with no paging limit.
            final MembershipQuery<String> membershipQuery = QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user()).withName(username).startingAt(0).returningAtMost(-1);
            // The nested search also includes groups the user belongs to indirectly, through
            // membership in another group.
            final List<String> groupNames = directoryManager.searchNestedGroupRelationships(dir.getId(), membershipQuery);
            // Each name is looked up again to get the full Group. Stream lambdas cannot throw
            // checked exceptions, so a lookup failure is wrapped, and it escapes render because
            // none of the catch clauses below handle RuntimeException.
            final List<Group> userGroups = groupNames.stream().map(groupName -> {
                try {
                    return directoryManager.findGroupByName(dir.getId(), groupName);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());

            model.put("groups", userGroups);

            // If the user does not exist, this call raises UserNotFoundException. That is answered
            // with a 404 below, and the template is never rendered.
            final UserWithAttributes user = directoryManager.findUserWithAttributesByName(dir.getId(), username);
            model.put("currentScimDirectory", scimDirectory);
            model.put("userAccount", user);
            model.put("uid", getUid(user));
            model.put("created", getCreated(user));
            model.put("lastModified", getLastModified(user));
            model.put("isActive", user.isActive());
            model.put("dateTool", new DateTool());

            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/scim/user-details.vm", model, resp.getWriter());
        }
        catch (DirectoryNotFoundException | OperationFailedException e) {
            throw new RuntimeException(e);
        }
        catch (UserNotFoundException e) {
            // The 404 carries a message, and the model filled so far is discarded.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such user found");
        }
    }

    private String getUid(UserWithAttributes user) {
        // Returns the raw attribute with no fallback, unlike the two date helpers.
        return user.getValue("ksso.scim.id");
    }

    private Date getCreated(UserWithAttributes user) {
        // Converts the millisecond string to a Date; for example, "1000" becomes one second after
        // the epoch. An absent attribute becomes Date(0), and a non-numeric value throws
        // NumberFormatException.
        return Option
            .of(user.getValue("ksso.scim.created"))
            .map(v -> new Date(Long.parseLong(v)))
            .getOrElse(new Date(0));
    }

    private Date getLastModified(UserWithAttributes user) {
        // This works the same way as getCreated, but reads the lastModified attribute instead.
        return Option
            .of(user.getValue("ksso.scim.lastModified"))
            .map(v -> new Date(Long.parseLong(v)))
            .getOrElse(new Date(0));
    }
}
