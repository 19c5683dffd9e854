/*
 * Serves a single GET page that renders the admin-consent template, passing the plugin key and the
 * key of the plugin's entrypoint web resource as the template model.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.PluginKey;

@Scanned
public class AzureAdminConsentServlet extends HttpServlet
{

    private final TemplateRenderer renderer;

    @Inject
    public AzureAdminConsentServlet( @ComponentImport TemplateRenderer renderer )
    {
        this.renderer = renderer;
    }

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        // Marks the page private and uncached so a browser or proxy does not reuse a stale copy of
        // it.
        resp.setHeader( "Cache-Control", "private, max-age=0, no-cache" );
        resp.setContentType( "text/html" );

        Map<String, Object> model = new HashMap<>( );
        String pluginKey = new PluginKey().getPluginKey();
        model.put( "pluginKey", pluginKey );
        // Web resource keys are written as the plugin key, a colon and the module key.
        model.put( "pluginResource", pluginKey + ":entrypoint-atlaskerb" );
        renderer.render( "templates/atlaskerb/connector/azure/azure-admin-consent.vm", model, resp.getWriter() );
    }

}
