/*
 * Lists configured identity providers and unfinished wizard drafts for admins, and handles removal
 * and enable toggling. GET builds the model from the provider manager: draft summaries, license,
 * redirect-policy warnings and a directory map. It then renders it together with two nested helper
 * objects that the template calls. POST applies any removeIdp, removeDraft and toggle-enabled-idp
 * parameters in that order, so one request may do all three. It then redirects to the dashboard
 * when no providers and no drafts remain, and otherwise to the list.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.utils.DateTimeUtil;

@Scanned
public class IdpsConfigServlet extends RequireAdminServlet {
	private final TemplateRenderer templateRenderer;
	private final KerbConfManager kerbConfManager;
	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;
	private final UserLookupService userLookupService;

	@Inject
	public IdpsConfigServlet(
		RequireAdminServletDependencyBucket bucket
	) {
		super(bucket);
		this.templateRenderer = bucket.getTemplateRenderer();
		this.kerbConfManager = bucket.getKerbConfManager();
		this.idpConfManager = bucket.getIdpConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
		this.userLookupService = bucket.getUserLookupService();
	}

	/**
	 * Reduces each draft to name, timestamp and id from its commonWizardState, skipping empty
	 * drafts and drafts whose state is missing or empty. A missing or blank display name becomes
	 * "Unnamed draft". A timestamp that DateTimeUtil cannot format is kept as the raw string. A
	 * draft whose id ends up empty is dropped. For example, a state with display_name " " and
	 * idp_id "x" gives name "Unnamed draft", timestamp as above and id "x".
	 */
	private Collection<JSONObject> convertToSafeDrafts(Collection<JSONObject> drafts) {
		return List.ofAll(drafts)
			.filter(draft -> !draft.isEmpty())
			.map(draft -> draft.optJSONObject("commonWizardState"))
			.filter(commonWizardState -> commonWizardState != null && !commonWizardState.isEmpty())
			.map(commonWizardState -> {
				String name = commonWizardState.optString("display_name", "Unnamed draft");
				name = StringUtils.isBlank(name) ? "Unnamed draft" : name;

				String timestamp = commonWizardState.optString("timestamp", "");
				String formattedTimestamp = DateTimeUtil.getDateTimeString(timestamp).getOrElse(timestamp);

				String id = commonWizardState.optString("idp_id", "");

				JSONObject draft = new JSONObject();
				draft.put("name", name);
				draft.put("timestamp", formattedTimestamp);
				draft.put("id", id);

				return draft;
			})
			.filter(safeDraft -> !safeDraft.getString("id").isEmpty())
			.asJava();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html");

		// Called before any provider or draft getter, so the model is built after it.
		idpConfManager.readState();

		Map<String, Object> model = newModel(req);

		model.put("menuItem", "providerList");
		model.put("topMenu", "SAML");
		model.put("providerKinds", IdpConfiguration.Kind.values());
		model.put("providers", idpConfManager.getIdentityProviders());
		model.put("drafts", convertToSafeDrafts(idpConfManager.getDrafts()));
		model.put("displayName", applicationProperties.getDisplayName());
		model.put("idpConfManager", idpConfManager);
		model.put("samlEnabled", idpConfManager.isSamlEnabled());

		model.put("dateUtils", new DateUtils());
		model.put("dateTool", new DateTool());
		model.put("samlUtils", new SamlUtils(idpConfManager, req));

		// The license is added only when one is defined, so the template must cope with it being
		// absent.
		if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
			model.put("license", kerbConfManager.getLicenseManager().getLicense().get());
		}

		// HARD and ALL are the policies counted as exclusive.
		java.util.List<IdpConfiguration.RedirectPolicy> exclusiveRedirectPolicies = Arrays.asList(
			IdpConfiguration.RedirectPolicy.HARD,
			IdpConfiguration.RedirectPolicy.ALL
		);

		// Only enabled providers take part in the warning checks below.
		Collection<IdpConfiguration> idpConfigurations = idpConfManager.getIdentityProviders().stream()
			.filter(IdpConfiguration::isEnabled)
			.collect(Collectors.toList());

		java.util.List<IdpConfiguration> exclusiveConfigurations = idpConfigurations.stream()
			.filter(config -> exclusiveRedirectPolicies.contains(config.getRedirectPolicy()))
			.collect(Collectors.toList());

		// Enabled providers that redirect (policy not NONE) without being exclusive.
		java.util.List<IdpConfiguration> activeNonExclusiveConfigurations = idpConfigurations.stream()
			.filter(config -> {
				if (config.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.NONE) {
					return false;
				} else {
					return !exclusiveConfigurations.contains(config);
				}
			})
			.collect(Collectors.toList());

		// Warnings appear only when at least one exclusive provider exists. For example, one HARD
		// provider plus one enabled provider whose policy is neither NONE, HARD nor ALL gives no
		// multiple warning but sets warningUnusedActiveConfigurations.
		if (exclusiveConfigurations.size() > 0) {
			model.put("exclusiveConfigurations", exclusiveConfigurations);

			if (exclusiveConfigurations.size() > 1) {
				model.put("warningMultipleExclusiveConfigurations", true);
			}

			if (activeNonExclusiveConfigurations.size() > 0) {
				model.put("warningUnusedActiveConfigurations", true);
				model.put("activeNonExclusiveConfigurations", activeNonExclusiveConfigurations);
			}
		}

		model.put("directoryById", directoryById(userLookupService.getActiveUserDirectories()));

		templateRenderer.render("templates/idps-main.vm", model, resp.getWriter());
	}

	/**
	 * Keyed by directory id; if two entries share an id, the later one replaces the earlier.
	 */
	private Map<Long, Directory> directoryById(java.util.List<Directory> activeUserDirectories) {
		Map<Long, Directory> directories = new HashMap<>();
		for (Directory directory : activeUserDirectories) {
			directories.put(directory.getId(), directory);
		}
		return directories;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String removeIdp = req.getParameter("removeIdp");

		if (removeIdp != null) {
			idpConfManager.removeIdentityProvider(removeIdp);
			// A provider may have no draft; if removing it throws, the error is ignored and the
			// later actions and the redirect still run.
			try {
				idpConfManager.removeDraft(removeIdp);
			} catch (Exception ignored) {
				// the draft could not be removed; the provider is gone, so go on
			}
		}

		String removeDraft = req.getParameter("removeDraft");
		// Handled independently of removeIdp, so it also runs when both parameters are sent.
		if (removeDraft != null) {
			idpConfManager.removeDraft(removeDraft);
		}

		String toggleEnabled = req.getParameter("toggle-enabled-idp");
		if (toggleEnabled != null) {
			IdpConfiguration existing = idpConfManager.getIdentityProviderById(toggleEnabled);
			// The builder copies the stored provider, so only the enabled flag changes.
			IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(existing);
			builder.setEnabled(!existing.isEnabled());
			idpConfManager.updateIdpConfiguration(builder.build());
		}

		// Both redirect targets are relative to the current path.
		if (idpConfManager.getIdentityProviders().isEmpty() && idpConfManager.getDrafts().isEmpty()) {
			resp.sendRedirect("dashboard");
		} else {
			resp.sendRedirect("providers");
		}
	}

	/**
	 * daysUntil truncates toward zero, so 36 hours ahead gives 1 and 12 hours ago gives 0; dates
	 * more than a day past give negative counts.
	 */
	public static class DateUtils {
		public long daysUntil(Date date) {
			long diff = date.getTime() - System.currentTimeMillis();
			return diff / (1000 * 60 * 60 * 24);
		}
	}

	/**
	 * Binds the current request so the template can build per-provider login and test URLs.
	 */
	public static class SamlUtils {
		private final IdpConfManager idpConfManager;
		private final HttpServletRequest req;

		public SamlUtils(IdpConfManager idpConfManager, HttpServletRequest req) {
			this.idpConfManager = idpConfManager;
			this.req = req;
		}

		public String getLoginUrl(SamlIdpConfiguration configuration) {
			return idpConfManager.getServiceProviderLoginUrl(req, configuration.getId());
		}

		public String getTestUrl(SamlIdpConfiguration configuration) {
			return idpConfManager.getServiceProviderTestUrl(req, configuration.getId());
		}

		public String knownDomainList(Set<String> domains) {
			StringBuilder sb = new StringBuilder();

			Iterator<String> iterator = domains.iterator();
			while (iterator.hasNext()) {
				String domain = iterator.next();
				sb.append("@").append(domain);
				if (iterator.hasNext()) {
					sb.append(" or ");
				}
			}

			return sb.toString();
		}
	}
}
