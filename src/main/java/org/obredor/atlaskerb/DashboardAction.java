/*
 * Renders the admin dashboard by gathering configuration, build, license and warning data into a
 * template model and writing dashboard.vm to the response. doGet reloads the identity provider and
 * connector configuration first. The two private checks then add optional warning entries, which
 * read from that refreshed state and from the host application. Only GET is handled here; the
 * shared managers and the renderer come from RequireAdminServlet.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.valvotra.scim.ScimProviderKind;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
public class DashboardAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;

    @Inject
    public DashboardAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");

        Map<String,Object> model = newModel(req);
        // Both readState calls run before anything reads connector types or signing key state, so
        // those later steps see freshly read configuration.
        idpConfManager.readState();
        connectorConfManager.readState();
        model.put("topMenu", "dashboard");
        model.put("menuItem", "dashboard");
        model.put("applicationProperties", this.applicationProperties);
        model.put("displayName", this.applicationProperties.getDisplayName());
        model.put("providerKinds", IdpConfiguration.Kind.values());
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("scimTenantConfigKinds", Arrays.asList(ScimProviderKind.values()));

        Properties buildInfo = KerbConfManager.getBuildInfo();
        model.put("version", buildInfo.getProperty("build.version"));
        model.put("buildDate", buildInfo.getProperty("build.date"));

        // Blank or missing build properties become null in the model, so the template has one
        // empty value to test for instead of also handling whitespace-only strings.
        String kssoBuildPipelineId = buildInfo.getProperty("ksso.build.pipeline.id");
        String kssoBuildPipelineUrl = buildInfo.getProperty("ksso.build.pipeline.url");
        model.put("kssoBuildPipelineId", StringUtils.isNotBlank(kssoBuildPipelineId) ? kssoBuildPipelineId : null);
        model.put("kssoBuildPipelineUrl", StringUtils.isNotBlank(kssoBuildPipelineUrl) ? kssoBuildPipelineUrl : null);

        // Any failure while inspecting the authenticator is swallowed. Both authenticator keys are
        // then left out of the model, and the page still renders.
        try {
            checkNonstandardSeraphAuthenticator(model);
        } catch (Exception ignored) {
        }

        checkSigningKeyPassword(model);

        // The license entry is added only when a license is defined; otherwise the key is absent
        // from the model.
        if (pluginLicenseManager.getLicense().isDefined()) {
            model.put("license", pluginLicenseManager.getLicense().get());
        }

        templateRenderer.render("templates/atlaskerb/dashboard.vm", model, resp.getWriter());
    }

    /**
     * Puts true only when an active signing key is defined but its credential yields no private
     * key. The && short-circuit means getSpSigningCredential is never called when no active key
     * exists.
     */
    private void checkSigningKeyPassword(Map<String, Object> model) {
        model.put("invalidSigningKeyPassword",
                idpConfManager.isActiveSigningKeyDefined() &&
                idpConfManager.getSpSigningCredential().getPrivateKey() == null);
    }

    /**
     * Both keys are set together, and only when hasNonStandardAuthenticator returns a class name,
     * so the template can show the configured and the standard authenticator side by side.
     */
    private void checkNonstandardSeraphAuthenticator(Map<String,Object> model) {
        String nonStandardAuthenticator = hostApp.hasNonStandardAuthenticator();
        if (nonStandardAuthenticator!=null) {
            model.put("nonStandardSeraphAuthenticator", nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }
    }
}
