// Stand-in for the host program, written for this project: it does the host's part and no more. It creates the
// host's services (the stand-ins in stubs/), a Spring context with the plug-in's own components, and serves the
// plug-in's servlets, filters and REST resources from atlassian-plugin.xml in Jetty on localhost, with the host's
// login form, a SAML identity provider (samllib's IdpServlet) and the outside servers' stand-ins under /stubs.
package hoststub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.obredor.atlaskerb.PluginKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import hoststub.crowd.StoreApplicationManager;
import hoststub.crowd.StoreCrowdDirectoryService;
import hoststub.crowd.StoreCrowdService;
import hoststub.crowd.StoreDirectoryManager;
import hoststub.crowd.StoreUserManager;
import hoststub.crowd.UserStore;
import hoststub.platform.*;
import hoststub.remote.GoogleDirectoryServlet;
import hoststub.remote.GraphApiServlet;
import hoststub.remote.OktaApiServlet;
import hoststub.sal.*;

public class Launcher {
    private static final Logger log = LoggerFactory.getLogger(Launcher.class);
    public static final String LOGIN_PATH = "/login.jsp";
    /** The display name the host gives for each platform id; the plug-in tells the products apart by it. */
    static final java.util.Map<String, String> PRODUCT_NAMES = java.util.Map.of("jira", "Jira", "conf", "Confluence",
            "bitbucket", "Bitbucket", "fisheye", "FishEye", "bamboo", "Bamboo");

    public final Server server;
    public final AnnotationConfigApplicationContext spring;
    public final PluginModules modules;
    public final UserStore users;
    public final StubPluginLicenseManager licenseManager;
    public final MailOutbox outbox;
    public final String baseUrl;
    /** The host's seraph configuration, as this host set it in SecurityConfigFactory. */
    public final SecurityConfig securityConfig;

    /**
     * Settings from system properties: host.port, host.platform, host.baseUrl, host.home, host.users, host.remoteData;
     * host.oidc.clientId, host.oidc.clientSecret, host.oidc.redirectUri (the OpenID Connect provider stand-in's client).
     */
    public static void main(String[] args) throws Exception {
        Launcher host = startInOwnClassLoader(Integer.getInteger("host.port", 2990), System.getProperty("host.platform", "jira"),
                System.getProperty("host.baseUrl"), new File(System.getProperty("host.home", "target/host-home")),
                new File(System.getProperty("host.users", "stubs/users.properties")),
                new File(System.getProperty("host.remoteData", "stubs/remote-directory.json")));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Dashboard: " + host.baseUrl + "/plugins/servlet/" + PluginKey.getPluginKey() + "/dashboard");
        host.server.join();
    }

    /**
     * Starts the host on localhost; port 0 takes a free one, a null baseUrl means http://localhost:{port}. The plug-in
     * shares the caller's class loader, so a test can reach its components by their classes.
     */
    public static Launcher start(int port, String platformId, String baseUrl, File home, File usersFile, File remoteData) throws Exception {
        return new Launcher(port, platformId, baseUrl, home, usersFile, remoteData, Launcher.class.getClassLoader());
    }

    /** As the host does it: the plug-in in a class loader of its own, whose parent holds the host's classes. */
    public static Launcher startInOwnClassLoader(int port, String platformId, String baseUrl, File home, File usersFile, File remoteData) throws Exception {
        return new Launcher(port, platformId, baseUrl, home, usersFile, remoteData, new PluginClassLoader(Launcher.class.getClassLoader()));
    }

    private Launcher(int port, String platformId, String baseUrlSetting, File home, File usersFile, File remoteData,
            ClassLoader pluginLoader) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.start(); // binds the port, so a port of 0 is known before the base URL is set
        baseUrl = baseUrlSetting != null ? baseUrlSetting : "http://localhost:" + connector.getLocalPort();
        connector.setPort(connector.getLocalPort());
        server.stop();
        home.mkdirs();

