/*
 * Renders the setup page for one identity provider. After looking the provider up by the request's
 * id and answering 404 when it is missing, it fills the model with this application's service
 * login, metadata and logout URLs for that id. It also adds a download link for the signing
 * certificate and the certificate itself in PEM form, then renders the setup template.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.TestKerberosAction;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

@Scanned
public class IdpSetupServlet extends RequireAdminServlet {

	private final IdpConfManager idpConfManager;
	private final ApplicationProperties applicationProperties;

	@Inject
	public IdpSetupServlet(RequireAdminServletDependencyBucket bucket) {
		super(bucket);
		this.idpConfManager = bucket.getIdpConfManager();
		this.applicationProperties = bucket.getApplicationProperties();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		Map<String, Object> model = newModel(req);

		resp.setContentType("text/html");

		String id = IdpConfManager.IdpServletUtil.getId(req);
		IdpConfiguration configuration = idpConfManager
				.getIdentityProviderById(id);

		if (configuration == null) {
			resp.sendError(404);
			return;
		}
		model.put("topMenu", "SAML");
		model.put("menuItem", "idpsetup");
		model.put("idp", configuration);
		model.put("displayName", applicationProperties.getDisplayName());
		model.put("serviceURL", idpConfManager
				.getServiceProviderLoginUrl(req, id));
		model.put("metadataURL", idpConfManager
				.getServiceProviderMetadataUrl(req, id));
		model.put("logoutURL", idpConfManager
				.getServiceProviderLogoutServiceUrl(req, id));
		model.put("downloadCertURL", idpConfManager.getSAMLRequestCertUrl(req));
		// The signing certificate bytes are Base64-encoded and then laid out by
		// CertTool.formatCertificate for display as certPem.
		model.put(
				"certPem",
				new CertTool().formatCertificate(Base64
						.encodeBase64String(idpConfManager.getSigningCert())));

		// TestKerberosAction.checkSupportedBrowser is given the same model and the User-Agent
		// header, which may be absent.
		TestKerberosAction.checkSupportedBrowser(model, req.getHeader("User-Agent"));




		getTemplateRenderer().render("templates/saml/saml-idp-setup.vm", model,
				resp.getWriter());
	}
}
