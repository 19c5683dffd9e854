/*
 * Plugs Azure AD into the connector framework. It builds AzureGraphApi clients from an
 * AzureDirectory's tenant id, application id and secret, handles the edit form, and writes those
 * three values to and reads them from the attributes of an XML element. processEditDirectoryPost
 * validates the form and keeps the stored secret when no new one is supplied. It tests the
 * credentials with a live group lookup before returning a new AzureDirectory. If fields are
 * missing or the lookup fails, it returns null and puts error details in the model. Both edit
 * paths put the Azure callback redirect URL into the model.
 */
package org.obredor.atlaskerb.connector.azure;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

public class AzureAdConnectorType implements ConnectorType {

    private static final String TENANT_ID = "tenantId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String APPLICATION_SECRET = "applicationSecret";

    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // Callers must pass an AzureDirectory; any other Directory fails this cast with
        // ClassCastException.
        AzureDirectory adir = (AzureDirectory) directory;
        return new AzureGraphApi(adir.getTenantId(),
                adir.getApplicationId(),
                adir.getApplicationSecret(),
                directory.getSecurityGroupFilter());
    }

    @Override
    public String getKey() {
        return "AZURE_AD";
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "azure/edit-connector.vm";
    }

    /**
     * Returning null tells the caller to show the form again. The model keys set here drive that
     * redisplay: missingFields, requiredFields, jsonException, applicationSecretDefined and
     * suppliedSecret.
     */
    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest,
                                              Map<String, Object> model,
                                              Directory existingConnector,
                                              Directory.Common common) {
        model.put("redirectUrl", getRedirectUrl(multipartRequest));
        // Whitespace around the ids is trimmed before validation, so a value of only spaces counts
        // as missing.
        String tenantId = multipartRequest.getParameter(TENANT_ID).trim();
        String applicationId = multipartRequest.getParameter(APPLICATION_ID).trim();
        String applicationSecret = null;
        // When editing, the stored secret is kept unless a new one is supplied below.
        // applicationSecretDefined tells the template that a secret already exists.
        if (existingConnector != null) {
            AzureDirectory dir = (AzureDirectory) existingConnector;
            applicationSecret = dir.getApplicationSecret();
            model.put("applicationSecretDefined", true);
        }
        // supplied new secret ignore backend value
        String newAppSecret = multipartRequest.getParameter(APPLICATION_SECRET);
        if (newAppSecret != null) {
            newAppSecret = newAppSecret.trim();
        }
        // A non-empty new secret replaces the stored one. It is echoed into the model as
        // suppliedSecret, and applicationSecretDefined is set to false.
        if (newAppSecret != null && !newAppSecret.isEmpty() ) {
            applicationSecret = newAppSecret;
            model.put("suppliedSecret", newAppSecret);
            model.put("applicationSecretDefined", false);
        }

        // Every missing field is collected before returning. The set is placed in the model before
        // it is filled, so the model sees all later additions.
        Set<String> missingFields = new HashSet<>();
        model.put("missingFields", missingFields);
        if (tenantId.isEmpty()) {
            missingFields.add(TENANT_ID);
        }
        if (applicationId.isEmpty()) {
            missingFields.add(APPLICATION_ID);
        }
        if (applicationSecret == null || applicationSecret.isEmpty()) {
            missingFields.add(APPLICATION_SECRET);
        }
        model.put(TENANT_ID, tenantId);
        model.put(APPLICATION_ID, applicationId);
        model.put("requiredFields", true);
        if (!missingFields.isEmpty()) return null;
        try {
            // A new connector is tested with SECURITY_GROUPS_ONLY; an existing one is tested with
            // its stored filter.
            AzureGraphApi connectorAPI = new AzureGraphApi(tenantId, applicationId, applicationSecret,
                    existingConnector == null ? SecurityGroupFilter.SECURITY_GROUPS_ONLY : existingConnector.getSecurityGroupFilter());
            //Need to actually call the remote API here to see if credentials + config are ok
            connectorAPI.findAllGroups(item -> {
            });
            return new AzureDirectory(common, tenantId, applicationId, applicationSecret);
        } catch (ConnectorApiException e) {
            model.put(TENANT_ID, tenantId);
            model.put(APPLICATION_ID, applicationId);
            model.put("jsonException", e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return null;


    }

    @Override
    public String getDisplayName() {
        return "Azure AD";
    }

    @Override
    public void persist(Directory directory, Element element) {
        // Writes the secret as an attribute alongside the two ids. parse reads back the same three
        // attribute names.
        AzureDirectory dir = (AzureDirectory) directory;
        element.setAttribute(TENANT_ID, dir.getTenantId());
        element.setAttribute(APPLICATION_ID, dir.getApplicationId());
        element.setAttribute(APPLICATION_SECRET, dir.getApplicationSecret());
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.AZURE_AD;
    }

    @Override
    public void editDirectory(HttpServletRequest request, Directory directory, Map<String, Object> model) {
        model.put("redirectUrl", getRedirectUrl(request));
        // A null directory means a new connector, so only the redirect URL is set. For an existing
        // connector, the model gets only whether a secret exists, not the secret itself.
        if (directory != null) {
            AzureDirectory dir = (AzureDirectory) directory;
            model.put(TENANT_ID, dir.getTenantId());
            model.put(APPLICATION_ID, dir.getApplicationId());
            model.put("applicationSecretDefined", dir.getApplicationSecret() != null);
        }
    }

    private String getRedirectUrl(HttpServletRequest req) {
        try {
            URI uri = new URI(req.getRequestURL().toString());
            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    req.getContextPath() + "/obtetro/azac", null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Directory parse(Element element, Directory.Common common) {
        return new AzureDirectory(common,
                element.getAttribute(TENANT_ID),
                element.getAttribute(APPLICATION_ID),
                element.getAttribute(APPLICATION_SECRET));
    }

}
