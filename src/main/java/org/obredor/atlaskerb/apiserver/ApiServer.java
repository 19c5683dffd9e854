/*
 * Runs an embedded Jetty server whose lifecycle follows the stored API server settings. At bean
 * startup afterPropertiesSet passes the persisted config to configChanged, and later changes
 * arrive through the same method from ApiServerAction and ApiServerConfigJobRunner. configChanged
 * stops any running server and, if the config is enabled, builds the /rest, /scim and /metrics
 * contexts under one ContextHandlerCollection and starts it, keeping any failure in startException
 * for the admin page. The directory helpers work as a pair: findConnectorDirectoriesToUpdate must
 * run while the old URL is still stored, and updateConnectorDirectories then writes the new URL
 * into those directories.
 */
package org.obredor.atlaskerb.apiserver;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valvotra.scim.ScimServlet;

import io.prometheus.client.exporter.MetricsServlet;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.admin.CrowdDirectoryFinder;
import org.obredor.atlaskerb.connector.crowdserver.CrowdApiHandler;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.scim.AtlScimServlet;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * The API server is a Jetty server that provides a Crowd-style REST API under /rest, the SCIM API
 * under /scim and Prometheus metrics under /metrics.
 */
@Component
public class ApiServer implements InitializingBean, DisposableBean {
    private final ScimConfManager scimConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ApiServerConfManager apiServerConfManager;
    private final HostApp hostApp;
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * Null whenever no server is running; isRunning relies on this, and the field is volatile so
     * that changes are visible to threads other than the one that made them.
     */
    private volatile Server server;
    /**
     * Holds the failure from the last start attempt so the admin page can show it.
     */
    private volatile Exception startException;
    /**
     * The config last passed to configChanged, whether or not the start succeeded; its state id
     * decides whether a later call does anything.
     */
    private volatile ApiServerConfigState config;

    private static final Logger log = LoggerFactory.getLogger(ApiServer.class);

    private final TransactionTemplate transactionTemplate;

