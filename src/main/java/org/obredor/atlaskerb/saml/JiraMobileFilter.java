/*
 * In Jira only, this filter wraps the response so that text passed to the writer's
 * append(CharSequence) gets a script tag and a rendered saml-login template inserted before
 * "</body>". doFilter requires the entrypoint web resource and works out the manual-login flag
 * once per request, before the chain runs. Each getWriter call on the wrapper then builds an
 * InjectingPrintWriter that carries the context path, that flag and the current redirect delay.
 * Only append(CharSequence) is overridden; other write calls pass through unchanged, and on other
 * hosts the whole filter is a pass-through.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

@Scanned
public class JiraMobileFilter implements Filter {
    private final boolean isJira;
    private final IdpConfManager samlConfigManager;
    private final WebResourceManager webResourceManager;
    private final TemplateRenderer templateRenderer;
    private final HostApp hostApp;

    @Inject
    public JiraMobileFilter(@ComponentImport com.atlassian.sal.api.ApplicationProperties applicationProperties,
                            @ComponentImport TemplateRenderer templateRenderer,
                            @ComponentImport WebResourceManager webResourceManager,
                            IdpConfManager samlConfigManager,
                            HostAppFactory hostApp) {

        this.templateRenderer = templateRenderer;
        this.webResourceManager = webResourceManager;
        this.hostApp = hostApp.getInstance();
        this.samlConfigManager = samlConfigManager;
        // Decided once at construction and compared case-insensitively, so a display name of
        // "JIRA" or "Jira" both count.
        this.isJira = applicationProperties.getDisplayName().equalsIgnoreCase("jira");
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // On any other host the request and response go down the chain untouched, and no resource
        // is required.
        if (!isJira) {
            chain.doFilter(request, response);
            return;
        }

        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse resp = (HttpServletResponse) response;

        // The requirement is recorded before the chain runs, so it is in place before any page
        // output is produced.
        webResourceManager.requireResource(PluginKey.getPluginKey() + ":entrypoint-saml-login");

        // Evaluated once, before the chain, and captured by the anonymous wrapper below; every
        // writer for this request sees the same value.
        final boolean manualLogin = hostApp.shouldLoginManually(req, resp);

        chain.doFilter(request, new HttpServletResponseWrapper(resp) {
            @Override
            public PrintWriter getWriter() throws IOException {
                // A new injecting writer is made on each getWriter call. The redirect delay is
                // read from the config manager at that moment, not at construction.
                return new InjectingPrintWriter(super.getWriter(), req.getContextPath(), manualLogin, samlConfigManager.getRedirectProgressDelay());
            }
        });
    }

    @Override
    public void destroy() {
    }


    /**
     * Rewrites whatever is passed to append(CharSequence), inserting the login script and template
     * output in front of each "</body>" in that text.
     */
    private class InjectingPrintWriter extends PrintWriter {
        private final String contextPath;
        private final boolean manualLogin;
        private final int redirectDelay;

        public InjectingPrintWriter(PrintWriter writer, String contextPath, boolean manualLogin, int redirectDelay) {
            super(writer);
            this.contextPath = contextPath;
            this.manualLogin = manualLogin;
            this.redirectDelay = redirectDelay;
        }

        @Override
        public PrintWriter append(CharSequence csq) {
            StringWriter writer = new StringWriter();
            appendScript(writer, "no.obredor.kerberosauth.kerberosauth-plugin:entrypoint-saml-login/saml-login.js");
            try {
                Map<String, Object> model = new HashMap<>();
                model.put("shouldLoginManually", manualLogin);
                // The delay is passed as seconds text, so 3 becomes "3s".
                model.put("redirectProgressDelay", redirectDelay + "s");
                templateRenderer.render("templates/atlaskerb/saml-login.vm", model, writer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            String out = csq.toString();
            return super.append(out.replace("</body>", writer + "</body>"));
        }

        private void appendScript(StringWriter inject, String file) {
            // With context path "/jira" the src becomes "/jira/download/resources/" followed by
            // the file; an empty context path yields a path starting at "/download".
            String src = contextPath + "/download/resources/" + file;
            inject.append("<script src=\"").append(src).append("\"></script>");
        }
    }
}
