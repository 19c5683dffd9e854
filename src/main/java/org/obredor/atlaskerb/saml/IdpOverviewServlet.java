/*
 * Renders the admin overview page for one identity provider. It looks up the configuration by the
 * id taken from the request and answers 404 when none exists. Otherwise it fills a template model
 * with the provider's settings, the connectors matching its kind, a link for a non-admin test, the
 * latest recorded test and the user directories tied to the provider, then renders idp-overview.vm
 * into the response writer. Only SAML providers also get summaries of their signing certificates.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.UserLookupService;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
public class IdpOverviewServlet extends RequireAdminServlet {

	private final IdpConfManager idpConfManager;
	private final UserLookupService userLookupService;
	private final ApplicationProperties applicationProperties;
	private final ConnectorConfManager connectorConfManager;

	@Inject
	public IdpOverviewServlet(RequireAdminServletDependencyBucket bucket) {
		super(bucket);
		this.idpConfManager = bucket.getIdpConfManager();
		this.userLookupService = bucket.getUserLookupService();
		this.connectorConfManager = bucket.getConnectorConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = newModel(req);

		resp.setContentType("text/html");

		String id = IdpConfManager.IdpServletUtil.getId(req);
		IdpConfiguration idpConfig = idpConfManager
				.getIdentityProviderById(id);
		// On an unknown id the 404 is sent before any provider data goes into the model, and
		// nothing is rendered.
		if (idpConfig == null) {
			resp.sendError(404);
			return;
		}
		model.put("topMenu", "SAML");
		model.put("menuItem", "overview");
		model.put("idp", idpConfig);
		model.put("displayName", applicationProperties.getDisplayName());
		model.put("defaultGroups",
				idpConfManager.commaSeparated(idpConfig.getDefaultGroups()));
		model.put("knownDomains", idpConfig.getKnownDomains());
		model.put("matchingConnectors",
				connectorConfManager.findMatchingConnectors(idpConfig.getKind()));
		model.put("connectorTypes", connectorConfManager.getConnectorTypes());
		model.put("dateTool", new DateTool());

		model.put("userTestURL", idpConfManager
				.getServiceProviderNonAdminTestUrl(req, id));
		model.put("selectedUserLookupTransform", idpConfig.getUserLookupTransform().toString());
		model.put("isSingleLogoutEnabled", idpConfig.isSingleLogoutEnabled());

		// The callback runs only for SAML configurations, so validationCerts is absent from the
		// model for other kinds. Each stored signing certificate is parsed from its raw bytes and
		// reduced to a JSON object holding the subject, validity dates, signature algorithm, key
		// size as a string and fingerprint, in the same order as getSigningCerts.
		idpConfig.ifSaml(samlConf -> {
			List<byte[]> signingCerts = samlConf.getSigningCerts();
			CertTool certTool = new CertTool();

			List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(signingCerts).map(bytes -> {
				X509Certificate cert = CertTool.parse(bytes);
				JSONObject certJson = new JSONObject();
				certJson.put("subjectDn", cert.getSubjectDN().getName());
				certJson.put("notBefore", cert.getNotBefore().toString());
				certJson.put("notAfter", cert.getNotAfter().toString());
				certJson.put("sigAlgName", cert.getSigAlgName());
				certJson.put("keySize",  String.valueOf(certTool.getKeySize(cert)));
				certJson.put("fingerPrint", CertTool.fingerPrint(bytes));
				return certJson;
			}).asJava();
			model.put("validationCerts", validationCerts);
		});

		// Only the first element of the recorded test list is exposed, as latestTest; with no
		// recorded tests the key is not set at all.
		List<TestRecord> recordedTests = idpConfManager.getRecordedTests(idpConfig.getId());
		if(!recordedTests.isEmpty()) {
			model.put("latestTest", recordedTests.iterator().next());
		}

		// Keeps the active directories whose id is among the configuration's matched ids, in the
		// order the lookup service returns them, so a matched id whose directory is not active is
		// left out. For example, active directories 1, 2 and 3 with matched ids {3, 7} give only
		// directory 3.
		List<Directory> matchingUserDirectories = new ArrayList<Directory>();
		for(Directory directory : userLookupService.getActiveUserDirectories()) {
			if(idpConfig.getMatchedUserDirectoryIds().contains(directory.getId())) {
				matchingUserDirectories.add(directory);
			}
		}
		model.put("matchingUserDirectories", matchingUserDirectories);

		getTemplateRenderer().render("templates/saml/idp-overview.vm", model,
				resp.getWriter());
	}
}
