/*
 * Admin page that shows one group of a connector's Crowd directory and the users in it. doGet
 * checks the connector id, fills the shared menu entries of the model, and hands the group-name
 * parameter to render. render finds the Crowd directory whose application name matches the
 * connector id, loads the group by name and lists its members. Crowd's checked lookup failures are
 * rethrown unchecked rather than turned into an error page.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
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

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;

@Scanned
public class DirectoryGroupAction extends RequireAdminServlet
{
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;

    @Inject
    public DirectoryGroupAction( RequireAdminServletDependencyBucket bucket )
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

        // An unknown connector id ends with 404 before any Crowd lookup.
        Directory dir = connectorConfManager.getDirectory( id );

        if ( dir == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        model.put( "currentConnector", dir );
        model.put( "topMenu", "connectors" );
        model.put( "menuItem", "directoryGroups" );
        model.put( "displayName", applicationProperties.getDisplayName() );
        model.put( "connectorType", connectorConfManager.getConnectorTypes().get( dir.getKind() ) );
        String groupName = req.getParameter( "group-name" );
        model.put( "groupName", groupName );

        render( dir, groupName, resp, model );
    }

    /**
     * Takes the model already filled by doGet and adds group and groupMembers before rendering.
     */
    private void render( final Directory dir, final String groupName, final HttpServletResponse resp,
                         final Map<String, Object> model ) throws IOException
    {
        try
        {
            // Resolves the Crowd directory by matching the connector id against each Crowd
            // directory's application.name attribute; its numeric id is then used for both Crowd
            // calls below.
            final com.atlassian.crowd.embedded.api.Directory cd =
                    new CrowdDirectoryFinder( hostApp ).findDirectory( dir.getId() );

            final DirectoryManager directoryManager = hostApp.getDirectoryManager();

            // -1 returns all members
            MembershipQuery<User> membershipQuery = QueryBuilder.queryFor( User.class,
                    EntityDescriptor.user() )
                    .childrenOf( EntityDescriptor.group() )
                    .withName( groupName )
                    .startingAt( 0 )
                    .returningAtMost( -1 );


            // A name with no group in that directory throws GroupNotFoundException, which surfaces
            // as a RuntimeException instead of a 404.
            Group group = directoryManager.findGroupByName( cd.getId(), groupName );

            model.put( "group", group );

            // Uses the nested relationship search with the membership query above, which asks for
            // users that are children of the named group, from the first result onward.
            List<User> groupMembers = directoryManager.searchNestedGroupRelationships( cd.getId(), membershipQuery );
            model.put( "groupMembers", groupMembers );

            resp.setContentType( "text/html" );
            // The encoding is set before getWriter is called, since a writer obtained earlier
            // keeps the encoding it started with.
            resp.setCharacterEncoding( StandardCharsets.UTF_8.name() );
            renderer.render( "templates/atlaskerb/connector/group-members.vm", model, resp.getWriter() );
        }
        catch ( DirectoryNotFoundException e )
        {
            // Each checked Crowd exception is wrapped unchanged, so the method's signature needs
            // only IOException.
            throw new RuntimeException( e );
        }
        catch ( OperationFailedException e )
        {
            throw new RuntimeException( e );
        }
        catch ( GroupNotFoundException e )
        {
            throw new RuntimeException( e );
        }

    }

}
