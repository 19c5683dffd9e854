/*
 * Bundles a Crowd directory with its default naming context and forest functional level, deriving
 * an upper-case realm from the naming context once in the constructor.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;

public class DomainDirectory {

    private final Directory directory;
    private final String realm;
    private final String defaultNamingContext;
    private final String forrestFunctionalLevel;
    public DomainDirectory(Directory directory, String defaultNamingContext, String forrestFunctionalLevel) {
        this.directory = directory;
        this.defaultNamingContext = defaultNamingContext;
        this.forrestFunctionalLevel = forrestFunctionalLevel;
        // Derive the realm from the dc= components of the naming context
        this.realm = defaultNamingContext == null ? null : defaultNamingContext.toLowerCase().replace("dc=", "").replace(',', '.').toUpperCase();
    }

    public Directory getDirectory() {
        return directory;
    }

    /**
     * Example: DC=Corp,DC=Example lowercases to dc=corp,dc=example, loses dc= and gets dots for
     * commas as corp.example, then becomes CORP.EXAMPLE; a null context gives null.
     */
    public String getRealm() {
        return realm;
    }

    public String getDefaultNamingContext() {
        return defaultNamingContext;
    }

    /**
     * Decided only by whether a functional level was supplied.
     */
    public boolean isActiveDirectory() {
        return forrestFunctionalLevel != null;
    }
}
