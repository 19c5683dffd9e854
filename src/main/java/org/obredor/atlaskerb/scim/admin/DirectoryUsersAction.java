/*
 * Lists and deletes the users of a SCIM-backed directory for administrators. GET looks up the
 * directory by the tenantId parameter and builds a search restriction from the optional filter. It
 * then renders one page of at most 50 users, starting at start-index, with paging indices for the
 * template. POST removes the named user when operation is deleteUser, then redirects to the users
 * page with tenantId, filter and start-index, so the list keeps its filter and position. Both
 * methods answer 404 when the tenant has no SCIM directory.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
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

@Scanned
public class DirectoryUsersAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;

    private final TemplateRenderer renderer;
    /**
     * Resolved once at construction; both listing and deletion go through its DirectoryManager.
     */
    private final HostApp hostApp;
    private final ScimConfManager scimConfManager;

    @Inject
    public DirectoryUsersAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        String tenantId = req.getParameter("tenantId");
        String filter = req.getParameter("filter");
        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if(maybeDirectory.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ScimDirectory scimDirectory = maybeDirectory.get();
        // Defaults to the first result; a start-index that is not an integer makes
        // Integer.parseInt throw a NumberFormatException out of doGet.
        int startIndex = 0;
        if(req.getParameter("start-index") != null) {
            startIndex = Integer.parseInt(req.getParameter("start-index"));
        }
        model.put("topMenu", "connectors");
        model.put("menuItem", "scimDirectoryUsers");
        model.put("displayName", applicationProperties.getDisplayName());
        // Stored exactly as received, so it is null when no filter parameter was sent.
        model.put("userFilter", filter);

        SearchRestriction searchRestriction;
        // A null or whitespace-only filter falls through to NullRestrictionImpl, so all users are
        // listed. Otherwise a user matches when either the display name or the email contains the
        // raw filter text; for example, "ann" matches a display name "Joanna".
        if(filter != null && !filter.trim().isEmpty()) {
            searchRestriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                    new TermRestriction(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, filter),
                    new TermRestriction(UserTermKeys.EMAIL, MatchMode.CONTAINS, filter));
        } else {
            searchRestriction = NullRestrictionImpl.INSTANCE;
        }
        render(scimDirectory, resp, model, searchRestriction, startIndex);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String tenantId = req.getParameter("tenantId");
        String operation = req.getParameter("operation");
        String userName = req.getParameter("userName");
        Option<ScimDirectory> maybeDirectory = scimConfManager.getScimDirectory(tenantId);
        if(maybeDirectory.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ScimDirectory scimDirectory = maybeDirectory.get();
        // Any other operation value, or none, skips deletion and only redirects back to the list.
        if("deleteUser".equals(operation)) {
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            try {
                directoryManager.removeUser(scimDirectory.getDirectoryId(), userName);
            } catch (Exception e) {
                // Every failure from removeUser, checked or not, is rethrown unchecked, so no
                // redirect happens after a failed delete.
                throw new RuntimeException(e);
            }
        }
        // Only the filter is URL-encoded; tenantId and start-index are appended as received. The
        // redirect target "users" is relative to the current servlet path.
        String query = "?tenantId="+tenantId;
        String filter = req.getParameter("filter");
        if(StringUtils.isNotEmpty(filter)) {
            query+="&filter="+URLEncoder.encode(filter, StandardCharsets.UTF_8.name());
        }
        String startIndex = req.getParameter("start-index");
        if(StringUtils.isNotEmpty(startIndex)) {
            query+="&start-index="+startIndex;
        }
        resp.sendRedirect("users"+query);
    }

    private void render(ScimDirectory scimDirectory, HttpServletResponse resp, Map<String, Object> model, SearchRestriction restriction, int startIndex) throws IOException {
        try {
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            Directory dir = scimDirectory.getDirectory();
            // Page size; it is passed to the query and also used to decide whether a next page
            // exists.
            int maxResults = 50;
            List<User> users = directoryManager.searchUsers(dir.getId(), new UserQuery(User.class, restriction, startIndex, maxResults));
            model.put("currentScimDirectory", scimDirectory);
            model.put("directoryUsers", users);
            // Indices shown to the user are 1-based: with startIndex 50 and 50 users returned,
            // firstIndex is 51, lastIndex 100, nextIndex 100 and prevIndex 0.
            model.put("firstIndex", startIndex+1);
            model.put("lastIndex", startIndex+users.size());
            // A full page is taken to mean more results follow, so when exactly 50 users remain, a
            // Next link leads to an empty page.
            boolean isMore = maxResults == users.size();
            boolean isFirst = startIndex==0;
            if(isMore) {
                model.put("nextIndex", startIndex + users.size());
            }
            if(!isFirst) {
                // Steps back by a whole page size from the current start, regardless of how many
                // users this page returned.
                model.put("prevIndex", startIndex - maxResults);
            }

            resp.setContentType("text/html");
            // The encoding is set before getWriter is called; a writer obtained earlier would keep
            // the container's default charset.
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            renderer.render("templates/atlaskerb/scim/users.vm", model, resp.getWriter());

        } catch (DirectoryNotFoundException | OperationFailedException e) {
            // Checked Crowd exceptions from the search are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
