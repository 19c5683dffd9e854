/*
 * Admin page that lists the groups of a connector's Crowd directory fifty at a time, optionally
 * filtered by a name substring. doGet checks the connector id, reads the filter and start-index
 * parameters, and turns the filter into a Crowd search restriction. render runs the paged search
 * and adds the index values the template needs for its range label and its previous and next
 * links. Crowd's checked failures are rethrown unchecked.
 */
package org.obredor.atlaskerb.connector.admin;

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
public class DirectoryGroupsAction extends RequireAdminServlet
{
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryGroupsAction( RequireAdminServletDependencyBucket bucket )
    {
        super( bucket );
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostAppFactory().getInstance();
    }


    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {

        final Map<String, Object> model = newModel( req );
        String id = req.getParameter( "id" );
        String filter = req.getParameter( "filter" );

        Directory dir = connectorConfManager.getDirectory( id );

        if ( dir == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        // start-index defaults to 0, the first group; a value that is not a whole number makes
        // parseInt throw NumberFormatException.
        int startIndex = 0;
        if ( req.getParameter( "start-index" ) != null )
        {
            startIndex = Integer.parseInt( req.getParameter( "start-index" ) );
        }

        model.put( "currentConnector", dir );
        model.put( "topMenu", "connectors" );
        model.put( "menuItem", "directoryGroups" );
        model.put( "displayName", applicationProperties.getDisplayName() );
        model.put( "connectorType", connectorConfManager.getConnectorTypes().get( dir.getKind() ) );
        model.put( "groupFilter", filter );

        SearchRestriction filterRestriction;
        // A null, empty or all-space filter becomes the restriction that matches every group.
        // Otherwise the name must contain the filter text exactly as given, untrimmed.
        if ( filter == null || filter.trim().isEmpty() )
        {
            filterRestriction = NullRestrictionImpl.INSTANCE;
        }
        else
        {
            filterRestriction = new TermRestriction<>( GroupTermKeys.NAME, MatchMode.CONTAINS, filter );
        }

        render( dir, resp, model, filterRestriction, startIndex );
    }

    private void render( final Directory dir, final HttpServletResponse resp,
                         final Map<String, Object> model, final SearchRestriction restriction, final int startIndex )
            throws IOException
    {
        try
        {
            // Finds the Crowd directory whose application.name attribute equals the connector id;
            // its numeric id scopes the search.
            final com.atlassian.crowd.embedded.api.Directory cd =
                    new CrowdDirectoryFinder( hostApp ).findDirectory( dir.getId() );

            final DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // Page size shared by the query and the next-page check below.
            final int maxResults = 50;
            // Asks for at most maxResults groups beginning at startIndex, a zero-based offset.
            EntityQuery<InternalDirectoryGroup> groupQuery =
                    QueryBuilder.queryFor( InternalDirectoryGroup.class, EntityDescriptor.group() )
                            .with( restriction )
                            .startingAt( startIndex )
                            .returningAtMost( maxResults );

            List<InternalDirectoryGroup> groups = directoryManager.searchGroups( cd.getId(), groupQuery );

            model.put( "directoryGroups", groups );

            // firstIndex is one-based and lastIndex counts the groups actually returned. For
            // example, startIndex 50 with 50 groups gives 51 to 100, while an empty first page
            // gives 1 and 0.
            model.put( "firstIndex", startIndex + 1 );
            model.put( "lastIndex", startIndex + groups.size() );

            // A full page is taken to mean more groups may follow, so nextIndex is set only when
            // exactly 50 came back. When the total is a multiple of 50, the final next link opens
            // an empty page.
            boolean isMore = maxResults == groups.size();
            boolean isFirst = startIndex == 0;

            if ( isMore )
            {
                model.put( "nextIndex", startIndex + groups.size() );
            }

            if ( !isFirst )
            {
                // prevIndex steps back one page, so startIndex 100 gives 50; it is left out on the
                // first page.
                model.put( "prevIndex", startIndex - maxResults );
            }

            resp.setContentType( "text/html" );
            // Set before getWriter so the rendered page is written as UTF-8.
            resp.setCharacterEncoding( StandardCharsets.UTF_8.name() );
            renderer.render( "templates/atlaskerb/connector/groups.vm", model, resp.getWriter() );
        }
        catch ( DirectoryNotFoundException e )
        {
            throw new RuntimeException( e );
        }
        catch ( OperationFailedException e )
        {
            throw new RuntimeException( e );
        }

    }

}
