package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;

/**
 * Download of the active SAML signing certificate, in PEM, that the certificates and setup pages
 * link to.
 */
@Scanned
public class SamlRequestCertServlet extends RequireAdminServlet {

    @Inject
    public SamlRequestCertServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Must run before getSigningCert, so that a first download still finds a certificate.
        idpConfManager.ensureKeysExist(request.getServerName());
        response.setContentType("application/x-x509-ca-cert");
        // The file name carries the host name, so certificates downloaded from different hosts do
        // not overwrite one another.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + request.getServerName() + "-saml-request-cert.cer\"");
        response.getWriter().print(new CertTool().formatCertificate(Base64.encodeBase64String(idpConfManager.getSigningCert())));
    }
}