        users = new UserStore();
        seed(users, usersFile);
        CrowdService crowdService = new StoreCrowdService(users);
        outbox = new MailOutbox();
        licenseManager = new StubPluginLicenseManager(PluginKey.getPluginKey());
        StubApplicationProperties applicationProperties = new StubApplicationProperties(baseUrl, platformId, home,
                PRODUCT_NAMES.getOrDefault(platformId, platformId));
        // the connectors' outside services are the stand-ins below, unless a setting says otherwise
        System.setProperty("connector.azure.login.url", System.getProperty("connector.azure.login.url", baseUrl + "/stubs/graph"));
        System.setProperty("connector.azure.graph.url", System.getProperty("connector.azure.graph.url", baseUrl + "/stubs/graph"));
        System.setProperty("connector.okta.url", System.getProperty("connector.okta.url", baseUrl + "/stubs/okta"));
        System.setProperty("connector.gsuite.api.url", System.getProperty("connector.gsuite.api.url", baseUrl + "/stubs/google"));
        StubLoginUriProvider loginUriProvider = new StubLoginUriProvider(applicationProperties, LOGIN_PATH);
        StubPlugin plugin = new StubPlugin(PluginKey.getPluginKey(), "Security", PluginKey.getVersion(), "obredor", true);
        StubRememberMeTokenDao rememberMeTokens = new StubRememberMeTokenDao();
        StubRememberMeService rememberMe = new StubRememberMeService(rememberMeTokens);
        SalUserManager userManager = new SalUserManager(crowdService, users);

        List<Object> services = new ArrayList<>(List.of(users, crowdService, outbox, licenseManager, applicationProperties,
                loginUriProvider, new StoreApplicationManager(users), new StoreCrowdDirectoryService(users),
                new StoreDirectoryManager(users), new StoreUserManager(users), userManager,
                new StubAuthenticationController(crowdService), new StubAuthenticationListener(platformId), new StubHttpContext(),
                new StubPluginAccessor(List.of(plugin)), new StubPluginMetadataManager(), new StubPluginSettingsFactory(new File(home, "plugin-settings.json")),
                new StubTransactionTemplate(), new StubWebResourceManager(Launcher.class.getClassLoader()),
                new StubWebSudoManager(loginUriProvider, true), new StubXsrfTokens(), new VelocityTemplateRenderer(),
                new H2ActiveObjects("jdbc:h2:file:" + new File(home, "activeobjects").getAbsolutePath()), new StubCacheManager(), new StubEventPublisher(),
                new StubSchedulerService(), new StubMailServerManager(outbox),
                new StubApplicationRoleManager(crowdService), new StubGlobalPermissionManager(crowdService),
                new StubProductWebSudoManager(), new StubUserAccessor(crowdService), new StubUserDetailsManager(),
                new StubConfluencePermissionManager(crowdService), new StubConfluenceAccessManager(crowdService, false),
                rememberMeTokens, new StubBitbucketMailService(outbox), new StubBitbucketPermissionService(),
                new StubFecruGlobalPermissionService(crowdService), new StubFecruMailService(outbox),
                new StubGroupMembershipManager(crowdService), new DbCachingRemoteDirectoryInstanceLoader(users),
                new DelegatedAuthenticationDirectoryInstanceLoader(users)));

