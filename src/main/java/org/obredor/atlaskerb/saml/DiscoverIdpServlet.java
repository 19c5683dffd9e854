/*
 * Handles the username form post by asking the helper which identity providers serve that user.
 * With no match, it redirects to the host login page with the login hook turned off. With one
 * match, it redirects straight to that provider's login path. With several matches, it writes an
 * HTML list of links, each leading to the same login path for one provider.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/**
 * The login hook's user-name form posts here: one matching identity provider gets the login, several are listed, and
 * with none the user goes back to the host's login page to log in with a password.
 */
@Scanned
public class DiscoverIdpServlet extends HttpServlet {
    private static final String SP_PATH = "/plugins/servlet/no.obredor.saml/sp/";
    private final DiscoverIdpHelper discoverIdpHelper;
    private final KerbConfManager kerbConfManager;
    private final LoginUriProvider loginUriProvider;

    /**
     * The helper is built once here with the host app instance fetched at construction, and every
     * request reuses it.
     */
    @Inject
    public DiscoverIdpServlet(HostAppFactory hostAppFactory, UserLookupService userLookupService, IdpConfManager idpConfManager,
                              KerbConfManager kerbConfManager, @ComponentImport LoginUriProvider loginUriProvider) {
        this.discoverIdpHelper = new DiscoverIdpHelper(hostAppFactory.getInstance(), userLookupService, idpConfManager);
        this.kerbConfManager = kerbConfManager;
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String username = req.getParameter("username");
        List<IdpConfiguration> providers = discoverIdpHelper.discoverIdpProviders(username);
        if (providers.isEmpty()) {
            // "nosso" leaves the login hook out, so the page offers the password form alone
            resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getContextPath() + "/")) + "&nosso");
            return;
        }
        // The username is URL-encoded so spaces and reserved characters survive in the query. For
        // example, "a b@x" becomes "a+b%40x".
        String login = "/login?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8);
        if (providers.size() == 1) {
            // For context "/jira" and provider id "idp1", this redirects to
            // "/jira/plugins/servlet/no.obredor.saml/sp/idp1/login?username=a+b%40x".
            resp.sendRedirect(req.getContextPath() + SP_PATH + providers.get(0).getId() + login);
            return;
        }
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        // The title text comes from configuration, so it is HTML-escaped before it goes into the
        // page.
        out.print("<html><body><h1>" + StringEscapeUtils.escapeHtml4(kerbConfManager.getIdpListTitleText()) + "</h1><ul>");
        for (IdpConfiguration provider : providers) {
            // The href is escaped too, so characters such as "&" or quotes in the URL cannot break
            // the attribute. The browser decodes the entities again when it follows the link.
            out.print("<li><a href=\"" + StringEscapeUtils.escapeHtml4(req.getContextPath() + SP_PATH + provider.getId() + login) + "\">"
                    + StringEscapeUtils.escapeHtml4(provider.getName()) + "</a></li>");
        }
        out.print("</ul></body></html>");
    }
}
