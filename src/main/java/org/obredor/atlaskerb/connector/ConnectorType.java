/*
 * Contract each connector kind implements: it builds the API client for a Directory and supplies
 * its key, display name and edit template. It turns an edit-form post or an XML element into a
 * Directory, writes a Directory back to XML, and reports its identity provider kind.
 */
package org.obredor.atlaskerb.connector;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

public interface ConnectorType
{
    /**
     * Kind keys of the built-in connectors.
     */
    String OKTA = "OKTA";
    String GSUITE = "GSUITE";
    String AZURE_AD = "AZURE_AD";
    String KEYCLOAK = "KEYCLOAK";

    ConnectorAPI getConnectorApi( Directory directory );

    String getKey();

    String getDisplayName();

    String getEditDirectoryTemplate();

    Directory processEditDirectoryPost( MultipartHttpRequest request, Map<String, Object> velocityArgs,
                                        Directory dir, Directory.Common common );

    void persist( Directory dir, Element el );

    Directory parse( Element el, Directory.Common common );

    void editDirectory( HttpServletRequest request, Directory directory, Map<String, Object> velocityArgs );

    IdpConfiguration.Kind getIdentityProviderKind();
}
