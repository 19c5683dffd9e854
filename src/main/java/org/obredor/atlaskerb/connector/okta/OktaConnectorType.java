/*
 * Plugs Okta into the connector framework. It builds an OktaApi from a stored directory, checks
 * the edit form, and writes and reads the domain and token as XML attributes.
 * processEditDirectoryPost tests a new setup by listing groups before it returns a directory.
 */
package org.obredor.atlaskerb.connector.okta;

import com.atlassian.json.jsonorg.JSONException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

public class OktaConnectorType implements ConnectorType {

    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // The caller must pass an OktaDirectory; any other type fails with ClassCastException.
        OktaDirectory o = (OktaDirectory)directory;
        return new OktaApi(o.getDomain(), o.getToken());
    }

    @Override
    public String getKey() {
        return "OKTA";
    }

    @Override
    public String getDisplayName() {
        return "Okta";
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "okta/edit-connector.vm";
    }

    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest, Map<String, Object> model, Directory existingConnector, Directory.Common common) {
        String domain = multipartRequest.getParameter("domain").trim();
        model.put("domain", domain);

        // An existing directory's token is kept unless the form supplies a non-blank one.
        // tokenDefined tells the form whether a stored token is in use, and it is set to false
        // when a new token replaces the stored one.
        String token = null;
        if (existingConnector != null) {
            OktaDirectory dir = (OktaDirectory) existingConnector;
            token = dir.getToken();
            model.put("tokenDefined", true);
        }

        String newToken = multipartRequest.getParameter("token");
        if(newToken != null) {
            newToken = newToken.trim();
        }

        if(newToken != null && !newToken.isEmpty()) {
            token = newToken;
            model.put("suppliedToken", newToken);
            model.put("tokenDefined", false);
        }

        Set<String> missingFields = new HashSet<>();
        // The set goes into the model before it is filled, so the form sees every field added
        // below. A non-empty set makes the method return null without contacting Okta.
        model.put("missingFields", missingFields);

        if(domain.isEmpty()) {
            missingFields.add("domain");
        }

        if(token == null || token.isEmpty()) {
            missingFields.add("token");
        }

        if(!missingFields.isEmpty()) {
            return null;
        }

        try {
            OktaApi connectorAPI = new OktaApi(domain, token);
            // Listing all groups with a no-op handler tests the domain and token together. The
            // directory is returned only if the listing finishes without an exception.
            connectorAPI.findAllGroups(group -> {
            });
            return new OktaDirectory(common, domain, token);
        } catch (JSONException e) {
            model.put("domain", domain);
            model.put("token", token);
            model.put("exception", "Unexpected response message received. Are you sure the domain adress is correct?");
            return null;
        } catch (Exception e) {
            model.put("domain", domain);
            model.put("token", token);
            model.put("exception", e.getMessage());
            return null;
        }
    }

    @Override
    public void persist(Directory directory, Element element) {
        OktaDirectory dir = (OktaDirectory)directory;
        // These attribute names must match the ones that parse reads.
        element.setAttribute("domain", dir.getDomain());
        element.setAttribute("token", dir.getToken());
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.OKTA;
    }

    @Override
    public void editDirectory(HttpServletRequest req, Directory directory, Map<String, Object> model) {
        if(directory != null) {
            OktaDirectory dir = (OktaDirectory) directory;
            model.put("domain", dir.getDomain());
            // Only whether a token exists is given to the form, never the token itself.
            model.put("tokenDefined", dir.getToken()!=null);
        }
    }

    @Override
    public Directory parse(Element element, Directory.Common common) {
        return new OktaDirectory(common, element.getAttribute("domain"), element.getAttribute("token"));
    }
}
