/*
 * Buffers the character output of the rest of the chain. For HTML responses that contain
 * "</body>", it inserts the ScriptInjector scripts and an inline layout script before that tag,
 * then writes the result to the real response with a recomputed content length. The SSO,
 * manual-login, redirect and email decisions are all taken from the request before the chain runs.
 * Output sent through the output stream bypasses the buffer and is left alone.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.util.ScriptInjector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefinedMobileLoginFilter implements Filter {
    /**
     * Built in the constructor rather than injected. Its init is never called here, so its
     * products set stays null and its product check always passes for this filter.
     */
    private final SSOScriptLoginHookCondition SSOScriptLoginHookCondition;
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Read once at construction, so later changes to the delay setting are not seen by this filter
     * instance.
     */
    private final int samlRedirectDelay;
    private final ScriptInjector scriptInjector;

    @Inject
    public RefinedMobileLoginFilter(@ComponentImport WebResourceManager webResourceManager,
                             @ComponentImport TemplateRenderer templateRenderer,
                             @ComponentImport HttpContext httpContext,
                             HostAppFactory hostAppFactory,
                             IdpConfManager idpConfManager,
                             KerbConfManager kerbConfManager) {
        this.hostApp = hostAppFactory.getInstance();
        this.kerbConfManager = kerbConfManager;
        SSOScriptLoginHookCondition = new SSOScriptLoginHookCondition(httpContext, hostAppFactory, idpConfManager);
        samlRedirectDelay = idpConfManager.getRedirectProgressDelay();
        scriptInjector = new ScriptInjector(webResourceManager, templateRenderer, kerbConfManager);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse resp = (HttpServletResponse) response;
        // All four inputs to the injected script are evaluated against the original request and
        // response before the chain runs.
        String emailFromHeader = ServiceDeskSignupFilter.getEmailFromHeader(req, kerbConfManager);
        boolean enableFederatedSSO = SSOScriptLoginHookCondition.shouldDoFederatedSSO(req);
        boolean manualLogin = hostApp.shouldLoginManually(req, resp);
        boolean shouldDisableRedirect = hostApp.shouldDisableRedirect(req);

        // The chain's writer output goes into an in-memory buffer; none of it reaches the client
        // until it is copied below.
        CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse) response);
        chain.doFilter(request, wrapper);
        // A body written through the output stream has already gone to the client as it came.
        if (wrapper.outputStreamUsed) {
            return;
        }

        // The real writer is obtained only after the chain has finished, and only when the buffer
        // was used.
        PrintWriter responseWriter = response.getWriter();
        // Only HTML gets the scripts; any other response, or one with no content type (a
        // redirect), is copied back as it came.
        if (wrapper.getContentType() != null && wrapper.getContentType().contains("text/html")) {
            CharArrayWriter charWriter = new CharArrayWriter();
            String originalContent = wrapper.toString();
            // The split point is "</body>". Without that tag the content is copied back as it
            // came.
            int bodyTagIndex = originalContent.indexOf("</body>");
            if (bodyTagIndex < 0) {
                responseWriter.write(originalContent);
                return;
            }
            charWriter.write(originalContent.substring(0,bodyTagIndex));
            // The injector gets the traditional-login flag, the federated-SSO, manual-login and
            // redirect flags, the delay and the header email, and its result is written as text.
            charWriter.write(scriptInjector.prepareInjectScript(kerbConfManager.isTraditionalLoginDisabled(), enableFederatedSSO, manualLogin, shouldDisableRedirect, samlRedirectDelay, emailFromHeader).toString());
          // After page load, on every DOM mutation this adds the "form-buttons" class to
          // workAccountForm and colours the first bar-fill element with the computed text colour
          // of loginMainButton.
          charWriter.write("<script>\n" +
                           "window.addEventListener(\"load\", function () {\n" +
                           "  if (\"MutationObserver\" in window) {\n" +
                           "    var obs = new MutationObserver(function (mutations, observer) {\n" +
                           "      console.log(\"Observed mutation design fix\");\n" +
                           "      var formNode = document.getElementById('workAccountForm');\n" +
                           "       formNode.classList.add(\"form-buttons\");\n" +
                           "       var bar = document.getElementsByClassName('bar-fill');\n" +
                           "      var button = document.getElementById('loginMainButton');" +
                           "      bar[0].style.backgroundColor = " +
                           "        window.getComputedStyle(button).getPropertyValue('color')\n" +
                           "    });      obs.observe(document.body, {childList: true, subtree: true});\n" +
                           "  }\n" +
                           "});\n" +
                           "</script>");
            // Everything from the first "</body>" onward, so only that first occurrence gets the
            // insertion.
            charWriter.write(originalContent.substring(bodyTagIndex));
            String alteredContent = charWriter.toString();
            // Length is counted in bytes of the response's character encoding.
            response.setContentLength(alteredContent.getBytes(response.getCharacterEncoding()).length);
            responseWriter.write(alteredContent);
        } else {
            // Non-HTML output is written back without touching its content length.
            responseWriter.write(wrapper.toString());
        }
    }

    @SuppressWarnings("NullableProblems")
    private class CharResponseWrapper extends HttpServletResponseWrapper {

        private final CharArrayWriter writer = new CharArrayWriter();
        private boolean outputStreamUsed;

        public CharResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() {
            return new PrintWriter(writer);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            // Only sets the flag; the stream itself is the real response's, so its bytes are not
            // buffered.
            outputStreamUsed = true;
            return super.getOutputStream();
        }

        @Override
        public String toString() {
            // Returns all the text written so far through any of the writers.
            return writer.toString();
        }

    }
    @Override
    public void init(FilterConfig filterConfig) {
    }


    @Override
    public void destroy() {
    }
}
