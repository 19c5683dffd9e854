/*
 * Base servlet that lets only logged-in users reach the HTTP method handlers: service() sets a
 * no-cache header and redirects anonymous requests to the login page with a return address, else
 * dispatches normally. newModel() starts the template model with the session CSRF token, plugin
 * key and context path, which subclasses extend.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RequireLoggedInUserServlet extends HttpServlet {

    /**
     * Session attribute name under which the CSRF token is stored; the model also exposes it as
     * krb_token.
     */
    public final static String KRB_CSRF_TOKEN_ATTR = "krb_csrf_token";


    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;

    public RequireLoggedInUserServlet(final UserManager userManager, final LoginUriProvider loginUriProvider)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Cache-Control", "private, max-age=0, no-cache");

        final UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null)
        {
            redirectToLogin(request, response);
            return;
        }

        super.service(request, response);
    }

    /**
     * Builds the return target relative to the context path, for example context /jira, URI
     * /jira/plugins/servlet/x and query a=1 give /plugins/servlet/x?a=1. A URISyntaxException is
     * rethrown as a RuntimeException.
     */
    protected void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        try {
            String url = request.getRequestURI().substring(request.getContextPath().length());
            if (request.getQueryString() != null) {
                url += "?" + request.getQueryString();
            }
            URI returnUri = new URI(url);
            String location = loginUriProvider.getLoginUri(returnUri).toString();
            response.sendRedirect(location);
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * krb_token is null until a token has been placed in the session; calling getSession here
     * creates a session if none exists.
     */
    protected Map<String, Object> newModel(HttpServletRequest req) {
        final Map<String, Object> model = new HashMap<String, Object>();
        model.put("krb_token", req.getSession().getAttribute(KRB_CSRF_TOKEN_ATTR));
        new PluginKey();
        final String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        String contextPath = req.getContextPath();
        model.put("contextPath", contextPath);

        return model;
    }
}
