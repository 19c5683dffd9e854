/*
 * Serves the admin page for one identity provider's just-in-time user settings, keyed by the id
 * that IdpServletUtil reads from the request. GET loads that configuration, answers 404 if it is
 * absent, and fills the template model with the user policies, the profile-key mapping, the
 * eligible directories and the matching connectors. POST changes the stored configuration only for
 * the editUserLookupSettings action. It copies the stored configuration into a builder and
 * overwrites it from the form's checkboxes, text fields, prefixed profile fields and optional
 * directory id. Every POST ends in a redirect, either to the service provider's evaluate-test URL
 * or back to the jit page.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpJITServlet extends RequireAdminServlet {

	/**
	 * Each profile key's form field is named with this prefix plus the key, so "phone" becomes
	 * "profile-phone". renderPage hands the prefix to the template and doPost reads fields back
	 * with it, so both sides must use the same value.
	 */
	private static final String USER_PROFILE_PREFIX = "profile-";

	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;
	private final HostApp hostApp;
	private final Logger log = LoggerFactory.getLogger(IdpJITServlet.class);
	private final ConnectorConfManager connectorConfManager;
	private final ScimConfManager scimConfManager;

	public IdpJITServlet(RequireAdminServletDependencyBucket bucket) {
		super(bucket);
		idpConfManager = bucket.getIdpConfManager();
		applicationProperties = bucket.getApplicationProperties();
		hostApp = bucket.getHostAppFactory().getInstance();
		connectorConfManager = bucket.getConnectorConfManager();
		scimConfManager = bucket.getScimConfManager();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		renderPage(req, resp, newModel(req));
	}

	private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
		resp.setContentType("text/html");
		// The configuration is fetched from the request id, so the page renders the entry as stored
		// now.
		final IdpConfiguration configuration = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(req));
		// An id that matches no stored provider gets a 404 before anything goes into the model.
		if (configuration == null) {
			resp.sendError(404);
			return;
		}

		final List<String> userProfileKeys = hostApp.getUserProfileKeys().toJavaList();
		final Map<String, String> userProfileKeyMap = configuration.getUserProfileKeyMap();

		// Add empty fields for all user profile keys not in the mapping
		for (String key : hostApp.getUserProfileKeys().toJavaList()) {
			if (!userProfileKeyMap.containsKey(key)) {
				userProfileKeyMap.put(key, "");
			}
		}

		// This is true only when anonymous browsing is enabled and the policy for users who are
		// not found is CREATE. It reaches the template as an info flag.
		final boolean authenticatedAnonymousBrowsingAndCreateEnabledSimultaneously = configuration.isAuthenticatedAnonymousBrowsingEnabled() && configuration.getUserNotFoundPolicy().equals(IdpConfiguration.UserNotFoundPolicy.CREATE);
		model.put("infoAuthenticatedAnonymousBrowsingEnabled", authenticatedAnonymousBrowsingAndCreateEnabledSimultaneously);

		model.put("idp", configuration);
		// -1 stands for "no JIT directory set", so the template has a plain number to compare
		// directory ids against.
		model.put("jitDirectory", configuration.getJitDirectory().orElse(-1L));
		model.put("displayName", applicationProperties.getDisplayName());
		model.put("canAddUser", hostApp.canAddUser());

		model.put("userProfilePrefix", USER_PROFILE_PREFIX);
		model.put("userProfileKeys", userProfileKeys);
		model.put("userProfileKeyMap", userProfileKeyMap);

		// Exclude SCIM-enabled directories from the possible JIT directory list
		final Set<Directory> writableUserDirectories = hostApp.getWritableUserDirectories();
		// A writable directory is kept only when its id is not among the SCIM directories' ids,
		// and the SCIM list is fetched again for each directory. The full set and the filtered set
		// both go into the model.
		final Set<Directory> possibleJitUserDirectories = io.vavr.collection.List.ofAll(writableUserDirectories)
				.filter(d -> !scimConfManager.getScimDirectories().map(ScimDirectory::getDirectoryId).contains(d.getId()))
				.toJavaSet();

		model.put("writableUserDirectories", writableUserDirectories);
		model.put("possibleJitUserDirectories", possibleJitUserDirectories);

		model.put("topMenu", "SAML");
		model.put("menuItem", "jit");

		model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(configuration.getKind()));

		getTemplateRenderer().render("templates/saml/idp-jit.vm", model, resp.getWriter());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		final String id = IdpConfManager.IdpServletUtil.getId(req);
		final String action = req.getParameter("action");

		// Any other action, or none, skips saving and goes straight to the redirect below.
		if ("editUserLookupSettings".equals(action)) {
			final IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy;
			// Checkbox rule: any non-empty value selects CREATE, and an absent or empty parameter
			// gives REJECT. The update and activate policies below follow the same rule.
			if (StringUtils.isNotEmpty(req.getParameter("createJITUsers"))) {
				userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.CREATE;
			} else {
				userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;
			}

			final IdpConfiguration.UserUpdatePolicy userUpdatePolicy;
			if (StringUtils.isNotEmpty(req.getParameter("updateJITUsers"))) {
				userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.UPDATE;
			} else {
				userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.NONE;
			}

			final IdpConfiguration.UserActivatePolicy userActivatePolicy;
			if (StringUtils.isNotEmpty(req.getParameter("activateJITUsers"))) {
				userActivatePolicy = IdpConfiguration.UserActivatePolicy.ACTIVATE;
			} else {
				userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;
			}

			// trimToNull turns blank input into null, so clearing a field stores no custom
			// attribute.
			final String customNameAttribute = StringUtils.trimToNull(req.getParameter("customNameAttribute"));

			final String customEmailAttribute = StringUtils.trimToNull(req.getParameter("customEmailAttribute"));

			// Each profile key maps to its field name "profile-<key>" and then to the submitted
			// value, with a missing parameter becoming "". Blank values are dropped, so
			// profile-phone="  " leaves "phone" out of the saved mapping.
			final Map<String, String> userProfileKeyMapping = hostApp.getUserProfileKeys()
					.toMap(
							profileKey -> profileKey,
							profileKey -> USER_PROFILE_PREFIX + profileKey
					)
					.mapValues(req::getParameter)
					.mapValues(Option::of)
					.mapValues(maybeVal -> maybeVal.getOrElse(""))
					.filterValues(StringUtils::isNotBlank)
					.toJavaMap();

			// Starting from the stored configuration keeps every field this form does not submit.
			final IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfManager.getIdentityProviderById(id));

			builder.setUserNotFoundPolicy(userNotFoundPolicy);
			builder.setUserUpdatePolicy(userUpdatePolicy);
			builder.setUserUpdatePolicy(userUpdatePolicy);
			builder.setUserActivatePolicy(userActivatePolicy);
			builder.setCustomNameAttribute(customNameAttribute);
			builder.setCustomEmailAttribute(customEmailAttribute);
			builder.setUserProfileKeyMapping(userProfileKeyMapping);

			// An absent parameter turns into a failed Try, and so does a value that Long.parseLong
			// rejects. Either way the message is logged and the setter is skipped, so the builder
			// keeps the stored directory.
			Option.of(req.getParameter("JITDirectory"))
					.toTry()
					.mapTry(Long::parseLong)
					.onFailure(throwable -> log.error(throwable.getMessage()))
					.peek(builder::setJitDirectory);

			idpConfManager.updateIdpConfiguration(builder.build());
		}

		// With a "test" parameter the admin is sent to the evaluate-test URL with ?id=<test>, and
		// otherwise back to the relative "jit" page.
		final String testId = req.getParameter("test");
		if (testId != null) {
			resp.sendRedirect(idpConfManager.getServiceProviderEvaluateTestUrl(req, id) + "?id=" + testId);
		} else {
			resp.sendRedirect("jit");
		}
	}
}
