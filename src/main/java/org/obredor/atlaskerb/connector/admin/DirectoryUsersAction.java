package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.EntityQuery;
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;

@Scanned
public class DirectoryUsersAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;


    @Inject
    public DirectoryUsersAction(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
        super(requireAdminServletDependencyBucket);
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.connectorConfManager = requireAdminServletDependencyBucket.getConnectorConfManager();
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();
    }



    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        String id = req.getParameter("id");
        // May be null or blank; both cases mean "no filtering" further down.
        String filter = req.getParameter("filter");
        Directory dir = connectorConfManager.getDirectory(id);
        if(dir == null) {
            resp.sendError(404);
            return;
        }
        int startIndex = 0;
        if (req.getParameter("start-index") != null) {
            // No range check is made, and a non-numeric value makes parseInt throw
            // NumberFormatException.
            startIndex = Integer.parseInt(req.getParameter("start-index"));
        }
        model.put("kind", dir.getKind());
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        // Passed as the enum constant's name string, unlike the membership mode on the line above,
        // which is put in as returned by getMode.
        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());
        model.put("currentConnector", dir);

        model.put("topMenu", "connectors");
        model.put("menuItem", "directoryUsers");
        model.put("displayName", applicationProperties.getDisplayName());

        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));

        model.put("userFilter", filter);

        SearchRestriction searchRestriction;

        // A null, empty or whitespace-only filter selects every user in the directory.
        if (filter == null || filter.trim().isEmpty()) {
            searchRestriction = NullRestrictionImpl.INSTANCE;
        } else {
            // A user matches if either the display name or the email contains the filter text; for
            // example, "ann" matches the display name "Joanne" or the email "ann@x".
            searchRestriction = new BooleanRestrictionImpl(
              BooleanRestriction.BooleanLogic.OR,
                      new TermRestriction(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, filter),
                      new TermRestriction(UserTermKeys.EMAIL, MatchMode.CONTAINS, filter)
            );
        }

        render(dir, resp, model, searchRestriction, startIndex);
    }


    private void render(Directory dir, HttpServletResponse resp, Map<String, Object> model, SearchRestriction restriction, int startIndex) throws IOException {

        try {


            // Maps the connector's id to the host's embedded directory, whose id the search below
            // needs.
            com.atlassian.crowd.embedded.api.Directory directory = new CrowdDirectoryFinder(hostApp).findDirectory(dir.getId());
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            // Page size. It also drives the "more results" test and the previous-page offset
            // below.
            int maxResults = 50;

            // Returns at most maxResults users, skipping the first startIndex matches of the
            // restriction.
            EntityQuery<User> query = new UserQuery(
                    User.class,
                    restriction,
                    startIndex,
                    maxResults
            );


            List<User> users = directoryManager.searchUsers(directory.getId(), query);

            model.put("directoryUsers", users);

            // Converts the 0-based offset to a 1-based display range. For example, startIndex 50
            // with 50 results gives 51 to 100; an empty first page gives 1 to 0.
            model.put("firstIndex", startIndex+1);
            model.put("lastIndex", startIndex + users.size());

            // A page filled right up to the limit is taken as a sign that more users may follow.
            boolean isMore = maxResults == users.size();
            boolean isFirst = startIndex == 0;

            if(isMore) {
                // nextIndex is only set when a full page came back, so the template can hide the
                // next link when the key is absent. For example, startIndex 50 with 50 users gives
                // 100.
                model.put("nextIndex", startIndex + users.size());
            }

            if(!isFirst) {
               // Steps back one page size. For example, startIndex 100 gives prevIndex 50; on the
               // first page the key is left out.
               model.put("prevIndex", startIndex-maxResults);
            }

            resp.setContentType("text/html");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());

            renderer.render("templates/atlaskerb/connector/users.vm", model, resp.getWriter());


        } catch (DirectoryNotFoundException e) {
            throw new RuntimeException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }
}
