/*
 * Admin page for one connector, identified by the last segment of the request path. GET renders
 * the show-connector template with the connector's settings, the embedded Crowd API server's state
 * and, if one is linked, a small sample of the Crowd directory's users and groups. POST carries
 * out one action, chosen by which request parameter is present: create a linked remote Crowd
 * directory, enable and synchronise it, only enable it, or store a new API server address and port
 * and start the server. It then redirects back to the connector page, unless the server start
 * reports an exception, in which case the page is rendered again showing that exception.
 * Synchronisation enables an inactive directory for the run, waits briefly for the sync status to
 * change, and disables it again afterwards.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalDirectoryGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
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
import org.obredor.atlaskerb.apiserver.ApiServer;
import org.obredor.atlaskerb.apiserver.ApiServerConfManager;
import org.obredor.atlaskerb.apiserver.ApiServerConfigState;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

@Scanned
public class ShowConnectorAction extends RequireAdminServlet {
    private final TransactionTemplate transactionTemplate;
    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    /**
     * Built in the constructor from the host app. Every path uses it to find the Crowd directory
     * linked to a connector id, and it may return null when none is linked.
     */
    private final CrowdDirectoryFinder directoryFinder;
    private final ApiServerConfManager apiServerConfManager;
    private final HostApp hostApp;
    private final ApiServer apiServer;
    private final IdpConfManager idpConfManager;


    @Inject
    public ShowConnectorAction(RequireAdminServletDependencyBucket bucket,
                               @ComponentImport TransactionTemplate transactionTemplate,
                               ApiServerConfManager apiServerConfManager,
                               ApiServer apiServer) {
        super(bucket);
        applicationProperties = bucket.getApplicationProperties();
        connectorConfManager = bucket.getConnectorConfManager();
        renderer = bucket.getTemplateRenderer();
        hostApp = bucket.getHostAppFactory().getInstance();
        idpConfManager = bucket.getIdpConfManager();

        this.transactionTemplate = transactionTemplate;
        directoryFinder = new CrowdDirectoryFinder(hostApp);
        this.apiServer = apiServer;
        this.apiServerConfManager = apiServerConfManager;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // getId takes the text after the last '/' of the path info, so a path ending in "/abc"
        // looks up connector "abc".
        Directory dir = connectorConfManager.getDirectory(getId(req));
        if (dir == null) {
            resp.sendError(404);
        } else {
            Map<String, Object> model = newModel(req);

            model.put("isSyncDirCompatible", hostApp.isSyncDirCompatible());
            // This is null while no Crowd directory has been created for the connector; dirId and
            // dirName are then simply absent from the model.
            com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
            if (cd != null) {
                model.put("dirId", cd.getId());
                model.put("dirName", cd.getName());
            }
            renderPage(resp, dir, model);
        }
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Directory dir = connectorConfManager.getDirectory(getId(req));
        if (dir == null) {
            resp.sendError(404);
        } else {
            // autoAdd only acts when no Crowd directory is linked yet. If one already exists, the
            // request falls through to the syncNow, enableCrowdDir and startServer checks.
            if (req.getParameter("autoAdd") != null && directoryFinder.findDirectory(dir.getId()) == null) {
                addCrowdDirectory(dir, req.getParameter("permission_mode"),
                        req.getParameter("synchronizeUsersNow") != null,
                        req.getParameter("defaultGroups"));

            } else if (req.getParameter("syncNow") != null) {
                // Enabling first means synchronizeDirectory sees an active directory and does not
                // switch it off afterwards, so after syncNow the directory stays enabled.
                setEnabledState(dir, true);
                synchronizeDirectory(dir);
            } else if (req.getParameter("enableCrowdDir") != null) {
                setEnabledState(dir, true);
            } else if (req.getParameter("startServer") != null) {
                String address = req.getParameter("crowdApiAddress");
                String port = req.getParameter("crowdApiPort");
                // parseInt throws NumberFormatException on a missing or non-numeric port.
                // configChanged reports a failure by returning an Exception rather than throwing
                // it, so null means the server accepted the new configuration.
                Exception e = apiServer.configChanged(apiServerConfManager.setApiServerConfig(true, address, Integer.parseInt(port)));
                if (e != null) {
                    Map<String, Object> model = newModel(req);

                    model.put("isSyncDirCompatible", hostApp.isSyncDirCompatible());
                    // The server may be started before any Crowd directory is linked.
                    com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
                    if (cd != null) {
                        model.put("dirId", cd.getId());
                        model.put("dirName", cd.getName());
                    }
                    model.put("startException", e);

                    renderPage(resp, dir, model);
                    return;
                }

            }
            // The bare connector id is a relative URL, so it resolves against the current path to
            // the GET view of this same connector.
            resp.sendRedirect(dir.getId());
        }
    }


    /**
     * Builds a Crowd-type directory backed by RemoteCrowdDirectory that signs in to this plugin's
     * Crowd API server, using the connector id as the application name and the connector password
     * as its password. The directory is added in a transaction and can later be found again
     * through directoryFinder.
     */
    private void addCrowdDirectory(Directory dir, String permissionMode, final boolean synchronizeUsersNow, String defaultGroups) {
        final CrowdDirectoryService directoryService = hostApp.getCrowdDirectoryService();

        final ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
        Date now = new Date();
        builder.setCreatedDate(now);
        builder.setUpdatedDate(now);
        Map<String,String> attributes = new HashMap<String, String>();
        // In READ_ONLY_LOCAL_GROUPS mode, groups may be created, updated and deleted, and
        // ldap.local.groups is set. Any other value, including null, allows only group and user
        // attribute updates.
        if ("READ_ONLY_LOCAL_GROUPS".equals(permissionMode)) {
            builder.setAllowedOperations(EnumSet.of(
                    OperationType.UPDATE_GROUP,
                    OperationType.CREATE_GROUP,
                    OperationType.DELETE_GROUP,
                    OperationType.UPDATE_GROUP_ATTRIBUTE,
                    OperationType.UPDATE_USER_ATTRIBUTE
            ));
            attributes.put("ldap.local.groups", "true");
        } else {
            builder.setAllowedOperations(new HashSet<OperationType>(Arrays.asList(
                    OperationType.UPDATE_GROUP_ATTRIBUTE,
                    OperationType.UPDATE_USER_ATTRIBUTE
            )));
        }

        // The directory is created inactive. It is only enabled below when an immediate
        // synchronisation is requested.
        builder.setActive(false);
        builder.setId(0l);
        builder.setImplementationClass(RemoteCrowdDirectory.class.getName());
        builder.setName(getDirectorySafeName(dir));
        builder.setType(DirectoryType.CROWD);

        attributes.put("application.name", dir.getId());
        attributes.put("application.password", dir.getPassword());
        attributes.put("crowd.server.url", apiServerConfManager.getCrowdServerUrl());

        // Incremental sync and the membership sync after user authentication are turned off. The
        // cache does a full synchronisation every 3600 seconds, that is, hourly.
        attributes.put("crowd.sync.incremental.enabled", "false");
        attributes.put("crowd.sync.group.membership.after.successful.user.auth.enabled", "false");
        attributes.put("directory.cache.synchronise.interval", "3600");


        builder.setAttributes(attributes);

        transactionTemplate.execute(new TransactionCallback<com.atlassian.crowd.embedded.api.Directory>() {
            public com.atlassian.crowd.embedded.api.Directory doInTransaction() {
                return directoryService.addDirectory(builder.toDirectory());
            }
        });

        // setEnabledState runs before synchronizeDirectory, so the new directory is left active
        // after its first sync.
        if (synchronizeUsersNow) {
            setEnabledState(dir, true);

            synchronizeDirectory(dir);
        }

    }

    /**
     * Starts from "<connector type display name>: <connector display name>" and appends " (1)", "
     * (2)" and so on until the name matches no existing Crowd directory. For example, if "Type:
     * Main" and "Type: Main (1)" both exist, the result is "Type: Main (2)".
     */
    private String getDirectorySafeName(Directory dir) {
        Set<String> existingNames = new HashSet<String>();
        for (com.atlassian.crowd.embedded.api.Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            existingNames.add(directory.getName());
        }
        String baseName = connectorConfManager.getConnectorTypes().get(dir.getKind()).getDisplayName() + ": " + dir.getDisplayName();
        String name = baseName;
        int i = 1;
        while (existingNames.contains(name)) {
            name = baseName + " (" + i + ")";
            i++;
        }
        return name;
    }

    private void synchronizeDirectory(Directory dir) {
        com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());

        // The active state is recorded before anything changes, so the finally block restores an
        // inactive directory even if the sync fails or the wait is interrupted.
        boolean active = cd.isActive();
        try {
            if (!active) {
                setEnabledState(dir, true);
            }

            // The status is captured before the sync is triggered, so detectJobStarted has a
            // baseline to compare against.
            DirectorySynchronisationInformation origSyncInfo = hostApp.getCrowdDirectoryService().getDirectorySynchronisationInformation(cd.getId());
            hostApp.getCrowdDirectoryService().synchroniseDirectory(cd.getId());

            detectJobStarted(cd, origSyncInfo);
        } catch (InterruptedException e) {
            return;
        } catch (DirectoryInstantiationException e) {
            throw new RuntimeException(e);
        } catch (DirectoryNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if (!active) {
                setEnabledState(dir, false);
            }
        }
    }


    /**
     * Polls every 100 ms for at most 60 rounds and returns at the first detected change. If
     * nothing changes within about six seconds it returns normally, without any error.
     */
    private void detectJobStarted(com.atlassian.crowd.embedded.api.Directory cd, DirectorySynchronisationInformation origSyncInfo) throws InterruptedException, DirectoryInstantiationException, DirectoryNotFoundException {
        DirectorySynchronisationInformation syncInfo = null;

        // Poll for up to about six seconds until the synchronisation state changes
        for (int i = 0; i < 60; i++ ) {
            Thread.sleep(100);

            syncInfo = hostApp.getDirectoryManager().getDirectorySynchronisationInformation(cd.getId());
            if (hasChanged(origSyncInfo, syncInfo)) {
                return;
            }
        }
    }


    /**
     * The status counts as changed when the synchronising flag flips or the last-round start time
     * differs. It also counts as changed when a last round appears or disappears: for example, no
     * round before and a recorded round now gives true. Two null last rounds count as unchanged.
     */
    private boolean hasChanged(DirectorySynchronisationInformation origSyncInfo,
                               DirectorySynchronisationInformation syncInfo)
    {
        if (origSyncInfo.isSynchronising() != syncInfo.isSynchronising()) {
            return true;
        } else if (origSyncInfo.getLastRound() != null && syncInfo.getLastRound() != null) {
            return origSyncInfo.getLastRound().getStartTime() != syncInfo.getLastRound().getStartTime();
        } else {
            return !(origSyncInfo.getLastRound() == null && syncInfo.getLastRound() == null);
        }
    }


    /**
     * Inside a transaction, it re-reads the linked Crowd directory, copies it with only the active
     * flag changed, and saves it through the directory service. This needs a linked directory to
     * exist.
     */
    private void setEnabledState(final Directory dir, final boolean active) {
        transactionTemplate.execute(new TransactionCallback<com.atlassian.crowd.embedded.api.Directory>() {
            public com.atlassian.crowd.embedded.api.Directory doInTransaction() {
                com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(cd);
                builder.setActive(active);

                com.atlassian.crowd.embedded.api.Directory updatedDirectory = builder.toDirectory();
                return hostApp.getCrowdDirectoryService().updateDirectory(updatedDirectory);
            }
        });
    }


    private String getId(HttpServletRequest req) {
        String p = req.getPathInfo();
        // When the path holds no '/', lastIndexOf gives -1, so the substring starts at 0 and the
        // whole path info is returned.
        return p.substring(p.lastIndexOf("/")+1);
    }


    /**
     * Shared by GET and by the failed server-start POST. The running flag comes from the live
     * server, while enabled, address and port come from the stored configuration, so the page can
     * show both.
     */
    private void renderPage(HttpServletResponse resp, Directory dir, Map<String, Object> model) throws IOException {
        model.put("dateTool", new DateTool());

        model.put("dir", dir);
        model.put("serverURL", apiServerConfManager.getCrowdServerUrl());
        model.put("displayName", applicationProperties.getDisplayName());


        model.put("crowdApiServerRunning", apiServer.isRunning());
        ApiServerConfigState apiServerConfig = apiServerConfManager.getConfig();
        model.put("crowdApiServerEnabled", apiServerConfig.isEnabled());
        model.put("crowdApiAddress", apiServerConfig.getAddress());
        model.put("crowdApiPort", apiServerConfig.getPort());

        ConnectorType connectorType = connectorConfManager.getConnectorTypes().get(dir.getKind());
        model.put("connectorType", connectorType);
        model.put("kind", dir.getKind());
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        // The group mode is put as-is, while the user type mode is put as its enum name string.
        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());

        model.put("topMenu", "connectors");
        model.put("menuItem", "showConnector");
        model.put("currentConnector", dir);

        // Only identity providers whose kind matches the connector type's identity provider kind
        // are listed.
        List<IdpConfiguration> providersOfKind = idpConfManager.getProvidersByKind(connectorType.getIdentityProviderKind());
        model.put("providersOfKind", providersOfKind);

        new CrowdHelper().renderPage(dir, model, directoryFinder, hostApp);
        resp.setContentType("text/html");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        renderer.render("templates/atlaskerb/connector/show-connector.vm", model, resp.getWriter());
    }


    /**
     * When a Crowd directory is linked, adds it to the model together with at most four users, at
     * most four groups and the current synchronisation status. When none is linked, it adds
     * nothing.
     */
    static class CrowdHelper {
        public void renderPage(Directory dir, Map<String, Object> model, CrowdDirectoryFinder directoryFinder, HostApp hostApp) {
            com.atlassian.crowd.embedded.api.Directory cd = directoryFinder.findDirectory(dir.getId());
            DirectoryManager directoryManager = hostApp.getDirectoryManager();
            if (cd != null) {
                model.put("crowdDirectory", cd);
                try {
                    int maxResults = 4;

                    List<User> users = directoryManager.searchUsers(cd.getId(), new UserQuery(User.class, NullRestrictionImpl.INSTANCE, 0, maxResults));
                    model.put("directoryUsers", users);
                    // maxUsers is true when exactly four users came back, which suggests there may
                    // be more. For example, 4 results give maxUsers true and lastUserIndex 4,
                    // while 2 results give false and 2.
                    model.put("maxUsers", maxResults == users.size());
                    model.put("lastUserIndex", users.size());

                    EntityQuery<InternalDirectoryGroup> groupQuery = QueryBuilder.queryFor(InternalDirectoryGroup.class, EntityDescriptor.group())
                            .returningAtMost(maxResults);
                    List<InternalDirectoryGroup> groups = directoryManager.searchGroups(cd.getId(), groupQuery);
                    model.put("directoryGroups", groups);
                    model.put("maxGroups", maxResults == groups.size());
                    model.put("lastGroupIndex", groups.size());

                    model.put("dirsync", directoryManager.getDirectorySynchronisationInformation(cd.getId()));

                } catch (DirectoryNotFoundException e) {
                    throw new RuntimeException(e);
                } catch (OperationFailedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
