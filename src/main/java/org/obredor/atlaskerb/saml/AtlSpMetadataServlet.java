/*
 * Builds SAML 2.0 service provider metadata for the provider id found in the request URI and
 * streams it as XML. It first makes sure signing keys exist for the request's server name. It then
 * lists the current signing certificate and each standby certificate as signing keys, and also as
 * encryption keys when the provider needs encrypted assertions. Redirect and POST single-logout
 * endpoints are added when single logout is enabled, followed by one default POST assertion
 * consumer service at the login URL. An id that fails validation gets a plain 404, and a
 * marshalling failure becomes a ServletException.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import org.opensaml.xmlsec.signature.impl.X509DataBuilder;

/**
 * Renders metadata for this service provider
 */
@Scanned
public class AtlSpMetadataServlet extends HttpServlet {

    private final IdpConfManager idpConfManager;

    @Inject
    public AtlSpMetadataServlet(IdpConfManager idpConfManager) {
        this.idpConfManager = idpConfManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Last part after /sp/ is ID
        final String requestURI = req.getRequestURI();
        // The id is the text between the last "/sp/" and the last "/", so ".../sp/abc/metadata"
        // gives "abc".
        String id = requestURI.substring(requestURI.lastIndexOf("/sp/") + "/sp/".length(), requestURI.lastIndexOf("/"));

        // The id is validated before any key generation or configuration lookup happens.
        if (!IdpConfManager.isValidIdpId(id)) {
            resp.sendError(404);
            return;
        }


        final EntityDescriptor descriptor = new EntityDescriptorBuilder().buildObject();
        // The entity ID is the same login URL that the assertion consumer service uses below.
        descriptor.setEntityID(idpConfManager.getServiceProviderLoginUrl(req, id));

        final SPSSODescriptor ssoDesc = new SPSSODescriptorBuilder().buildObject();
        ssoDesc.setWantAssertionsSigned(true);

        ssoDesc.addSupportedProtocol(SAMLConstants.SAML20P_NS);


        List<byte[]> signingCerts = new ArrayList<>();

        // This must run before getSigningCert so that a certificate exists to publish; keys are
        // tied to the server name of this request.
        idpConfManager.ensureKeysExist(req.getServerName());

        // The current certificate is added first, already as encoded bytes, so it comes before the
        // standby certificates in the metadata.
        signingCerts.add(idpConfManager.getSigningCert());

        for (X509Certificate cert : idpConfManager.getStandbyCertificates()) {
            try {
                signingCerts.add(cert.getEncoded());
            } catch (CertificateEncodingException e) {
                // An unencodable standby certificate aborts the whole response rather than being
                // skipped.
                throw new RuntimeException(e);
            }
        }

        // Each certificate yields one signing descriptor, plus one encryption descriptor holding
        // the same bytes when encryption is required. For example, one current and two standby
        // certificates with encryption on give six descriptors.
        for (byte[] bytes : signingCerts) {
            KeyDescriptor signingkeyDescriptor = new KeyDescriptorBuilder().buildObject();
            signingkeyDescriptor.setUse(UsageType.SIGNING);

            KeyInfo keyInfo = new KeyInfoBuilder().buildObject();
            X509Data x509 = new X509DataBuilder().buildObject();
            org.opensaml.xmlsec.signature.X509Certificate cert = new X509CertificateBuilder().buildObject();
            // The bytes are Base64-encoded into the element text, because the ds:X509Certificate
            // element carries the certificate as Base64 text.
            cert.setValue(Base64.encodeBase64String(bytes));
            x509.getX509Certificates().add(cert);
            keyInfo.getX509Datas().add(x509);
            signingkeyDescriptor.setKeyInfo(keyInfo);
            ssoDesc.getKeyDescriptors().add(signingkeyDescriptor);

            // The check is repeated for every certificate but gives the same answer each time,
            // since it depends only on the id.
            if (idpConfManager.isEncryptedAssertionsRequiredForIdpOrDraft(id)){
                KeyDescriptor encryptionKeyDescriptor = new KeyDescriptorBuilder().buildObject();
                encryptionKeyDescriptor.setUse(UsageType.ENCRYPTION);

                KeyInfo keyInfo2 = new KeyInfoBuilder().buildObject();
                X509Data x5092 = new X509DataBuilder().buildObject();
                org.opensaml.xmlsec.signature.X509Certificate cert2 = new X509CertificateBuilder().buildObject();
                cert2.setValue(Base64.encodeBase64String(bytes));
                x5092.getX509Certificates().add(cert2);
                keyInfo2.getX509Datas().add(x5092);
                encryptionKeyDescriptor.setKeyInfo(keyInfo2);
                ssoDesc.getKeyDescriptors().add(encryptionKeyDescriptor);
            }
        }

        // Two logout services share one location and differ only in binding, so the identity
        // provider may use either Redirect or POST.
        if (idpConfManager.isSingleLogoutEnabledForIdpOrDraft(id)) {
            final SingleLogoutService logoutServiceRedir = new SingleLogoutServiceBuilder().buildObject();
            logoutServiceRedir.setLocation(idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
            logoutServiceRedir.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
            ssoDesc.getSingleLogoutServices().add(logoutServiceRedir);

            final SingleLogoutService logoutServicePost = new SingleLogoutServiceBuilder().buildObject();
            logoutServicePost.setLocation(idpConfManager.getServiceProviderLogoutServiceUrl(req, id));
            logoutServicePost.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
            ssoDesc.getSingleLogoutServices().add(logoutServicePost);
        }

        // A single consumer service is marked as the default with index 0, and it accepts
        // responses by POST at the login URL.
        AssertionConsumerService assetionConsumerService = new AssertionConsumerServiceBuilder().buildObject();
        assetionConsumerService.setIsDefault(true);
        assetionConsumerService.setIndex(0);
        assetionConsumerService.setLocation(idpConfManager.getServiceProviderLoginUrl(req, id));
        assetionConsumerService.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        ssoDesc.getAssertionConsumerServices().add(assetionConsumerService);

        descriptor.getRoleDescriptors().add(ssoDesc);

        try {
            // The content type is set before getOutputStream is used, so it is in place before any
            // bytes of the document are written.
            resp.setContentType("application/samlmetadata+xml");
            SerializeSupport.writeNode(XMLObjectSupport.marshall(descriptor), resp.getOutputStream());
        } catch (MarshallingException e) {
            throw new ServletException(e);
        }
    }



}
