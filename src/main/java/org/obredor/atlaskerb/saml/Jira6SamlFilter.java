/*
 * Filter that adds the SAML login widget to the gadget login page when the request's url parameter
 * contains gadgets/login.xml, licensing is valid and at least one provider is active. It builds
 * the script tags, stylesheet links, a contextPath variable and the rendered saml-login template
 * into one string. It then wraps the response so text written through getWriter has that string
 * placed before "</body>". Any other request passes down the chain untouched.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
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

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;

@Scanned
public class Jira6SamlFilter implements Filter {
	private final TemplateRenderer templateRenderer;
	private final IdpConfManager idpConfManager;
	private final KerbConfManager kerbConfManager;

	@Inject
	public Jira6SamlFilter(
		@ComponentImport TemplateRenderer templateRenderer,
		IdpConfManager idpConfManager,
		KerbConfManager kerbConfManager
	) {
		this.templateRenderer = templateRenderer;
		this.idpConfManager = idpConfManager;
		this.kerbConfManager = kerbConfManager;
	}

	@Override
	public void init(FilterConfig filterConfig) { }

	/**
	 * The file is a resource key under the context path's download/resources URL, inserted without
	 * escaping.
	 */
	private void appendScript(StringWriter inject, String contextPath, String file) {
		String src = contextPath + "/download/resources/" + file;
		inject.append("<script src=\"").append(src).append("\"></script>");
	}

	private void appendLink(StringWriter inject, String contextPath, String file) {
		String src = contextPath + "/download/resources/" + file;
		inject.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(src).append("\">");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String url = req.getParameter("url");

		if (url != null
			&& url.contains("gadgets/login.xml")
			&& idpConfManager.isLicenseValid()
			&& idpConfManager.countActiveProviders() != 0
		) {
			// The whole snippet is built before the chain runs, so the wrapped writer only has to
			// splice in a finished string.
			StringWriter inject = new StringWriter();
			appendScript(inject, req.getContextPath(), PluginKey.getPluginKey() + ":entrypoint-saml-login/saml-login.js");
			appendScript(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-dropdown2/dropdown2.js");
			appendLink(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-buttons/aui-buttons.css");
			appendLink(inject, req.getContextPath(), "com.atlassian.auiplugin:aui-dropdown2/dropdown2.css");
			inject.append("<script>window.contextPath = \"").append(req.getContextPath()).append("\";</script>");

			Map<String, Object> model = new HashMap<>();
			model.put("samlLoginUsernamePlaceholder", kerbConfManager.getSamlLoginUsernamePlaceholder());
			model.put("nextButtonText", kerbConfManager.getNextButtonText());
			model.put("usernameFieldText", kerbConfManager.getUsernameFieldText());
			model.put("idpListTitleText", kerbConfManager.getIdpListTitleText());
			model.put("shouldLoginManually", false);
			// The delay gets a seconds suffix, so a delay of 3 becomes "3s".
			model.put("redirectProgressDelay", idpConfManager.getRedirectProgressDelay() + "s");
			templateRenderer.render("templates/atlaskerb/saml-login.vm", model, inject);

			// The wrapper creates one PrintWriter on first use and returns the same one
			// afterwards, so repeated getWriter calls share it. Output through getOutputStream is
			// not changed.
			chain.doFilter(req, new HttpServletResponseWrapper(resp) {
				PrintWriter w;

				@Override
				public PrintWriter getWriter() throws IOException {
					if (w == null) {
						w = new PrintWriter(super.getWriter()) {
							@Override
							public void write(String s) {
								// The replacement runs on each string given to write(String) on
								// its own, so only a "</body>" contained whole in one call is
								// found, and every occurrence in that call is replaced.
								super.write(s.replace( "</body>", inject + "</body>"));
							}
						};
					}
					return w;
				}
			});

			return;
		}

		// Without the match conditions, the original request and response go on unwrapped.
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() { }
}
