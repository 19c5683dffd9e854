/*
 * Edits an existing SCIM directory's name, provider kind and credentials. GET renders the stored
 * config of the tenant named by tenantId. POST re-renders the form with the submitted values when
 * the name is blank. Otherwise it builds a new ScimTenantConfig that keeps the existing auth
 * method and replaces the credentials only when a real new secret or password was entered, saves
 * it and redirects to the directory page. Both paths resolve the directory through
 * getScimDirectory, which throws for an unknown tenant.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.auth.BasicAuthCredentials;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.obredor.atlaskerb.scim.ScimTenantConfig;

@Scanned
public class EditScimDirectoryAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public EditScimDirectoryAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String tenantId = req.getParameter("tenantId");
        // Only a blank tenantId gets a 404 here; an unknown non-blank one reaches getScimDirectory
        // and fails with a RuntimeException instead.
        if(StringUtils.isBlank(tenantId)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        Map<String, Object> model = newModel(req);
        ScimDirectory scimDirectory = getScimDirectory(tenantId);
        ScimTenantConfig config = scimDirectory.getConfig();
        model.put("currentScimDirectory", scimDirectory);
        model.put("tenantId", tenantId);
        model.put("directoryName", config.getTenantName());
        // The auth method goes in as its toString value and the kind as its enum name, so the
        // template compares strings.
        model.put("authMethod", config.getScimAuthMethod().toString());
        model.put("kind", config.getKind().name());
        renderPage(resp, model);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Has the user provided all required information
        Set<String> missingFields = new HashSet<>();
        String tenantId = req.getParameter("tenantId");
        String kind = req.getParameter("kind");
        String directoryName = req.getParameter("directoryName");
        // The directory name is the only required field; kind and tenantId are not checked here.
        if(StringUtils.isBlank(directoryName)) {
            missingFields.add("directoryName");
        }
        String applicationSecretPlainText = req.getParameter("applicationSecret");
        String passwordPlainText = req.getParameter("password");
        // POST does no blank-tenantId check, so a missing or unknown tenant throws from
        // getScimDirectory.
        ScimDirectory existingDirectory = getScimDirectory(tenantId);
        ScimTenantConfig existingConfig = existingDirectory.getConfig();
        // Taken from the stored config, never from the form, so this page cannot switch between
        // bearer and basic auth.
        ScimAuthMethod authMethod = existingConfig.getScimAuthMethod();

        // Re-renders with what the user typed, including the plaintext secret or password, so the
        // form is not emptied. For basic auth the username shown is the tenantId.
        if(!missingFields.isEmpty()) {

            Map<String, Object> model = newModel(req);
            model.put("missingFields", missingFields);
            model.put("tenantId", tenantId);
            model.put("kind", kind);
            model.put("directoryName", directoryName);
            model.put("authMethod", authMethod.toString());
            if(authMethod == ScimAuthMethod.BEARER) {
                model.put("applicationSecret", applicationSecretPlainText);
            } else if (authMethod == ScimAuthMethod.BASIC) {
                model.put("username", tenantId);
                model.put("password", passwordPlainText);
            }
            renderPage(resp, model);
            return;
        }

        // Starts from the stored credentials and replaces them only when the submitted value is
        // non-blank and differs from the "********" placeholder. For example, submitting the
        // placeholder unchanged keeps the old hash. A new value is hashed with a fresh salt from
        // nextId.
        Credentials credentials = existingConfig.getCredentials();
        String placeholderText = "********";
        if(authMethod == ScimAuthMethod.BEARER) {
            if(StringUtils.isNotBlank(applicationSecretPlainText) && !StringUtils.equals(placeholderText, applicationSecretPlainText)) {
                String salt = scimConfManager.nextId();
                credentials = BearerTokenCredentials.createHash(salt, applicationSecretPlainText);
            }
        } else if (authMethod == ScimAuthMethod.BASIC) {
            if(StringUtils.isNotBlank(passwordPlainText) && !StringUtils.equals(placeholderText, passwordPlainText)) {
                String salt = scimConfManager.nextId();
                // Basic auth hashes the password with the tenantId as the username.
                credentials = BasicAuthCredentials.createHash(tenantId, salt, passwordPlainText);
            }
        }

        // ScimProviderKind.valueOf throws IllegalArgumentException for an unknown kind name and
        // NullPointerException when the kind parameter is missing.
        ScimTenantConfig newCfg = new ScimTenantConfig(tenantId, directoryName, credentials, authMethod, ScimProviderKind.valueOf(kind));
        scimConfManager.saveOrUpdate(newCfg);

        // Relative redirect to the page of the edited directory.
        resp.sendRedirect("directory/"+tenantId);
    }

    private ScimDirectory getScimDirectory(String tenantId) {
        // An empty Option from the config manager becomes a RuntimeException that names the
        // tenantId.
        return scimConfManager.getScimDirectory(tenantId)
                .getOrElseThrow(() -> new RuntimeException("SCIM tenantId not found: "+tenantId));
    }

    /**
     * Adds the menu keys and display name shared by the GET and POST paths, then renders the edit
     * template.
     */
    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "editScimDirectory");
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/scim/edit-scim-directory.vm", model, resp.getWriter());
    }
}
