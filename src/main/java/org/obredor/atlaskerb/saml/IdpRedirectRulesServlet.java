/*
 * Shows and saves the redirect rules of one identity provider. GET loads the provider by the
 * request's id, adds global login settings and a check across all enabled providers for policies
 * that override the others, then renders the redirect-rules template. POST copies the stored
 * configuration into a builder and sets the redirect policy, visibility, auto-redirect flags,
 * matched directories and redirect groups from the form. It saves the configuration, stores three
 * global settings and answers with a redirect to the redirect-rules page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

@Scanned
public class IdpRedirectRulesServlet extends RequireAdminServlet {

	private final IdpConfManager idpConfManager;
	private final KerbConfManager kerbConfManager;
	private final ApplicationProperties applicationProperties;
	private final UserLookupService userLookupService;
	private final HostApp hostApp;

	private final Set<String> tabs = new HashSet<String>(Arrays.asList("location", "accounts", "domains", "idpsetup"));

	@Inject
	public IdpRedirectRulesServlet(RequireAdminServletDependencyBucket bucket) {
		super(bucket);
		this.idpConfManager = bucket.getIdpConfManager();
		this.kerbConfManager = bucket.getKerbConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
		this.userLookupService = bucket.getUserLookupService();
		this.hostApp = bucket.getHostAppFactory().getInstance();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		renderPage(req, resp, newModel(req));
	}

	private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
		resp.setContentType("text/html");

		String id = IdpConfManager.IdpServletUtil.getId(req);

		// These entries come from global settings and the full provider list, not from the
		// requested provider, so they are put before the 404 check.
		model.put("isJsdInstalled", kerbConfManager.isJsdInstalled());

		IdpConfiguration configuration = idpConfManager
				.getIdentityProviderById(id);

		model.put("redirectProgressDelay", idpConfManager.getRedirectProgressDelay());
		model.put("usernamePasswordLinkEnabled", idpConfManager.getUsernamePasswordLinkEnabled());
		model.put("loginEnabledForJSD", idpConfManager.getLoginEnabledForJSD());
		model.put("multipleProviders", idpConfManager.getIdentityProviders().size() > 1);

		if (configuration == null) {
			resp.sendError(404);
			return;
		}

		// Only enabled providers are examined. A provider is exclusive when its policy is HARD or
		// ALL, and active non-exclusive when its policy is neither NONE nor exclusive. For
		// example, enabled A (HARD), B (KNOWN_DOMAIN) and C (NONE) give exclusive [A] and active
		// non-exclusive [B], so warningUnusedActiveConfigurations is set with B listed; a second
		// HARD or ALL provider would also set warningMultipleExclusiveConfigurations.
		List<IdpConfiguration.RedirectPolicy> exclusiveRedirectPolicies = Arrays.asList(IdpConfiguration.RedirectPolicy.HARD, IdpConfiguration.RedirectPolicy.ALL);
		Collection<IdpConfiguration> idpConfigurations = idpConfManager.getIdentityProviders()
				.stream().filter(config -> config.isEnabled()).collect(Collectors.toList());
		List<IdpConfiguration> exclusiveConfigurations = idpConfigurations.stream()
				.filter(config -> exclusiveRedirectPolicies.contains(config.getRedirectPolicy()))
				.collect(Collectors.toList());
		List<IdpConfiguration> activeNonExclusiveConfigurations = idpConfigurations.stream()
				.filter(config -> {
					if (config.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.NONE)  {
						return false;
					}
					return !exclusiveConfigurations.contains(config);
				})
				.collect(Collectors.toList());
		// Both warnings need at least one exclusive provider; with none, active non-exclusive
		// providers produce no warning.
		if (exclusiveConfigurations.size() > 0) {
			model.put("exclusiveConfigurations", exclusiveConfigurations);
			if(exclusiveConfigurations.size() > 1) {
				model.put("warningMultipleExclusiveConfigurations", true);
			}
			if(activeNonExclusiveConfigurations.size() > 0) {
				model.put("warningUnusedActiveConfigurations", true);
				model.put("activeNonExclusiveConfigurations", activeNonExclusiveConfigurations);
			}
		}

		model.put("topMenu", "SAML");
		model.put("menuItem", "redirect-rules");
		model.put("idp", configuration);
		model.put("displayName", applicationProperties.getDisplayName());
		model.put("knownDomains", configuration.getKnownDomains());

		model.put("multipleDomains", configuration.getKnownDomains().size() > 1);
		model.put("matchedUserDirectoryIds", configuration.getMatchedUserDirectoryIds());
		model.put("userDirectories", userLookupService.getActiveUserDirectories());
		model.put("redirectGroups", idpConfManager.commaSeparated(configuration.getRedirectGroups()));

		model.put("noRedirectSsoUrl", hostApp.getLoginPage() + "?noredirectsso");
		model.put("noSsoUrl", hostApp.getLoginPage() + "?nosso");

		getTemplateRenderer().render(
				"templates/saml/saml-idp-redirect-rules.vm", model,
				resp.getWriter());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		String id = IdpConfManager.IdpServletUtil.getId(req);
		// A missing redirectPolicy falls back to ALL; a value that is not a constant name makes
		// valueOf below throw IllegalArgumentException.
		String redirectPolicyString = req.getParameter("redirectPolicy");
		if (redirectPolicyString == null) {
			redirectPolicyString = IdpConfiguration.RedirectPolicy.ALL.name();
		}

		IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfManager
				.getIdentityProviderById(id));


		IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(redirectPolicyString);
		builder.setRedirectPolicy(redirectPolicy);
		// Checkboxes are read by presence: any value counts as checked, and an unchecked box,
		// which browsers do not submit, counts as false.
		builder.setVisible(req.getParameter("visible") != null);
		// knownAutoRedirect and sendLoginHint are only set from the form for these three policies;
		// with any other policy this request does not set them.
		if (redirectPolicy == IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN
				|| redirectPolicy == IdpConfiguration.RedirectPolicy.USER_DIRECTORY
				|| redirectPolicy == IdpConfiguration.RedirectPolicy.USER_GROUP) {
			builder.setKnownAutoRedirect(req.getParameter("knownAutoRedirect") != null);
			builder.setSendLoginHint(req.getParameter("sendLoginHint") != null);
		}

		// The directory set is rebuilt over the active directories only, checking a field named
		// directory_ plus each id, so ids of inactive directories are dropped from the saved
		// configuration. The LinkedHashSet keeps the lookup service's order.
		Set<Long> matching = new LinkedHashSet<Long>();
		for(Directory directory : userLookupService.getActiveUserDirectories()) {
			if(req.getParameter("directory_" + directory.getId()) != null) {
				matching.add(directory.getId());
			}
		}
		builder.setMatchedUserDirectoryIds(matching);

		String redirectGroupsParam = req.getParameter("redirectGroups");
		Set<String> redirectGroups = SamlXmlParser.parseSet(redirectGroupsParam);
		builder.setRedirectGroups(redirectGroups);

		// The provider is saved first; the three settings after it are stored on the manager
		// without a provider id.
		idpConfManager.updateIdpConfiguration(builder.build());

		// These two flags are on only for the exact, case-sensitive value on; a missing parameter
		// gives false.
		idpConfManager.setUsernamePasswordLinkEnabled(StringUtils.equals("on", req.getParameter("usernamePasswordLinkEnabled")));

		idpConfManager.setLoginEnabledForJSD(StringUtils.equals("on", req.getParameter("loginEnabledForJSD")));

		idpConfManager.setRedirectProgressDelay(req.getParameter("redirectProgressDelay"));

		// The request's backUrl and backLinkDescription go through HttpUrlUtils.buildQueryString
		// onto a relative redirect, so the redirected page can keep the same back link.
		StringBuffer queryString = new StringBuffer();
		HttpUrlUtils.buildQueryString(queryString, "backUrl", req);
		HttpUrlUtils.buildQueryString(queryString, "backLinkDescription", req);
		resp.sendRedirect("redirect-rules" + queryString);
	}
}