        spring = new AnnotationConfigApplicationContext();
        spring.setClassLoader(pluginLoader);
        ComponentLocator.clear();
        for (Object service : services) {
            spring.getBeanFactory().registerSingleton("host." + service.getClass().getName(), service);
            ComponentLocator.register(service);
        }
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(spring, true);
        Class<?> productComponent = platformId.equals("jira") ? JiraComponent.class
                : platformId.equals("conf") ? ConfluenceComponent.class : platformId.equals("bitbucket") ? BitbucketComponent.class : null;
        if (productComponent != null) {
            scanner.addIncludeFilter(new AnnotationTypeFilter(productComponent.asSubclass(java.lang.annotation.Annotation.class)));
        }
        scanner.scan("org.obredor", "com.valvotra", "com.obtetro");
        spring.refresh();
        securityConfig = hostSecurityConfig(pluginLoader, rememberMe);
        SecurityConfigFactory.setInstance(securityConfig);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new CurrentRequestFilter()), "/*", java.util.EnumSet.allOf(DispatcherType.class));
        context.addFilter(new FilterHolder(new RememberMeFilter(rememberMe, userManager)), "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
        if (platformId.equals("bamboo")) {
            context.addFilter(new FilterHolder(new StrutsMultipartFilter(new File(home, "tmp/uploads"))), "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
        }
        modules = new PluginModules(spring.getAutowireCapableBeanFactory(), platformId, pluginLoader);
        modules.mountFilters(context);
        modules.mountServlets(context);
        modules.mountRest(context);
        ServletHolder login = new ServletHolder(new LoginServlet(crowdService, baseUrl, modules, rememberMe));
        // the host's login page and its logout pages: its own, and those the platforms' adapters name
        for (String path : List.of(LOGIN_PATH, "/logout", "/secure/Logout!default.jspa", "/Logout!default.jspa", "/login.action")) {
            context.getServletHandler().addServletWithMapping(login, path);
        }
        HostPages.mount(context, platformId, modules, userManager);
        context.addServlet(new ServletHolder(new OidcProviderServlet(crowdService, baseUrl + "/stubs/oidc",
                System.getProperty("host.oidc.clientId", "ksso-client"), System.getProperty("host.oidc.clientSecret", "s3cret"),
                System.getProperty("host.oidc.redirectUri", baseUrl + "/plugins/servlet/" + PluginKey.getPluginKey() + "/callback"))), "/stubs/oidc/*");
        context.addServlet(new ServletHolder(new GraphApiServlet(remoteData)), "/stubs/graph/*");
        context.addServlet(new ServletHolder(new OktaApiServlet(remoteData)), "/stubs/okta/*");
        context.addServlet(new ServletHolder(new GoogleDirectoryServlet(remoteData)), "/stubs/google/*");
        LauncherIdentityProvider.mount(context, crowdService, baseUrl);
        server.setHandler(context);
        server.start();

        for (org.w3c.dom.Element component : modules.modules("component")) {
            Object task = modules.create(component.getAttribute("class"));
            if (task instanceof PluginUpgradeTask) {
                ((PluginUpgradeTask) task).doUpgrade();
            }
        }
        log.info("Host stand-in up at {}; modules not enabled: {}", baseUrl, modules.failed.keySet());
    }

    /** The authenticator is of the class that the platform's adapter names as the host's own, else seraph's default one. */
    private SecurityConfig hostSecurityConfig(ClassLoader pluginLoader, RememberMeService rememberMe) throws Exception {
        Object factory = spring.getBean(pluginLoader.loadClass("org.obredor.atlaskerb.hostapp.HostAppFactory"));
        Object adapter = factory.getClass().getMethod("getInstance").invoke(factory);
        String name = (String) pluginLoader.loadClass("org.obredor.atlaskerb.hostapp.HostApp").getMethod("getStandardAuthenticatorClassName").invoke(adapter);
        Class<?> type = name == null ? DefaultAuthenticator.class : Class.forName(name);
        return new StubSecurityConfig((Authenticator) type.getConstructor(RememberMeService.class).newInstance(rememberMe), false, List.of());
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            log.warn("Stopping Jetty", e);
        }
        H2ActiveObjects activeObjects = spring.getBean(H2ActiveObjects.class);
        spring.close();
        activeObjects.close();
        outbox.printTo(System.out);
    }

    /** Users file: one line per user, "name = password, display name, e-mail, group, group, ...". */
    static void seed(UserStore store, File usersFile) throws IOException {
        Properties lines = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            lines.load(in);
        }
        for (String name : lines.stringPropertyNames()) {
            String[] fields = lines.getProperty(name).split("\\s*,\\s*");
            store.addUser(name, fields[1], fields[2], fields[0]);
            for (int i = 3; i < fields.length; i++) {
                store.addGroup(fields[i]);
                store.addMembership(name, fields[i]);
            }
        }
    }

    /** The host's outermost filter: the current request for HttpContext. */
    static class CurrentRequestFilter implements Filter {
        public void init(FilterConfig config) { }
        public void destroy() { }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, javax.servlet.ServletException {
            StubHttpContext.set((HttpServletRequest) request, (HttpServletResponse) response);
            try {
                chain.doFilter(request, response);
            } finally {
                StubHttpContext.clear();
                RequestCacheThreadLocal.clear();
            }
        }
    }

    /** The host's remember-me login: a request with no signed-in user and a valid remember-me cookie is signed in as its user. */
    static class RememberMeFilter implements Filter {
        private final StubRememberMeService rememberMe;
        private final SalUserManager userManager;

        RememberMeFilter(StubRememberMeService rememberMe, SalUserManager userManager) {
            this.rememberMe = rememberMe;
            this.userManager = userManager;
        }

        public void init(FilterConfig config) { }
        public void destroy() { }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, javax.servlet.ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String username = userManager.getRemoteUser(req) == null ? rememberMe.rememberedUser(req) : null;
            if (username != null) {
                req.getSession(true).setAttribute(SalUserManager.SESSION_USER, username);
            }
            chain.doFilter(request, response);
        }
    }

    /** The host's own login form (GET shows it, POST checks the password) and logout. */
    static class LoginServlet extends HttpServlet {
        private final CrowdService crowdService;
        private final String baseUrl;
        private final PluginModules modules;

        private final StubRememberMeService rememberMe;

        LoginServlet(CrowdService crowdService, String baseUrl, PluginModules modules, StubRememberMeService rememberMe) {
            this.crowdService = crowdService;
            this.baseUrl = baseUrl;
            this.modules = modules;
            this.rememberMe = rememberMe;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            boolean logout = req.getServletPath().equals("/login.action") ? "true".equals(req.getParameter("logout"))
                    : !req.getServletPath().equals(LOGIN_PATH);
            if (logout) {
                if (req.getSession(false) != null) {
                    req.getSession(false).invalidate();
                }
                rememberMe.forget(req, resp);
                resp.sendRedirect(LOGIN_PATH);
                return;
            }
            form(req, resp, "");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            User user;
            try {
                user = crowdService.authenticate(req.getParameter("os_username"), req.getParameter("os_password"));
            } catch (Exception e) {
                user = null;
            }
            if (user == null) {
                resp.setStatus(401);
                form(req, resp, "Wrong user name or password.");
                return;
            }
            // The form has no remember-me field, and this login never calls the remember-me
            // service to set a cookie. Seraph's login in the real host does set one when the
            // os_cookie parameter is true.
            req.getSession(true).setAttribute(SalUserManager.SESSION_USER, user.getName());
            req.getSession().setAttribute(StubWebSudoManager.WEBSUDO_SESSION_ATTRIBUTE, System.currentTimeMillis());
            String destination = String.valueOf(req.getParameter("os_destination"));
            resp.sendRedirect(destination.startsWith("/") && !destination.startsWith("//") || destination.startsWith(baseUrl + "/") ? destination : "/");
        }

        private void form(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
            String destination = StringEscapeUtils.escapeHtml4(String.valueOf(req.getParameter("os_destination") == null ? "" : req.getParameter("os_destination")));
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body><h1>Log in</h1><p>" + message + "</p><form method=\"post\" action=\"" + LOGIN_PATH + "\">"
                    + "<input type=\"hidden\" name=\"os_destination\" value=\"" + destination + "\">"
                    + "<label>Username <input name=\"os_username\"></label> <label>Password <input type=\"password\" name=\"os_password\"></label>"
                    + " <button type=\"submit\">Log in</button></form>" + modules.webPanels("atl.page.login.hook") + "</body></html>");
        }
    }
}
