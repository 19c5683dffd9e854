/*
 * Admin page for remember-me cookies. doGet shows whether the plugin's remember-me cookie setting
 * is enabled and whether the host application can remove all remember-me tokens; doPost applies
 * the submitted action and redirects back.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.hostapp.HostApp;

@Scanned
public class RememberMeCookiesAction extends RequireAdminServlet {
    private final TemplateRenderer renderer;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;

    @Inject
    public RememberMeCookiesAction(RequireAdminServletDependencyBucket bucket){
        super(bucket);
        this.renderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.applicationProperties = bucket.getApplicationProperties();
        this.kerbConfManager = bucket.getKerbConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "dashboard");
        model.put("menuItem", "rememberme-cookies");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("remembermeCookieEnabled", kerbConfManager.isRemembermeCookieEnabled());
        model.put("supportsRemoveAllRememberMecookies", hostApp.supportsRemoveAllRememberMeTokens());


        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/rememberme-cookies.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The two actions are independent and keyed on which parameter the form sent, so one post
        // may do both. Removal also rechecks host support, so it never runs on a host that lacks
        // it.
        if(req.getParameter("removeAll") != null && hostApp.supportsRemoveAllRememberMeTokens() ){
            hostApp.removeAllRememberMeTokens();
        }
        if(req.getParameter("save-rememberme-cookies-setup") != null){
            // Checkbox semantics: only "on" enables the setting; an unchecked box sends no
            // parameter and disables it.
            kerbConfManager.setRemembermeCookieEnabled("on".equals(req.getParameter("remembermeCookieEnabled")));
        }
        // Redirect after the post, so a reload repeats neither action.
        resp.sendRedirect("rememberme-cookies");
    }
}