    @Inject
    public ApiServer(
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport TransactionTemplate transactionTemplate,
            ScimConfManager scimConfManager,
            ConnectorConfManager connectorConfManager,
            ApiServerConfManager apiServerConfManager,
            HostAppFactory hostAppFactory) {
        this.scimConfManager = scimConfManager;
        this.connectorConfManager = connectorConfManager;
        this.apiServerConfManager = apiServerConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.pluginLicenseManager = pluginLicenseManager;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Any Jetty stop failure is rethrown unchecked, and in that case server and startException
     * keep their values.
     */
    private void stop() {
        try {
            if (server != null) {
                server.stop();
                server = null;
                startException = null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void destroy() {
        // Spring calls this when the bean is disposed, so the listening port is released with the
        // plugin.
        stop();
    }

    @Override
    public void afterPropertiesSet() {
        // Starts the server with the persisted settings when Spring finishes creating the bean.
        configChanged(apiServerConfManager.getConfig());
    }

    /**
     * Attempts to start the server with the given configuration. If anything goes wrong, the
     * exception is stored so it can be shown to the user.
     */
    public Exception configChanged(ApiServerConfigState config) {
        // Acts only on the first call or when isCurrent does not accept the new state id, so
        // repeated calls with the same saved state return null without restarting.
        if (this.config == null || !this.config.isCurrent(config.getStateId())) {
            // Recorded before the start attempt, so a failed start is not retried for the same
            // state id; only a new save with a new id triggers another attempt.
            this.config = config;

            if (server != null) {
                stop();
            }
            server = null;

            // When disabled, the old server stays stopped, nothing is started and null is
            // returned.
            if (config.isEnabled()) {
                try {
                    // Routes Jetty's own logging through KSSOJettySlf4jLog; it is set before any
                    // Jetty object is created here.
                    System.setProperty(
                            "org.eclipse.jetty.util.log.class",
                            KSSOJettySlf4jLog.class.getName()
                    );

                    // A local variable: the field is assigned only after start() succeeds, so a
                    // failed start leaves server null and isRunning false.
                    Server server = new Server(
                            new InetSocketAddress(config.getAddress(), config.getPort())
                    );

                    ContextHandler crowdContext = initCrowdContext();
                    ServletContextHandler scimContext = initScimContext();
                    ServletContextHandler promContext = initPrometheusContext();

                    // The collection sends each request to the context whose path prefix matches:
                    // /rest, /scim or /metrics.
                    ContextHandlerCollection contextHandlerCollection =
                            new ContextHandlerCollection(crowdContext, scimContext, promContext);
                    server.setHandler(contextHandlerCollection);
                    server.start();
                    this.server = server;
                    startException = null;
                } catch (Exception e) {
                    // Stored for the admin page and also returned to the caller; the exception is
                    // not rethrown.
                    startException = e;
                    log.error("Failed starting Jetty on " + config.getAddress() + ":" + config.getPort(), e);
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * @return true iff the server is running
     */
    public boolean isRunning() {
        // Reports only that a start succeeded and no stop followed; Jetty itself is not queried.
        return server != null;
    }

    /**
     * @return the exception thrown when attempting to start the server, or null if the server
     *      is running or has not been started.
     */
    public Exception getStartException() {
        return startException;
    }

    public ApiServerConfigState getConfig() {
        return config;
    }

    /**
     * For the directories in the given list, sets the "crowd.server.url" property to the given
     * server URL.
     */
    public void updateConnectorDirectories(List<Directory> needsUpdate, String serverURL) {
        for(Directory directory : needsUpdate) {
            // Each directory is updated in its own transaction, so an exception from one update
            // ends the loop with the earlier directories already changed.
            transactionTemplate.execute(() -> {
                ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
                // The attributes are copied into a new map so that only crowd.server.url is
                // replaced and every other attribute is kept.
                HashMap<String, String> attrs = new HashMap<>(directory.getAttributes());
                attrs.put("crowd.server.url", serverURL);
                builder.setAttributes(attrs);
                Directory updatedDirectory = builder.toDirectory();

                return hostApp.getCrowdDirectoryService().updateDirectory(updatedDirectory);
            });
        }
    }

    /**
     * @return list of connector directories whose "crowd.server.url" setting currently points to
     *      this API server's Crowd URL.
     */
    public List<Directory> findConnectorDirectoriesToUpdate() {
        List<Directory> result = new ArrayList<>();
        // Compared with the URL built from the currently stored settings, so this must run before
        // new settings are saved.
        String serverURL = apiServerConfManager.getCrowdServerUrl();
        for (org.obredor.atlaskerb.connector.model.Directory directory : connectorConfManager.getDirectories()) {
            // Maps each configured connector directory to its Crowd directory by id; a connector
            // with no matching Crowd directory is skipped.
            Directory cwd = new CrowdDirectoryFinder(hostApp).findDirectory(directory.getId());
            if (cwd != null && serverURL.equals(cwd.getAttributes().get("crowd.server.url"))) {
                result.add(cwd);
            }
        }

        return result;
    }

    /**
     * Sets up the Servlet providing the /metrics endpoint.
     * @return ServletContextHandler to be added to server
     */
    private ServletContextHandler initPrometheusContext() throws Exception {
        ServletContextHandler ctx = new ServletContextHandler(null, "/metrics");
        MetricsServlet servlet = new MetricsServlet();
        ServletHandler servlethandler = new ServletHandler();
        servlethandler.addServletWithMapping(new ServletHolder(servlet), "/*");
        ctx.insertHandler(servlethandler);
        // The handler is initialized here, before the server is started by configChanged.
        servlethandler.initialize();
        return ctx;
    }

    /**
     * Sets up the Servlet providing the /scim endpoint.
     * @return ServletContextHandler to be added to server
     */
    private ServletContextHandler initScimContext() throws Exception {
        ServletContextHandler ctx = new ServletContextHandler(null, "/scim");
        ScimServlet servlet = new AtlScimServlet(scimConfManager, pluginLicenseManager, true);
        ServletHandler servlethandler = new ServletHandler();
        servlethandler.addServletWithMapping(new ServletHolder(servlet), "/*");
        ctx.insertHandler(servlethandler);
        servlethandler.initialize();
        return ctx;
    }

    /**
     * Sets up the handler providing the /rest endpoint.
     * @return ContextHandler to be added to server
     */
    private ContextHandler initCrowdContext() {
        ContextHandler ctx = new ContextHandler("/rest");
        // One handler serves every request below /rest, with no servlet layer in between.
        ctx.setHandler(new CrowdApiHandler(connectorConfManager, hostApp, pluginLicenseManager));
        return ctx;
    }
}
