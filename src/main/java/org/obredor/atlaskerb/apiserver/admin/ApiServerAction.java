/*
 * Serves the admin page for the API server. GET fills the template model with the SCIM base URL
 * setting and the stored API server config. POST either switches the SCIM base URL endpoint on or
 * off, or validates the submitted address and port. Invalid input is shown again with error flags,
 * and valid input is saved and applied to ApiServer. Connector directories that pointed at the old
 * Crowd URL are then moved to the new one. Every successful POST ends in a redirect to the same
 * page.
 */
package org.obredor.atlaskerb.apiserver.admin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valvotra.scim.ScimVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfigState;
import org.obredor.atlaskerb.scim.ScimConfManager;

@Scanned
public class ApiServerAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    private final ApiServerConfManager apiServerConfManager;
    private final ApiServer apiServer;
    private final ScimConfManager scimConfManager;

    @Inject
    public ApiServerAction(
            RequireAdminServletDependencyBucket bucket,
            ApiServerConfManager apiServerConfManager,
            ApiServer apiServer
    ) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.renderer = bucket.getTemplateRenderer();
        this.apiServerConfManager = apiServerConfManager;
        this.apiServer = apiServer;
        this.scimConfManager = bucket.getScimConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        model.put("scimBaseUrlEnabled", scimConfManager.isScimBaseUrlEndpointEnabled());
        // The literal "<tenantId>" stands in for the tenant so the page can show the URL pattern.
        model.put("scimBaseUrlExample", scimConfManager.getBaseUrlEndpoint("<tenantId>", ScimVersion.V2_0));

        // This is the stored config; renderPage adds the running server's config separately, so
        // the page can show both.
        ApiServerConfigState apiServerConfig = apiServerConfManager.getConfig();
        model.put("apiServerEnabled", apiServerConfig.isEnabled());
        model.put("apiServerAddress", apiServerConfig.getAddress());
        model.put("apiServerPort", apiServerConfig.getPort());
        model.put("displayName", applicationProperties.getDisplayName());

        renderPage(resp, model);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The SCIM toggle buttons are handled first, and the API server fields in the same request
        // are then ignored.
        if(req.getParameter("disableBaseUrl") != null) {
            scimConfManager.setscimBaseUrlEndpointEnabled(false);
            resp.sendRedirect("api-server");
            return;
        }
        else if(req.getParameter("enableBaseUrl") != null) {
            scimConfManager.setscimBaseUrlEndpointEnabled(true);
            resp.sendRedirect("api-server");
            return;
        }

        // A checkbox: present in the request means enabled, absent means disabled.
        boolean enabled = req.getParameter("crowdApiEnabled") != null;
        String crowdApiAddress = req.getParameter("crowdApiAddress");
        String crowdApiPort = req.getParameter("crowdApiPort");

        Map<String, Object> errors = new HashMap<>();
        if(!isValidIPAddress(crowdApiAddress)) {
            errors.put("invalidIp", true);
        }
        if(!isValidPort(crowdApiPort)) {
            errors.put("invalidPort", true);
        }
        // On any error nothing is saved, and the raw submitted values are rendered again with the
        // error flags.
        if(!errors.isEmpty()) {
            Map<String, Object> model = newModel(req);
            model.put("apiServerEnabled", enabled);
            model.put("apiServerAddress", crowdApiAddress);
            model.put("apiServerPort", crowdApiPort);
            model.putAll(errors);
            renderPage(resp, model);
            return;
        }

        // Must run before the save, because it matches directories against the URL built from the
        // old settings.
        List<Directory> needsUpdate = apiServer.findConnectorDirectoriesToUpdate();
        ApiServerConfigState newConfig = apiServerConfManager.setApiServerConfig(enabled, crowdApiAddress, Integer.parseInt(crowdApiPort));

        // The returned exception is ignored here; a failed start shows up through
        // getStartException on the next render.
        apiServer.configChanged(newConfig);

        // getCrowdServerUrl now reads the just-saved settings, so the directories receive the new
        // URL.
        apiServer.updateConnectorDirectories(needsUpdate, apiServerConfManager.getCrowdServerUrl());

        resp.sendRedirect("api-server");
    }

    private boolean isValidPort(String crowdApiPort) {
        if(crowdApiPort == null) {
            return false;
        }

        try {
            int port = Integer.parseInt(crowdApiPort);
            // Accepts 1 to 65535; "0", negative numbers and non-numeric text are rejected.
            return port > 0 && port <= 65535;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private boolean isValidIPAddress(String ipAddress) {
        if(ipAddress == null) {
            return false;
        }

        List<Integer> dots = dots(ipAddress);

        // Five positions means exactly three dots; "1.2.3" gives four and is rejected.
        if (dots.size() != 5) {
            return false;
        }

        for (int i = 0; i < dots.size()-1; i++) {
            // The text between two neighbouring positions; an empty part, as in "1..2.3", fails to
            // parse and is rejected.
            String comp = ipAddress.substring(dots.get(i) + 1, dots.get(i + 1));
            try {
                int c = Integer.parseInt(comp);
                if (c < 0 || c > 255) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return the positions of all '.' characters, framed by -1 and the string length
     */
    private List<Integer> dots(String ipAddress) {
        List<Integer> dots = new ArrayList<>();

        // The -1 and length sentinels let the first and last parts be cut out the same way as the
        // inner ones.
        dots.add(-1);
        for(int i = 0; i < ipAddress.length(); i++) {
            if(ipAddress.charAt(i) == '.') {
                dots.add(i);
            }
        }
        dots.add(ipAddress.length());

        return dots;
    }

    /**
     * Adds the running state here, so both GET and a POST with errors show whether the server runs
     * and any start failure.
     */
    private void renderPage(HttpServletResponse resp, Map<String, Object> model) throws IOException {
        model.put("topMenu", "connectors");
        model.put("menuItem", "apiServer");
        model.put("isServerRunning", apiServer.isRunning());
        model.put("currentConfig", apiServer.getConfig());
        model.put("startException", apiServer.getStartException());

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/api-server.vm", model, resp.getWriter());
    }
}
