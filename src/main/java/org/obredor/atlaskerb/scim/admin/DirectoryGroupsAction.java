/*
 * Lists the groups in a SCIM tenant's directory fifty at a time, with an optional name filter, and
 * deletes a group on request. doGet reads the tenant, the filter and the start index and builds a
 * search restriction. render then runs the paged search and computes the indices the template uses
 * for its navigation links. doPost performs any deletion, then redirects back to the list with the
 * same filter and start index, so the admin returns to the page they were viewing.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;

/**
 * Servlet used for admin page to view SCIM groups in a given Atlassian directory
 */
@Scanned
public class DirectoryGroupsAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;
    private final ScimConfManager scimConfManager;

    @Inject
    public DirectoryGroupsAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String tenantId = req.getParameter("tenantId");
        String filter = req.getParameter("filter");

        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        ScimDirectory scimDirectory = maybeDirectory.get();

        // Without a start-index the first page is shown; the value is the zero-based offset of the
        // first group listed.
        int startIndex = 0;
        if (req.getParameter("start-index") != null) {
            startIndex = Integer.parseInt(req.getParameter("start-index"));
        }
        model.put("currentScimDirectory", scimDirectory);
        model.put("topMenu", "connectors");
        model.put("menuItem", "scimDirectoryGroups");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("groupFilter", filter);

        SearchRestriction filterRestriction;
        // A null, empty or whitespace-only filter applies no restriction. Otherwise the untrimmed
        // text is matched against group names with CONTAINS; for example, "dev" matches
        // "developers".
        if (filter != null && !filter.trim().isEmpty()) {
            filterRestriction = new TermRestriction(GroupTermKeys.NAME, MatchMode.CONTAINS, filter);
        } else {
            filterRestriction = NullRestrictionImpl.INSTANCE;
        }

        render(scimDirectory.getDirectory(), resp, model, filterRestriction, startIndex);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        String tenantId = req.getParameter("tenantId");
        String operation = req.getParameter("operation");
        String groupName = req.getParameter("groupName");

        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if (maybeDirectory.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        ScimDirectory scimDirectory = maybeDirectory.get();

        // Only the operation "deleteGroup" changes anything; any other value just redirects.
        if ("deleteGroup".equals(operation)) {
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            try {
                // The group is removed by name from the tenant's directory. Any failure is wrapped
                // and rethrown, so no redirect is sent in that case.
                directoryManager.removeGroup(scimDirectory.getDirectoryId(), groupName);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        // The redirect rebuilds the list query. The filter is URL-encoded because it is free text,
        // while the tenantId and start-index are appended as they were sent.
        String query = "?tenantId=" + tenantId;
        String filter = req.getParameter("filter");
        if (StringUtils.isNotEmpty(filter)) {
            query += "&filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8.name());
        }
        String startIndex = req.getParameter("start-index");
        if(StringUtils.isNotEmpty(startIndex)) {
            query += "&start-index=" + startIndex;
        }
        resp.sendRedirect("groups" + query);
    }

    private void render(
            final Directory dir,
            final HttpServletResponse resp,
            final Map<String, Object> model,
            final SearchRestriction restriction,
            final int startIndex) throws IOException {
        try {
            final DirectoryManager directoryManager = hostApp.getDirectoryManager();
            // This is the page size; prevIndex also steps back by it.
            final int maxResults = 50;
            final EntityQuery<InternalDirectoryGroup> groupQuery =
                QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
                    .with(restriction)
                    .startingAt(startIndex).returningAtMost(maxResults);

            List<InternalDirectoryGroup> groups = directoryManager.searchGroups(dir.getId(), groupQuery);

            model.put("directoryGroups", groups);
            // firstIndex is one-based, and lastIndex is never below 1. For example, startIndex 50
            // with 20 groups gives 51 to 70, and an empty result at startIndex 0 gives 1 to 1.
            model.put("firstIndex", startIndex + 1);
            model.put("lastIndex", Math.max(1, startIndex + groups.size()));
            // A full page of 50 is taken to mean more may follow. A total that is an exact
            // multiple of 50 therefore still offers a next link, and that page is empty.
            boolean isMore = maxResults == groups.size();
            boolean isFirst = startIndex == 0;

            if (isMore) {
                // Because a full page holds 50 groups, nextIndex is startIndex + 50; for example,
                // 100 moves to 150.
                model.put("nextIndex", startIndex + groups.size());
            }
            if (!isFirst) {
                // prevIndex steps back one page size; for example, 100 moves back to 50.
                model.put("prevIndex", startIndex - maxResults);
            }

            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/scim/groups.vm", model, resp.getWriter());

        } catch (DirectoryNotFoundException| OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }

}
