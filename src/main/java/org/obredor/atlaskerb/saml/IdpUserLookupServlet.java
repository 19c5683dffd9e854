/*
 * Serves the admin page that sets how one identity provider's users are looked up, and previews
 * its regex username rewriting. GET and POST both end in renderPage, which loads the provider
 * named by the request id and runs its stored regex pairs over a fixed sample address so the page
 * can show each rule's result. A POST that carries checkTransformation is answered with JSON built
 * from the form's unsaved regex rows and test text, and nothing is saved. Any other POST with
 * action editUserLookupSettings copies the stored configuration into a builder, overlays the
 * submitted fields and stores the result before the page is rendered again. Regex rows arrive as
 * numbered parameter pairs read by processRegexTuples.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.regextranformation.RegexTransformationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class IdpUserLookupServlet extends RequireAdminServlet {
	private static final Logger log = LoggerFactory.getLogger(IdpUserLookupServlet.class);

	/**
	 * Sample input for the preview on page render only; the JSON check uses the text the admin
	 * typed instead.
	 */
	private static final String JOHN_DOE_EXAMPLE_COM = "john.doe@example.com";

	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;

	private final HostApp hostApp;

	@Inject
	public IdpUserLookupServlet(
		RequireAdminServletDependencyBucket bucket
	) {
		super(bucket);
		idpConfManager = bucket.getIdpConfManager();
		applicationProperties = bucket.getApplicationProperties();
		// The host app is resolved once at construction; canAddUser is still asked on each render.
		hostApp = bucket.getHostAppFactory().getInstance();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		renderPage(req, resp, newModel(req));
	}

	private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
		resp.setContentType("text/html");

		final String requestId = IdpConfManager.IdpServletUtil.getId(req);
		final IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);
		// An unknown id ends the request with 404 before the model is filled or the template is
		// touched.
		if (configuration == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		JSONArray regexTransformations = new JSONArray();

		final List<Pair<String, String>> regexTuples = configuration.getUserTransformationRegexes();
		// Each stored pair is applied to the sample address, and each result is serialised into
		// one JSON array that the template receives as a string.
		List<RegexTransformationResult> validations = UserMappingUtils.regexTransformations(JOHN_DOE_EXAMPLE_COM, regexTuples);

		validations.forEach(result -> regexTransformations.put(result.toJson()));

		// An empty result, meaning no rule matched the sample, is shown as the literal text "<no
		// match>".
		Optional<String> transformedUsername = UserMappingUtils.transformUsername(JOHN_DOE_EXAMPLE_COM, regexTuples);

		model.put("regexTransformationsWithHtml", regexTransformations.toString());
		model.put("userPrincipalName", JOHN_DOE_EXAMPLE_COM);
		model.put("regexTuples", regexTuples); 
		// The enum names go in as strings so the template can compare them with
		// selectedUserLookupTransform.
		model.put("noTransformation", IdpConfiguration.UserLookupTransform.NONE.toString());
		model.put("namePartTransformation", IdpConfiguration.UserLookupTransform.NAME_PART.toString());
		model.put("regexTransformation", IdpConfiguration.UserLookupTransform.REGEX.toString());
		model.put("selectedUserLookupTransform", configuration.getUserLookupTransform().toString());
		model.put("transformedUsername", transformedUsername.orElse("<no match>"));

		model.put("topMenu", "SAML");
		model.put("menuItem", "userLookupSettings");
		model.put("usernameAttributes", IdpConfiguration.UsernameAttribute.values());
		model.put("customUsernameAttributeName", configuration.getCustomUsernameAttributeName());

		model.put("idp", configuration);
		model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
		model.put("serviceURL", idpConfManager.getServiceProviderLoginUrl(req, requestId));
		model.put("testingURL", idpConfManager.getServiceProviderTestUrl(req, requestId));
		model.put("metadataURL", idpConfManager.getServiceProviderMetadataUrl(req, requestId));
		model.put("displayName", applicationProperties.getDisplayName());
		model.put("canAddUser", hostApp.canAddUser());
		model.put("defaultGroups", idpConfManager.commaSeparated(configuration.getDefaultGroups()));
		model.put("serverName", req.getServerName());
		// Passed through as given, so it is null when the parameter is absent.
		model.put("test", req.getParameter("test"));

		getTemplateRenderer().render("templates/saml/saml-idp-user-lookup.vm", model, resp.getWriter());
	}

	/**
	 * Reads pairs regexLookupN and regexReplacementN from N = 0 upward and stops at the first N
	 * where either one is missing. For example, with lookup0, replacement0 and lookup1 present but
	 * replacement1 absent, one pair is returned. Blank values are kept here; the save path in
	 * doPost filters them.
	 */
	private io.vavr.collection.List<Tuple2<String, String>> processRegexTuples(HttpServletRequest req) {
		int rowNumber = 0;
		io.vavr.collection.List<Tuple2<String, String>> inputRegexTuples = io.vavr.collection.List.empty();
		String regexLookup = req.getParameter("regexLookup" + rowNumber);
		String regexReplacement = req.getParameter("regexReplacement" + rowNumber);
		while (regexLookup != null && regexReplacement != null) {
			inputRegexTuples = inputRegexTuples.append(Tuple.of(regexLookup, regexReplacement));
			rowNumber++;
			regexLookup = req.getParameter("regexLookup" + rowNumber);
			regexReplacement = req.getParameter("regexReplacement" + rowNumber);
		}
		return inputRegexTuples;
	}

	private void checkTransformation(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		io.vavr.collection.List<Tuple2<String, String>> regexTuples = processRegexTuples(req);
		// The test text is trimmed, and a missing or blank value becomes the empty string.
		String testUsername = Option.of(req.getParameter("transformationTestText"))
			.map(StringUtils::trim)
			.filter(StringUtils::isNotBlank)
			.getOrElse("");

		JSONObject response = createTransformationJsonResponse(testUsername, regexTuples);

		// The JSON goes straight into the response with status 200, and no template is rendered.
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().print(response);
		resp.flushBuffer();
	}

	private JSONObject createTransformationJsonResponse(String testUsername, io.vavr.collection.List<Tuple2<String, String>> regexTuples) {
		JSONObject jsonObject = new JSONObject();

		JSONArray validations = createValidationsJsonResponse(regexTuples);
		JSONObject result = createResultJsonResponse(testUsername, regexTuples);

		jsonObject.put("validations", validations);
		jsonObject.put("result", result);

		return jsonObject;
	}

	/**
	 * Produces one entry per row in row order, with index counted from 0 to match the form's row
	 * numbers. valid is true for a Right result; message holds the Left text, or "" when the row
	 * is valid.
	 */
	private JSONArray createValidationsJsonResponse(io.vavr.collection.List<Tuple2<String, String>> regexTuples) {
		JSONArray validations = new JSONArray();

		io.vavr.collection.List<Either<String, Boolean>> regexTransformationResults = UserMappingUtils.validateRegexTransformations(regexTuples);
		int index = 0;
		for (Either<String, Boolean> regexTransformationResult : regexTransformationResults) {
			JSONObject result = new JSONObject();
			result.put("index", index);
			result.put("valid", regexTransformationResult.isRight());
			result.put("message", regexTransformationResult.isLeft() ? regexTransformationResult.getLeft() : "");

			validations.put(result);
			index++;
		}

		return validations;
	}

	private JSONObject createResultJsonResponse(String testUsername, io.vavr.collection.List<Tuple2<String, String>> regexTuples) {
		JSONObject result = new JSONObject();

		// Yields null when no rule transforms the test name, which selects the else branch below.
		Tuple2<Integer, String> indexAndUsername = UserMappingUtils.transformUsernameWithIndex(testUsername, regexTuples).getOrNull();

		if (indexAndUsername != null) {
			// Tuple2.apply passes both parts to the function, so each lambda picks out one part:
			// the name here and the rule index below.
			String username = indexAndUsername.apply((i, name) -> name);
			result.put("username", username);
			JSONObject rule = new JSONObject();
			int index = indexAndUsername.apply((i, name) -> i);
			rule.put("index", index);
			result.put("rule", rule);
		} else {
			// When nothing matched, the test name is echoed unchanged with rule index -1. For
			// example, empty test text gives username "" and index -1.
			result.put("username", testUsername);
			JSONObject rule = new JSONObject();
			rule.put("index", -1);
			result.put("rule", rule);
		}

		return result;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Checked before anything else, so a check request never saves settings or renders the
		// page.
		if (req.getParameter("checkTransformation") != null) {
			checkTransformation(req, resp);

			return;
		}

		String id = IdpConfManager.IdpServletUtil.getId(req);

		String action = req.getParameter("action");

		if ("editUserLookupSettings".equals(action)) {
			// Seeding the builder from the stored configuration means any field absent from the
			// form keeps its current value.
			IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(idpConfManager.getIdentityProviderById(id));

			// Enum valueOf throws for a name that is not a constant; an absent parameter leaves
			// the attribute unchanged.
			Optional.ofNullable(req.getParameter("usernameAttr"))
				.map(StringUtils::trim)
				.map(IdpConfiguration.UsernameAttribute::valueOf)
				.ifPresent(builder::setUsernameAttribute);

			Optional.ofNullable(req.getParameter("userLookupAttribute"))
				.map(StringUtils::trim)
				.map(IdpConfiguration.UserLookupAttribute::valueOf)
				.ifPresent(builder::setUserLookupAttribute);

			// A blank value is dropped, so this form cannot clear an existing custom attribute
			// name.
			Optional.ofNullable(req.getParameter("customUsernameAttributeName"))
				.map(StringUtils::trim)
				.filter(StringUtils::isNotBlank)
				.ifPresent(builder::setCustomUsernameAttributeName);

			// This parameter is required: when it is absent, trim gives null and valueOf throws.
			IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.valueOf(StringUtils.trim(req.getParameter("userLookupTransform")));

			builder.setUserLookupTransform(userLookupTransform);

			// Rows with a blank lookup or replacement are dropped only after reading, so the gap
			// rule in processRegexTuples still ends the list early.
			List<Pair<String, String>> regexTuples = processRegexTuples(req)
				.filter(tuple -> StringUtils.isNotBlank(tuple._1) && StringUtils.isNotBlank(tuple._2))
				.map(tuple -> Pair.of(tuple._1, tuple._2)).asJava();

			// The stored regex list is replaced only under REGEX; with any other transform the
			// earlier list stays stored.
			if (userLookupTransform == IdpConfiguration.UserLookupTransform.REGEX) {
				builder.setUserTransformationRegexes(regexTuples);
			}

			idpConfManager.updateIdpConfiguration(builder.build());
		}

		// Reached for every non-check POST, including one with an unknown or missing action, which
		// only re-renders the page.
		Map<String, Object> model = newModel(req);

		renderPage(req, resp, model);
	}
}
