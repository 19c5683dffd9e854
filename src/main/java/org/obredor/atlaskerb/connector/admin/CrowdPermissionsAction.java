/*
 * Admin page that shows and changes whether the Crowd directory behind a connector may hold local
 * groups. GET looks up the connector by its id parameter, finds the matching Crowd directory with
 * CrowdDirectoryFinder, and renders its settings together with a canWriteGroups flag. POST
 * rewrites that directory's allowed operations and its "ldap.local.groups" attribute from the
 * permission_mode field inside a transaction. It then redirects back to the GET page, so reloading
 * the result does not post the form again. An unknown connector id gives 404 on both paths.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;

@Scanned
public class CrowdPermissionsAction extends RequireAdminServlet
{
    private final TransactionTemplate transactionTemplate;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final HostApp hostApp;


    /**
     * The transaction template is injected on its own. The other collaborators come from the
     * shared dependency bucket, and the host app instance is fetched once here.
     */
    @Inject
    public CrowdPermissionsAction( RequireAdminServletDependencyBucket bucket,
                                   @ComponentImport TransactionTemplate transactionTemplate )
    {
        super( bucket );
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.transactionTemplate = transactionTemplate;
    }



    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {

        final Map<String, Object> model = newModel( req );
        String id = req.getParameter( "id" );

        Directory dir = connectorConfManager.getDirectory( id );

        if ( dir == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
        }
        else
        {
            model.put( "currentConnector", dir );
            model.put( "topMenu", "connectors" );
            model.put( "menuItem", "localGroups" );

            model.put( "connectorType", connectorConfManager.getConnectorTypes().get( dir.getKind() ) );

            // The page still renders when no Crowd directory matches; the model then holds null
            // for crowdDirectory and has no canWriteGroups entry at all.
            com.atlassian.crowd.embedded.api.Directory cwd = new CrowdDirectoryFinder( hostApp ).findDirectory( id );

            model.put( "crowdDirectory", cwd );

            if ( cwd != null )
            {
                Set<OperationType> allowed = cwd.getAllowedOperations();

                // True only when create, update and delete of groups are all allowed; a directory
                // with just UPDATE_GROUP and CREATE_GROUP reports false.
                boolean w = allowed.contains( OperationType.CREATE_GROUP )
                        && allowed.contains( OperationType.UPDATE_GROUP )
                        && allowed.contains( OperationType.DELETE_GROUP );

                model.put( "canWriteGroups", w );
            }

            model.put( "displayName", applicationProperties.getDisplayName() );

            resp.setContentType( "text/html" );
            renderer.render( "templates/atlaskerb/connector/crowd-permissions.vm", model, resp.getWriter() );

        }
    }

    @Override
    protected boolean expectsMultipart()
    {
        return true;
    }

    @Override
    protected void doPost( final HttpServletRequest req, final HttpServletResponse resp ) throws IOException
    {
        String id = req.getParameter( "id" );

        String permissionMode = req.getParameter( "permission_mode" );

        Directory directory = connectorConfManager.getDirectory( id );

        if ( directory != null )
        {

            final com.atlassian.crowd.embedded.api.Directory cwd =
                    new CrowdDirectoryFinder( hostApp ).findDirectory( directory.getId() );

            // A missing permission_mode leaves the directory untouched but still redirects to the
            // GET page.
            if ( permissionMode != null )
            {
                transactionTemplate.execute( new TransactionCallback<com.atlassian.crowd.embedded.api.Directory>()
                {

                    public com.atlassian.crowd.embedded.api.Directory doInTransaction()
                    {
                        // The builder starts from the current directory's settings, so only the
                        // allowed operations and attributes set below change.
                        ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder( cwd );

                        // The attributes are copied into a new map, edited there, and handed to
                        // the builder as a whole.
                        HashMap<String, String> attrs = new HashMap<>( cwd.getAttributes() );
                        // READ_ONLY_LOCAL_GROUPS allows group create, update and delete plus group
                        // and user attribute updates, and sets ldap.local.groups to true. Any
                        // other non-null mode allows only the two attribute updates and removes
                        // the flag, so groups can no longer be written.
                        if ( "READ_ONLY_LOCAL_GROUPS".equals( permissionMode ) )
                        {
                            builder.setAllowedOperations(
                                    EnumSet.of( OperationType.UPDATE_GROUP,
                                                OperationType.CREATE_GROUP,
                                                OperationType.DELETE_GROUP,
                                                OperationType.UPDATE_GROUP_ATTRIBUTE,
                                                OperationType.UPDATE_USER_ATTRIBUTE ) );
                            attrs.put( "ldap.local.groups", "true" );

                        }
                        else
                        {
                            builder.setAllowedOperations(
                                    new HashSet<>( Arrays.asList( OperationType.UPDATE_GROUP_ATTRIBUTE,
                                                                  OperationType.UPDATE_USER_ATTRIBUTE ) ) );
                            attrs.remove( "ldap.local.groups" );
                        }


                        builder.setAttributes( attrs );


                        // Saves the rebuilt directory through the directory service inside the
                        // same transaction.
                        return hostApp.getCrowdDirectoryService()
                                .updateDirectory( builder.toDirectory() );
                    }
                } );

            }


            // The redirect target is relative to the current request path.
            resp.sendRedirect( "crowd-permissions?id=" + id );
        }
        else
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
        }
    }
}
