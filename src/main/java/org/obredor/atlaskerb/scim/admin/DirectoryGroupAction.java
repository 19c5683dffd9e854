/*
 * Shows one group from a SCIM tenant's directory, with its SCIM attributes, its direct user
 * members and its direct nested groups. doGet resolves the tenant through ScimConfManager, answers
 * 404 for an unknown tenant, fills the menu and display-name keys, and passes the directory and
 * the requested group name to render. render asks the host application's DirectoryManager for the
 * group and both membership lists. It turns the stored SCIM attributes into model values and then
 * writes the group-details template.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
 * Servlet used for admin page to view a SCIM group and its members in a given Atlassian directory
 */
@Scanned
public class DirectoryGroupAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryGroupAction(
            RequireAdminServletDependencyBucket bucket,
            @ComponentImport ApplicationProperties applicationProperties,
            ScimConfManager scimConfManager) {
        super(bucket);
        // Unlike the bucket-derived fields, the application properties arrive as a separate
        // component import.
        this.applicationProperties = applicationProperties;
        this.scimConfManager = scimConfManager;
        this.renderer = bucket.getTemplateRenderer();
        // The host app is resolved once at construction; render asks it for the DirectoryManager
        // on each request.
        this.hostApp = bucket.getHostAppFactory().getInstance();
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
        model.put("currentScimDirectory", scimDirectory);
        model.put("topMenu", "connectors");
        model.put("menuItem", "scimDirectoryGroups");
        model.put("displayName", applicationProperties.getDisplayName());

        // The group name goes to render unchecked. If no such group exists,
        // findGroupWithAttributesByName raises GroupNotFoundException, which render rethrows as a
        // RuntimeException.
        final String groupName = req.getParameter("group-name");
        model.put("groupName", groupName);

        render(scimDirectory.getDirectory(), groupName, resp, model);
    }

    private void render(
        final Directory dir,
        final String groupName,
        final HttpServletResponse resp,
        final Map<String, Object> model
    ) throws IOException
    {
        try
        {
            final DirectoryManager directoryManager = hostApp.getDirectoryManager();
            // Both queries ask for the direct children of the named group, one returning users and
            // one returning groups. startingAt(0) with returningAtMost(-1) requests every result
            // instead of a page.
            final MembershipQuery<User> umq = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(groupName).startingAt(0)
                .returningAtMost(-1);

            final MembershipQuery<Group> gmq = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).childrenOf(EntityDescriptor.group()).withName(groupName).startingAt(0)
                .returningAtMost(-1);
            // Get the group including attributes from repository
            GroupWithAttributes group = directoryManager.findGroupWithAttributesByName(dir.getId(), groupName);
            // Only direct relationships are returned, so members who belong through a nested group
            // are not listed among the users.
            List<User> members = directoryManager.searchDirectGroupRelationships(dir.getId(), umq);
            List<Group> nestedGroups = directoryManager.searchDirectGroupRelationships(dir.getId(), gmq);

            model.put("dateTool", new DateTool());
            model.put("group", group);
            // The SCIM id is read without a fallback, so the template gets null when the attribute
            // is absent.
            model.put("gid", group.getValue("ksso.scim.id"));
            // Wrapping in Option and falling back to null yields the attribute value or null, the
            // same as the raw value.
            model.put("externalId", Option.of(group.getValue("ksso.scim.extId")).getOrElse(() -> null));
            // The timestamps are stored as millisecond strings; for example, "1000" becomes one
            // second after the epoch. An absent attribute becomes the epoch itself, Date(0). A
            // non-numeric value makes parseLong throw NumberFormatException, which is not caught
            // here.
            model.put("groupcreated", Option.of(group.getValue("ksso.scim.created")).map(ts -> new Date(Long.parseLong(ts))).getOrElse(new Date(0)));
            model.put("groupmodified", Option.of(group.getValue("ksso.scim.lastModified")).map(ts -> new Date(Long.parseLong(ts))).getOrElse(new Date(0)));
            model.put("userMembers", members);
            model.put("nestedGroups", nestedGroups);

            resp.setContentType("text/html");
            // The charset is set before getWriter is called, so the writer encodes the page as
            // UTF-8.
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/scim/group-details.vm", model, resp.getWriter());
        }
        catch (DirectoryNotFoundException| OperationFailedException| GroupNotFoundException e)
        {
            // doGet declares only IOException, so the checked Crowd exceptions are wrapped as
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
