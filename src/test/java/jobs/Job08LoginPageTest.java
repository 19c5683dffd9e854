package jobs;

import static jobs.Job05OidcLoginTest.authorize;
import static jobs.Job05OidcLoginTest.csrfToken;
import static jobs.Job05OidcLoginTest.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.Jira6SamlFilter;
import org.obredor.atlaskerb.saml.RefinedMobileLoginFilter;
import org.obredor.atlaskerb.saml.SSOLoginHookContextProvider;
import org.obredor.atlaskerb.saml.SSOScriptLoginHookCondition;

import com.atlassian.templaterenderer.TemplateRenderer;

import hoststub.sal.StubHttpContext;
import testsupport.Host;

/**
 * The host's login pages, as a host renders them: its login page draws the plug-in's "atl.page.login.hook" web
 * panel (condition, context provider, view), and its portal and gadget pages pass through the plug-in's filters.
 * The launcher renders no web panels and has no portal pages, so the pages are served here by a small Jetty on
 * localhost, with the plug-in's modules created from the launcher's Spring context.
 */
@DisplayName("Job 8: login page and redirects")
class Job08LoginPageTest {
    private static final String ID = "loginpage";
    private static final String HOOK = "id=\"ksso-saml-login\"";
    private static Server pages;
    private static Host.Client browser;

    @BeforeAll
    static void startHostPages() throws Exception {
        Job05OidcLoginTest.createProvider(Host.client().login("admin", "admin"), ID);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) { }
            public void destroy() { }
            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
                StubHttpContext.set((HttpServletRequest) req, (HttpServletResponse) resp);
                try {
                    chain.doFilter(req, resp);
                } finally {
                    StubHttpContext.clear();
                }
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder((Filter) module(RefinedMobileLoginFilter.class)), "/servicedesk/customer/user/login", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder((Filter) module(Jira6SamlFilter.class)), "/plugins/servlet/gadgets/ifr", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new LoginPage()), "/*");
        pages = new Server();
        ServerConnector connector = new ServerConnector(pages);
        connector.setHost("localhost");
        pages.addConnector(connector);
        pages.setHandler(context);
        pages.start();
        browser = new Host.Client("http://localhost:" + connector.getLocalPort());
    }

    @AfterAll
    static void stopHostPages() throws Exception {
        pages.stop();
        Host.Client admin = Host.client().login("admin", "admin");
        admin.post(Host.PLUGIN + "/providers", Map.of("krb_token", csrfToken(admin, "/providers"), "removeIdp", ID));
    }

    @AfterEach
    void reset() {
        Host.licensed(false);
        loginScreen("enable");
    }

    @Test
    void loginPagesOfferSingleSignOnWhileItIsOn() {
        assertFalse(browser.get("/login.jsp").body().contains(HOOK), "no licence, no hook");
        Host.licensed(true);
        String login = browser.get("/login.jsp").body();
        assertTrue(login.contains(HOOK) && login.contains("data-redirect-delay=\""), login);
        assertFalse(browser.get("/login.jsp?nosso").body().contains(HOOK));
        assertFalse(browser.get("/secure/Other.jspa").body().contains(HOOK));

        String portal = browser.get("/servicedesk/customer/user/login").body();
        assertTrue(portal.indexOf(HOOK) > 0 && portal.indexOf(HOOK) < portal.indexOf("</body>"), portal);
        String gadget = browser.get("/plugins/servlet/gadgets/ifr?url=" + "/rest/gadgets/login.xml").body();
        assertTrue(gadget.contains("entrypoint-saml-login/saml-login.js") && gadget.contains(HOOK), gadget);
        assertFalse(browser.get("/plugins/servlet/gadgets/ifr?url=/other.xml").body().contains(HOOK));

        // the admin's login-screen switch turns it off everywhere
        loginScreen("disable");
        assertFalse(browser.get("/login.jsp").body().contains(HOOK));
        assertFalse(browser.get("/servicedesk/customer/user/login").body().contains(HOOK));
    }

    /** The customer portal's logout remembers whether the session's identity provider wants single logout. */
    @Test
    void portalLogoutRemembersTheIdentityProvidersSingleLogout() {
        Host.licensed(true);
        IdpConfManager manager = Host.bean(IdpConfManager.class);
        manager.updateIdpConfiguration(IdpConfigurationBuilder.of(manager.getOidcIdpById(ID)).setSingleLogoutEnabled(true).build());
        Host.Client portal = Host.client();
        assertEquals("true", portalLogoutCookie(portal));
        portal.get(location(authorize(portal, "/plugins/servlet/no.obredor.saml/sp/" + ID + "/login", Map.of())));
        assertEquals(Base64.getEncoder().encodeToString((ID + "#null").getBytes(StandardCharsets.UTF_8)), portalLogoutCookie(portal));
    }

    private static String portalLogoutCookie(Host.Client client) {
        HttpResponse<String> logout = client.get("/servicedesk/customer/user/logout");
        return logout.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("krb_custport_logout="))
                .map(c -> c.substring("krb_custport_logout=".length()).split(";")[0].replace("\"", "")).findFirst().orElse("");
    }

    private static void loginScreen(String action) {
        Host.Client admin = Host.client().login("admin", "admin");
        HttpResponse<String> switched = admin.post(Host.PLUGIN + "/login-screen", Map.of("krb_token", csrfToken(admin, "/login-screen"), action, "1"));
        assertEquals(302, switched.statusCode());
    }

    private static Object module(Class<?> type) {
        return Host.get().modules.create(type.getName());
    }

    /** A host page; its login pages render the login-hook web panel when the panel's condition says so. */
    static class LoginPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            StringWriter hook = new StringWriter();
            SSOScriptLoginHookCondition condition = (SSOScriptLoginHookCondition) module(SSOScriptLoginHookCondition.class);
            condition.init(Map.of());
            if (req.getRequestURI().equals("/login.jsp") && condition.shouldDisplay(Map.of())) {
                Map<String, Object> model = ((SSOLoginHookContextProvider) module(SSOLoginHookContextProvider.class)).getContextMap(Map.of());
                Host.bean(TemplateRenderer.class).render("templates/atlaskerb/saml-login.vm", model, hook);
            }
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><head></head><body><form id=\"login-form\"></form>" + hook + "</body></html>");
        }
    }
}
