/*
 * Looks up Crowd directories through the host application's directory service. One lookup matches
 * a connector id against Crowd-type directories; the other picks the internal directory.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.vavr.collection.Stream;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;

public class CrowdDirectoryFinder
{

    private final CrowdDirectoryService crowdDirectoryService;
    private final TransactionTemplate transactionTemplate;

    public CrowdDirectoryFinder( HostApp hostApp )
    {
        this.crowdDirectoryService = hostApp.getCrowdDirectoryService();
        this.transactionTemplate = hostApp.getTransactionTemplate();
    }

    /**
     * Runs in a transaction and scans directories in the order findAllDirectories gives them. It
     * returns the first directory of type CROWD whose "application.name" attribute equals id, or
     * null when none does; the key loop finds the same entry a direct get would.
     */
    public com.atlassian.crowd.embedded.api.Directory findDirectory( String id )
    {
        return transactionTemplate.execute( () -> {
            for ( com.atlassian.crowd.embedded.api.Directory directory : crowdDirectoryService.findAllDirectories() )
            {
                if ( directory.getType() == DirectoryType.CROWD )
                {
                    for ( String key : directory.getAttributes().keySet() )
                    {
                        if ( "application.name".equals( key ) )
                        {
                            if ( id.equals( directory.getAttributes().get( key ) ) )
                            {
                                return directory;
                            }
                        }
                    }
                }
            }

            return null;
        } );
    }


    /**
     * Returns the first INTERNAL directory whose name contains "Internal Directory" in any letter
     * case; vavr's get throws NoSuchElementException when none matches.
     */
    public com.atlassian.crowd.embedded.api.Directory findInternalDirectory(  ) {

        final List<com.atlassian.crowd.embedded.api.Directory> dirs = crowdDirectoryService.findAllDirectories();

        return Stream.ofAll( dirs )
                .filter( d -> d.getType() == DirectoryType.INTERNAL )
                .filter( d -> StringUtils.containsIgnoreCase( d.getName(), "Internal Directory" ) )
                .get();
    }
}
