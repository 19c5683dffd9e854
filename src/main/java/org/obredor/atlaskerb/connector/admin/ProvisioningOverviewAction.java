/*
 * Drives the provisioning overview admin page and its delete actions. doGet reloads the connector
 * and SCIM state, then fills the model with the connectors, their types, SCIM settings and helper
 * objects that the template calls. It also adds three lists of stale entries: host Crowd
 * directories left behind by removed connectors, and the stale internal directories and tenant
 * configs reported by the SCIM manager. doPost dispatches on the operation parameter to delete a
 * connector, an internal directory, or a SCIM directory together with its tenant config, and then
 * redirects back to the overview. DirsyncTool wraps the directory manager so the template can
 * fetch sync information for a given directory.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.valvotra.scim.ScimProviderKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;

@Scanned
public class ProvisioningOverviewAction extends RequireAdminServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final HostApp hostApp;
    private final ApiServerConfManager apiServerConfManager;
    private final ScimConfManager scimConfManager;


    @Inject
    public ProvisioningOverviewAction(RequireAdminServletDependencyBucket requireAdminServletDependencyBucket, ApiServerConfManager apiServerConfManager, ScimConfManager scimConfManager) {
        super(requireAdminServletDependencyBucket);
        this.renderer = requireAdminServletDependencyBucket.getTemplateRenderer();
        this.applicationProperties = requireAdminServletDependencyBucket.getApplicationProperties();
        this.connectorConfManager = requireAdminServletDependencyBucket.getConnectorConfManager();
        this.hostApp = requireAdminServletDependencyBucket.getHostAppFactory().getInstance();
        this.apiServerConfManager = apiServerConfManager;
        this.scimConfManager = scimConfManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Both managers reload their stored state first, so the page reflects what is persisted
        // rather than what was cached in memory.
        connectorConfManager.readState();
        scimConfManager.readState();

        Map<String, Object> model = newModel(req);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("topMenu", "connectors");
        model.put("menuItem", "provisioningOverview");

        model.put("scimEnabled", scimConfManager.isScimEnabled());


        List<Directory> directories = connectorConfManager.getDirectories();

        model.put("directories", directories);
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("scimTenantConfigKinds", Arrays.asList(ScimProviderKind.values()));
        // Helper objects are passed in so the template can look up host directories and their sync
        // status for each connector while it renders.
        model.put("directoryFinder", new CrowdDirectoryFinder(hostApp));
        model.put("dirSyncTool", new DirsyncTool(hostApp.getDirectoryManager()));
        model.put("staleCrowdDirectories", findStaleCrowdDirectories(directories));
        model.put("dateTool", new DateTool());

        model.put("scimDirectories", scimConfManager.getScimDirectories());
        model.put("staleInternalDirectories", scimConfManager.findStaleInternalDirectories());
        model.put("staleTenantConfigs", scimConfManager.findStaleTenantConfigs());



        resp.setContentType("text/html");

        renderer.render("templates/atlaskerb/connector/provisioning-overview.vm", model, resp.getWriter());
    }

    private List<com.atlassian.crowd.embedded.api.Directory> findStaleCrowdDirectories(List<Directory> connectors) {

        // Connector ids are collected into a set, so each host directory's application.name can be
        // checked with a single lookup.
        Set<String> connectorIds = new HashSet<>();
        for (Directory connector : connectors) {
            connectorIds.add(connector.getId());
        }

        String serverURL = apiServerConfManager.getCrowdServerUrl();

        List<com.atlassian.crowd.embedded.api.Directory> stales = new ArrayList<>();
        for (com.atlassian.crowd.embedded.api.Directory d : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            // A host directory counts as stale only when all three checks hold: it is of Crowd
            // type, its server URL equals this plugin's API server URL, and its application.name
            // matches no connector id. For example, with connectors "1" and "2", a matching
            // directory named "3" is listed.
            if(d.getType() == DirectoryType.CROWD) {
                if(serverURL.equals(d.getAttributes().get("crowd.server.url"))) { // Crowd directory pointing at our server
                    if(!connectorIds.contains((String) d.getAttributes().get("application.name"))) { // no active connector for it
                        stales.add(d);
                    }
                }
            }
        }
        return stales;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String operation = req.getParameter("operation");
        // An operation value that matches no case changes nothing and still ends in the redirect
        // below.
        switch (operation) {
            case "deleteConnector": {
                String deleteConnector = req.getParameter("deleteConnector");
                connectorConfManager.deleteConnector(deleteConnector);
                break;
            }

            case "removeStaleInternalDirectory": {
                // The directory id must parse as a long; a non-numeric value makes parseLong throw
                // NumberFormatException.
                long id = Long.parseLong(req.getParameter("directoryId"));
                scimConfManager.deleteInternalDirectory(id);
                break;
            }
            // Both operations share one handler, which deletes the SCIM directory and tenant
            // configuration keyed by tenantId.
            case "removeStaleTenantConfiguration":
            case "removeScimDirectoryConfig": {
                String tenantId = req.getParameter("tenantId");
                scimConfManager.deleteScimDirectoryAndTenantConfig(tenantId);
            }
        }

        // Redirects back to the overview after each post, so a browser refresh repeats the GET
        // rather than the delete.
        resp.sendRedirect("overview");
    }


    /**
     * Exposed to the template as dirSyncTool; it holds the host's directory manager, which was
     * supplied when the page model was built.
     */
    public static class DirsyncTool {


        private final DirectoryManager directoryManager;

        public DirsyncTool(DirectoryManager directoryManager) {
            this.directoryManager = directoryManager;
        }

        /**
         * Looks up synchronisation information by the host directory's id and lets the directory
         * manager's exceptions propagate to the caller.
         */
        public DirectorySynchronisationInformation getDirsync(com.atlassian.crowd.embedded.api.Directory directory) throws DirectoryInstantiationException, DirectoryNotFoundException {
            return directoryManager.getDirectorySynchronisationInformation(directory.getId());
        }

    }
}
