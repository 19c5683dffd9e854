/*
 * Contract for loaders that resolve a named resource either as a raw stream or as a resource
 * object, with an optional way to add search locations.
 */
package org.codehaus.plexus.resource.loader;

import java.io.InputStream;

import org.codehaus.plexus.resource.PlexusResource;

public interface ResourceLoader
{
    /**
     * Role string, equal to the interface's fully qualified class name.
     */
    static final String ROLE = ResourceLoader.class.getName();

    /*
     * Core interface methods
     */

    InputStream getResourceAsInputStream( String name )
        throws ResourceNotFoundException;

    /*
    * Methods to be implemented if appropiate
    */

    void addSearchPath( String path );

    PlexusResource getResource( String name )
        throws ResourceNotFoundException;
}
