/*
 * Servlet that renders the login test page for one identity provider. doGet takes the provider id
 * from the request path, loads its configuration and fills a model with the provider, request
 * flags, host mail support, test and share URLs, the session's CSRF token and login state. It then
 * lets TestKerberosAction add browser support data before rendering. Each dependency is injected
 * once in the constructor, and the host application is resolved from its factory at that point.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class UserTestServlet extends HttpServlet {

    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;

    @Inject
    public UserTestServlet(@ComponentImport TemplateRenderer renderer,
                           @ComponentImport ApplicationProperties applicationProperties,
                           @ComponentImport UserManager userManager,
                           IdpConfManager idpConfManager,
                           HostAppFactory hostAppFactory) {

        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.idpConfManager = idpConfManager;
        hostApp = hostAppFactory.getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String requestURI = req.getRequestURI();
        String pre = "/sp/";
        // The id sits between the last "/sp/" and the last slash. Example: "/a/sp/abc/test" gives
        // start 2+4=6 and end 9, so "abc". The id must be followed by a further segment;
        // "/a/sp/abc" gives end 5 before start 6, and substring throws.
        String idpId = requestURI.substring(requestURI.lastIndexOf(pre)+pre.length(), requestURI.lastIndexOf("/"));

        IdpConfiguration idpConfiguration = idpConfManager.getIdentityProviderById(idpId);
        IdpConfiguration.SSOProtocol ssoProtocol = idpConfiguration.getProtocol();
        // Only the presence of runtest and ack matters; an empty value still counts as set.
        boolean isRunTest = Option.of(req.getParameter("runtest")).isDefined();
        boolean isAck = Option.of(req.getParameter("ack")).isDefined();
        String unsafeTestId = req.getParameter("testID");

        // Keeps the page out of caches so each visit shows the current test state.
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setContentType("text/html");

        Map<String, Object> model = new HashMap<>();
        model.put("added", req.getParameter("added") != null);
        model.put("idp", idpConfiguration);
        model.put("ssoProtocol", ssoProtocol);
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        model.put("runtest", isRunTest);
        model.put("added", req.getParameter("added") != null);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("isSystemAdmin", HttpUrlUtils.isSystemAdmin(userManager, req));
        model.put("ack", isAck);
        model.put("testID", unsafeTestId);
        boolean smtpSupported = hostApp.isSMTPSupported();
        model.put("mailSupported", smtpSupported);
        // mailServerDefined is added only when the host supports SMTP, so otherwise the template
        // finds no value.
        if (smtpSupported) {
            model.put("mailServerDefined", hostApp.isSMTPEnabled());
        }
        model.put("mailSettingsAction", idpConfManager.getServiceProviderTestUrl(req, idpId));
        // getSession() creates a session when none exists; the token is null until something has
        // stored krb_csrf_token.
        model.put("krb_token", req.getSession().getAttribute("krb_csrf_token"));
        model.put("testResultsURL", idpConfManager.getServiceProviderTestUrl(req, idpId));
        model.put("shareURL", idpConfManager.getServiceProviderNonAdminTestUrl(req, idpId));
        model.put("testURL", "login?test");
        model.put("is_logged_in", hostApp.isLoggedIn(req));


        // Runs before rendering so whatever it adds to the model from the User-Agent header
        // reaches the template.
        TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));

        renderer.render("templates/idp-login-test/idp-login-test.vm", model, resp.getWriter());
    }

}
