/*
 * Serves the admin page for one identity provider's username policy, known domains and
 * hosted-domain flag. GET looks the provider up by request id, answers 404 if it is missing, and
 * renders the stored domains as one comma-separated string. POST parses the policy name, the comma
 * list and the checkbox into a builder seeded from the stored configuration, saves it, and
 * redirects back to the domains page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class IdpKnownDomainsServlet extends RequireAdminServlet {
	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;

	/**
	 * Only these names become activeTab. Any other value, or no tab at all, leaves activeTab
	 * unset.
	 */
	private final Set<String> tabs = new HashSet<>(Arrays.asList("location", "accounts", "domains", "idpsetup"));


	@Inject
	public IdpKnownDomainsServlet(
		RequireAdminServletDependencyBucket bucket
	) {
		super(bucket);
		this.idpConfManager = bucket.getIdpConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		renderPage(req, resp, newModel(req));
	}

	private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {

		resp.setContentType("text/html");

		String id = IdpConfManager.IdpServletUtil.getId(req);
		IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

		if(configuration == null) {
			resp.sendError(404);
			return;
		}

		final String tab = req.getParameter("tab");
		if(tab != null && this.tabs.contains(tab)) {
			model.put("activeTab", tab);
		}

		model.put("topMenu", "SAML");
		model.put("menuItem", "domains");
		model.put("idp", configuration);
		model.put("ssoProtocol", configuration.getProtocol());
		model.put("displayName", applicationProperties.getDisplayName());
		// The domains go to the text field as one comma-joined string, and parseSet splits the
		// edited string back on commas.
		model.put("allowedDomains", idpConfManager.commaSeparated(configuration.getKnownDomains()));
		model.put("hostedDomainEnabled", configuration.isHostedDomain());

		getTemplateRenderer().render("templates/saml/saml-idp-known-domains.vm", model, resp.getWriter());

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String id = IdpConfManager.IdpServletUtil.getId(req);
		IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);

		final String usernamePolicyParam = req.getParameter("usernamePolicy");
		// valueOf needs the exact constant name, so a missing or unknown usernamePolicy throws
		// before anything is saved.
		final IdpConfiguration.UsernamePolicy usernamePolicy = IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyParam);

		String knownDomainsParam = req.getParameter("knownDomains");
		LinkedHashSet<String> knownDomains = parseSet(knownDomainsParam);

		// A ticked checkbox sends "on", and anything else, including absence, turns the hosted
		// domain off.
		boolean hostedDomainEnabled = "on".equals(req.getParameter("hostedDomainEnabled"));

		final IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);
		builder.setUsernamePolicy(usernamePolicy);
		builder.setKnownDomains(knownDomains);
		builder.setHostedDomain(hostedDomainEnabled);

		// The backUrl and backLinkDescription request parameters go through HttpUrlUtils into this
		// buffer, which is appended to the redirect target.
		StringBuffer queryString = new StringBuffer();
		HttpUrlUtils.buildQueryString(queryString, "backUrl", req);
		HttpUrlUtils.buildQueryString(queryString, "backLinkDescription", req);

		idpConfManager.updateIdpConfiguration(builder.build());
		resp.sendRedirect("domains" + queryString);
	}

	/**
	 * Splits on commas, trims each entry and drops empty ones. The LinkedHashSet keeps first-seen
	 * order and removes duplicates, so " a.com, ,b.com,a.com" gives [a.com, b.com], and null gives
	 * an empty set.
	 */
	private LinkedHashSet<String> parseSet(String defaultGroupsParam) {
		LinkedHashSet<String> defaultGroups = new LinkedHashSet<>();
		if(defaultGroupsParam != null) {
			for(String g : defaultGroupsParam.split(",")) {
				g = g.trim();
				if(!g.isEmpty()) {
					defaultGroups.add(g);
				}
			}
		}
		return defaultGroups;
	}
}
