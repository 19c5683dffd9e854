/*
 * Plugs Google Workspace into the connector framework. It builds the API client from a stored
 * directory, validates the edit form into a new directory, and maps directories to and from XML
 * attributes. On a form post, domain, customer id and admin account come from request parameters.
 * The service account id and private key come from an uploaded JSON key file or from the existing
 * directory. Missing fields are recorded in the model, and one group listing serves as a live
 * check before the directory is returned.
 */
package org.obredor.atlaskerb.connector.gsuite;

import com.atlassian.json.jsonorg.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

/**
 * Connector type for Google Workspace. The service account and its private key come from the JSON
 * key file Google issues for it ("client_email", "private_key"), uploaded in the "keyFile" field.
 */
public class GSuiteConnectorType implements ConnectorType {

    /**
     * Each key serves as form parameter, template model key and XML attribute name; renaming one
     * makes directories saved under the old name read back as empty strings.
     */
    private static final String DOMAIN = "domain";
    private static final String CUSTOMER_ID = "customerId";
    private static final String SERVICE_ACCOUNT_ID = "serviceAccountId";
    private static final String ADMIN_ACCOUNT = "adminAccount";
    private static final String PRIVATE_KEY = "privateKey";
    private static final String KEY_FILE = "keyFile";

    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // The cast expects a directory made by this type; any other Directory subclass throws
        // ClassCastException.
        GSuiteDirectory dir = (GSuiteDirectory) directory;
        return new GSuiteApi(dir.getDomain(), dir.getCustomerId(), dir.getServiceAccountId(), dir.getAdminAccount(), dir.getPrivateKey());
    }

    @Override
    public String getKey() {
        return GSUITE;
    }

    @Override
    public String getDisplayName() {
        return "Google Workspace";
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "gsuite/edit-connector.vm";
    }

    /**
     * Returns null to show the form again (missing fields or an API error in the model), otherwise
     * the new directory. On edit the stored key is kept unless a new key file is uploaded.
     */
    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest request, Map<String, Object> model,
                                              Directory existingConnector, Directory.Common common) {
        // trimToEmpty turns an absent parameter into an empty string, so the emptiness checks
        // below catch both absent and blank fields.
        String domain = StringUtils.trimToEmpty(request.getParameter(DOMAIN));
        String customerId = StringUtils.trimToEmpty(request.getParameter(CUSTOMER_ID));
        String adminAccount = StringUtils.trimToEmpty(request.getParameter(ADMIN_ACCOUNT));
        model.put(DOMAIN, domain);
        model.put(CUSTOMER_ID, customerId);
        model.put(ADMIN_ACCOUNT, adminAccount);

        String serviceAccountId = null;
        String privateKey = null;
        // For a new directory both stay null until a key file arrives, which makes the key file
        // count as missing below.
        if (existingConnector != null) {
            GSuiteDirectory dir = (GSuiteDirectory) existingConnector;
            serviceAccountId = dir.getServiceAccountId();
            privateKey = dir.getPrivateKey();
        }
        byte[] keyFile = request.getFile(KEY_FILE);
        // An empty upload counts as no upload. Any RuntimeException while parsing or reading the
        // two fields returns early, before keyDefined and missingFields are put in the model.
        if (keyFile != null && keyFile.length > 0) {
            try {
                JSONObject key = new JSONObject(new String(keyFile, StandardCharsets.UTF_8));
                serviceAccountId = key.getString("client_email");
                privateKey = key.getString("private_key");
            } catch (RuntimeException e) {
                model.put("exception", "The uploaded file is not a service account JSON key file.");
                return null;
            }
        }
        // Only a flag reaches the template; the key text itself is never put in the model.
        model.put("keyDefined", privateKey != null);
        model.put(SERVICE_ACCOUNT_ID, serviceAccountId);

        Set<String> missingFields = new HashSet<>();
        model.put("missingFields", missingFields);
        if (domain.isEmpty()) {
            missingFields.add(DOMAIN);
        }
        if (adminAccount.isEmpty()) {
            missingFields.add(ADMIN_ACCOUNT);
        }
        // Both values come from the key file, so either one missing is reported against the file
        // field.
        if (StringUtils.isEmpty(privateKey) || StringUtils.isEmpty(serviceAccountId)) {
            missingFields.add(KEY_FILE);
        }
        if (!missingFields.isEmpty()) {
            return null;
        }

        // Listing the groups once checks the settings before the directory is saved.
        try {
            // The empty handler drops every group; only whether the call completes matters. The
            // API is built from the submitted values, so changed settings are tested before
            // saving.
            new GSuiteApi(domain, customerId, serviceAccountId, adminAccount, privateKey).findAllGroups(group -> {
            });
            return new GSuiteDirectory(common, domain, customerId, serviceAccountId, adminAccount, privateKey);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            model.put("exception", e.getMessage());
            return null;
        }
    }

    @Override
    public void persist(Directory directory, Element element) {
        GSuiteDirectory dir = (GSuiteDirectory) directory;
        element.setAttribute(DOMAIN, dir.getDomain());
        element.setAttribute(CUSTOMER_ID, dir.getCustomerId());
        element.setAttribute(SERVICE_ACCOUNT_ID, dir.getServiceAccountId());
        element.setAttribute(ADMIN_ACCOUNT, dir.getAdminAccount());
        element.setAttribute(PRIVATE_KEY, dir.getPrivateKey());
    }

    @Override
    public Directory parse(Element element, Directory.Common common) {
        // An element lacking an attribute yields an empty string from getAttribute, so a missing
        // customerId gives a blank customer id.
        return new GSuiteDirectory(common,
                element.getAttribute(DOMAIN),
                element.getAttribute(CUSTOMER_ID),
                element.getAttribute(SERVICE_ACCOUNT_ID),
                element.getAttribute(ADMIN_ACCOUNT),
                element.getAttribute(PRIVATE_KEY));
    }

    @Override
    public void editDirectory(HttpServletRequest request, Directory directory, Map<String, Object> model) {
        // For a new connector nothing is added; keyDefined uses isNotEmpty because parse can
        // produce an empty key string.
        if (directory != null) {
            GSuiteDirectory dir = (GSuiteDirectory) directory;
            model.put(DOMAIN, dir.getDomain());
            model.put(CUSTOMER_ID, dir.getCustomerId());
            model.put(ADMIN_ACCOUNT, dir.getAdminAccount());
            model.put(SERVICE_ACCOUNT_ID, dir.getServiceAccountId());
            model.put("keyDefined", StringUtils.isNotEmpty(dir.getPrivateKey()));
        }
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.GOOGLE;
    }
}
