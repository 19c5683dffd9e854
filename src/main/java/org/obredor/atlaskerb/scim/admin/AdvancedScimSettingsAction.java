/*
 * Serves the admin page where a SCIM tenant's authentication method and credentials are changed.
 * GET looks up the tenant's directory and renders its current settings. POST has two branches.
 * When the method chosen in the dropdown differs from the stored one, it re-renders the page with
 * a credentials dialog that holds a freshly generated secret. When the dialog's save button was
 * pressed, it hashes the submitted secret with a new salt and stores a replacement tenant config.
 * Every render goes through renderPage, and every POST that does not show the dialog ends in a
 * redirect back to the GET page for the same tenant.
 */
package org.obredor.atlaskerb.scim.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valvotra.scim.atlassian.auth.BasicAuthCredentials;
import com.valvotra.scim.atlassian.auth.BearerTokenCredentials;
import com.valvotra.scim.atlassian.auth.Credentials;
import com.valvotra.scim.atlassian.auth.NoCredentials;
import com.valvotra.scim.atlassian.auth.ScimAuthMethod;

import io.vavr.control.Try;

import java.io.IOException;
import java.util.Map;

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

/**
 * Servlet used on admin page to edit scim settings for some Atlassian directory
 */
@Scanned
public class AdvancedScimSettingsAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ScimConfManager scimConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public AdvancedScimSettingsAction(RequireAdminServletDependencyBucket bucket, ScimConfManager scimConfManager) {
        super(bucket);
        // The application properties and the renderer come from the shared dependency bucket; only
        // the SCIM configuration manager is injected on its own.
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String tenantId = req.getParameter("tenantId");
        // A missing or blank tenantId gets a 404 before any lookup. A non-blank but unknown id
        // reaches getScimDirectory instead, which throws a RuntimeException.
        if (StringUtils.isBlank(tenantId)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        Map<String, Object> model = newModel(req);
        ScimDirectory scimDirectory = getScimDirectory(tenantId);
        ScimTenantConfig config = scimDirectory.getConfig();
        model.put("currentScimDirectory", scimDirectory);
        model.put("tenantId", tenantId);
        model.put("tenantName", config.getTenantName());
        // This is the method stored in the config; doPost puts the newly selected method under the
        // same key when it shows the dialog.
        model.put("scimAuthMethod", config.getScimAuthMethod());
        model.put("kind", config.getKind());

        renderPage(resp, model);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The dropdown sends actionChangeAuthMethod and the dialog's save button sends
        // actionSaveCredentials; whichever is non-blank chooses the branch below.
        String changeAuthMethod = req.getParameter("actionChangeAuthMethod");
        String saveCredentials = req.getParameter("actionSaveCredentials");
        String tenantId = req.getParameter("tenantId");
        // The lookup runs before either branch, so an unknown tenantId throws even when neither
        // action parameter is set.
        ScimDirectory existingDirectory = getScimDirectory(tenantId);
        ScimTenantConfig existingConfig = existingDirectory.getConfig();
        Credentials existingCredentials = existingConfig.getCredentials();

        // A missing or unrecognised scimAuthMethod value makes valueOf throw, and Try replaces
        // that with BEARER; for example, "FOO" is handled as a bearer selection.
        if (StringUtils.isNotBlank(changeAuthMethod)) {
            // invoked by drop down
            ScimAuthMethod scimAuthMethod = Try.of(() -> ScimAuthMethod.valueOf(req.getParameter("scimAuthMethod")))
                .getOrElse(ScimAuthMethod.BEARER);

            // The selection is compared with the method of the stored credentials. If they match,
            // no dialog is shown and the request falls through to the save check and then the
            // redirect.
            if (scimAuthMethod != existingCredentials.getAuthMethod()) {
                // The selected authMethod differs from the current, so this is new or changed credentials
                // We now present a dialog for the details of the new credentials

                Map<String, Object> model = newModel(req);
                model.put("currentScimDirectory", existingDirectory);
                model.put("tenantId", tenantId);
                model.put("tenantName", existingConfig.getTenantName());
                model.put("scimAuthMethod", scimAuthMethod);
                model.put("kind", existingConfig.getKind());
                model.put("showSaveCredentialsDialog", true);

                // The generated secret lives only in the model here; nothing is persisted until
                // the dialog posts it back with actionSaveCredentials. For BASIC, the tenantId
                // doubles as the username, the same value the save branch passes to
                // BasicAuthCredentials.createHash. Any other method puts no secret in the model.
                if (scimAuthMethod == ScimAuthMethod.BEARER) {
                    String applicationSecretPlainText = scimConfManager.nextPassword();
                    model.put("applicationSecretPlainText", applicationSecretPlainText);
                }
                else if (scimAuthMethod == ScimAuthMethod.BASIC) {
                    String plainTextPassword = scimConfManager.nextPassword();
                    model.put("username", tenantId);
                    model.put("plainTextPassword", plainTextPassword);
                }

                renderPage(resp, model);
                // Returning here skips the save branch and the redirect, because the response has
                // already been written.
                return;
            }
        }

        // The method is read again from the request, with the same BEARER fallback, rather than
        // from the stored config.
        if (StringUtils.isNotBlank(saveCredentials)) {
            // invoked by save button in dialog
            ScimAuthMethod scimAuthMethod = Try
                .of(() -> ScimAuthMethod.valueOf(req.getParameter("scimAuthMethod")))
                .getOrElse(ScimAuthMethod.BEARER);

            Credentials newCredentials;

            // Each save draws a fresh salt from nextId, and only the salted hash built by
            // createHash goes into the new credentials. The plain text is whatever the dialog
            // echoed back in the request.
            if (scimAuthMethod == ScimAuthMethod.BEARER) {
                String salt = scimConfManager.nextId();
                String applicationSecretPlainText = req.getParameter("applicationSecretPlainText");
                newCredentials = BearerTokenCredentials.createHash(salt, applicationSecretPlainText);
            }
            else if (scimAuthMethod == ScimAuthMethod.BASIC) {
                String salt = scimConfManager.nextId();
                String plainTextPassword = req.getParameter("plainTextPassword");
                newCredentials = BasicAuthCredentials.createHash(tenantId, salt, plainTextPassword);
            }
            else {
                // Any method other than BEARER or BASIC is stored with NoCredentials.
                newCredentials = new NoCredentials();
            }

            // Tenant id, name and kind are copied from the existing config, so a save changes only
            // the credentials and the auth method.
            ScimTenantConfig newCfg = new ScimTenantConfig(
                existingConfig.getTenantId(),
                existingConfig.getTenantName(),
                newCredentials,
                scimAuthMethod,
                existingConfig.getKind()
            );
            scimConfManager.saveOrUpdate(newCfg);
        }

        // Redirecting after the POST means a browser reload repeats the GET, not the save. The
        // tenantId is appended exactly as it was sent.
        resp.sendRedirect("advanced-scim-settings?tenantId=" + tenantId);
    }

    /**
     * Turns an empty lookup into a RuntimeException that carries the id, rather than a 404
     * response.
     */
    private ScimDirectory getScimDirectory(String tenantId) {
        return scimConfManager.getScimDirectory(tenantId)
            .getOrElseThrow(
                () -> new RuntimeException("SCIM tenantId not found: " + tenantId));
    }

    /**
     * Adds the menu keys and display name that every render of this page needs, so callers supply
     * only the tenant-specific entries. The content type is set before getWriter is called.
     */
    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "advancedScimSettings");
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        renderer.render(
            "templates/atlaskerb/scim/advanced-scim-settings.vm",
            model,
            resp.getWriter()
        );
    }
}
