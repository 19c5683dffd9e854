/*
 * Renders the HTML error page for failed SAML logins. `renderErrors` sets the status and no-cache
 * headers, then builds a template model and writes the rendered template to the response. The
 * model holds the plugin identity from `newModel`, the error messages, the configured error page
 * text, the absolute base URL, the display name and, when known, a link back to the requested URL.
 * `renderError` is a one-message shortcut into the same path.
 */
package org.obredor.atlaskerb.saml.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.springframework.stereotype.Component;

@Component
public class ErrorPageRenderer {

    ApplicationProperties applicationProperties;
    TemplateRenderer renderer;
    KerbConfManager kerbConfManager;

    @Inject
    public ErrorPageRenderer(@ComponentImport ApplicationProperties applicationProperties,
                             @ComponentImport TemplateRenderer renderer,
                             KerbConfManager kerbConfManager) {
        this.applicationProperties = applicationProperties;
        this.renderer = renderer;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Wraps the message in an immutable one-element list, so the template always gets a list, even
     * for a single error.
     */
    public void renderError(Response.Status statusCode, String message, String requestedUrl, HttpServletResponse resp) throws IOException {
        renderErrors(statusCode, Collections.singletonList(message), requestedUrl, resp);
    }

    public void renderErrors(Response.Status statusCode, List<String> messages, String requestedUrl, HttpServletResponse resp) throws IOException {
        // Content type, headers and status are set before `resp.getWriter()` and rendering,
        // because they cannot change once the body starts being committed.
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        resp.setStatus(statusCode.getStatusCode());

        final Map<String, Object> model = newModel();
        model.put("errors", messages);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());

        // Without a requested URL, `requestURI` is left out of the model, so the template gets no
        // back link. Otherwise the link is built from that URL and the absolute base URL.
        if (requestedUrl != null) {
            model.put("requestURI", ServiceProviderFactory.getTargetLinkUrl(requestedUrl, applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)));
        }

        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());

        renderer.render("templates/saml/login-error.vm", model, resp.getWriter());
    }

    /**
     * Builds a fresh map on each call, so separate renders never share model entries. For a plugin
     * key "k", `pluginResource` becomes "k:entrypoint-atlaskerb".
     */
    protected Map<String, Object> newModel() {
        Map<String, Object> model = new HashMap<>();

        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");

        return model;
    }
}
