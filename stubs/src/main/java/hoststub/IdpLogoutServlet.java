// The single logout service of the launcher's SAML identity provider (LauncherIdentityProvider), written for this project.
package hoststub;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.obredor.samllib.IdpServlet;
import org.obredor.samllib.spi.Identity;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.messaging.handler.MessageHandlerException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.messaging.context.SAMLProtocolContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.binding.security.impl.SAML2HTTPRedirectDeflateSignatureSecurityHandler;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.SignatureValidationParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;

/**
 * Served at /idp/logout, HTTP-Redirect binding. A service provider's signed LogoutRequest signs the user out here and is
 * answered with a signed LogoutResponse to the service provider's logout service (from its metadata); a POST of the
 * form (field sp, the service provider's entity id) signs the user out here and sends that service provider a signed
 * LogoutRequest for the user's session, whose LogoutResponse comes back here.
 */
public class IdpLogoutServlet extends HttpServlet {
    private final LauncherIdentityProvider idp;

    IdpLogoutServlet(LauncherIdentityProvider idp) {
        this.idp = idp;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getParameter("SAMLRequest") == null && req.getParameter("SAMLResponse") == null) {
            form(req, resp, "");
            return;
        }
        MessageContext<SAMLObject> context;
        try {
            HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
            decoder.setHttpServletRequest(req);
            decoder.initialize();
            decoder.decode();
            context = decoder.getMessageContext();
        } catch (ComponentInitializationException | MessageDecodingException e) {
            resp.sendError(400, "Not a SAML message");
            return;
        }
        SAMLObject message = context.getMessage();
        Issuer issuer = message instanceof LogoutRequest ? ((LogoutRequest) message).getIssuer()
                : message instanceof LogoutResponse ? ((LogoutResponse) message).getIssuer() : null;
        String sp = issuer == null ? null : issuer.getValue();
        if (!idp.isServiceProvider(sp) || !signedBy(req, context, idp.getServiceProviderCredential(sp))) {
            resp.sendError(400, "Not a signed logout message of a known service provider");
            return;
        }
        if (message instanceof LogoutResponse) {
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().write("Logout at " + sp + ": " + ((LogoutResponse) message).getStatus().getStatusCode().getValue());
            return;
        }
        LauncherIdentityProvider.signOut(req);
        LogoutResponse response = (LogoutResponse) XMLObjectSupport.buildXMLObject(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID(idp.nextResponseID());
        response.setIssueInstant(DateTime.now());
        response.setInResponseTo(((LogoutRequest) message).getID());
        response.setIssuer(issuer());
        Status status = (Status) XMLObjectSupport.buildXMLObject(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode((StatusCode) XMLObjectSupport.buildXMLObject(StatusCode.DEFAULT_ELEMENT_NAME));
        status.getStatusCode().setValue(StatusCode.SUCCESS);
        response.setStatus(status);
        String location = idp.getServiceProviderLogoutUrl(sp);
        response.setDestination(location);
        send(resp, response, location, SAMLBindingSupport.getRelayState(context));
    }

    /** Identity-provider-initiated logout of the signed-in user towards the service provider of the form. */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sp = req.getParameter("sp");
        Optional<Identity> user = idp.getLoggedInIdentity(req);
        String location = user.isPresent() && idp.isServiceProvider(sp) ? idp.getServiceProviderLogoutUrl(sp) : null;
        if (location == null) {
            resp.setStatus(400);
            form(req, resp, "Nobody is signed in, or that service provider has no single logout service.");
            return;
        }
        LogoutRequest request = (LogoutRequest) XMLObjectSupport.buildXMLObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(idp.nextResponseID());
        request.setIssueInstant(DateTime.now());
        request.setIssuer(issuer());
        request.setDestination(location);
        NameID nameId = (NameID) XMLObjectSupport.buildXMLObject(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user.get().getEmailAddress());
        request.setNameID(nameId);
        SessionIndex sessionIndex = (SessionIndex) XMLObjectSupport.buildXMLObject(SessionIndex.DEFAULT_ELEMENT_NAME);
        sessionIndex.setSessionIndex(IdpServlet.opaqueSessionIndex(req.getSession().getId()));
        request.getSessionIndexes().add(sessionIndex);
        LauncherIdentityProvider.signOut(req);
        send(resp, request, location, null);
    }

    private Issuer issuer() {
        Issuer issuer = (Issuer) XMLObjectSupport.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(idp.getLocation());
        return issuer;
    }

    /** Checks the HTTP-Redirect binding's signature (required) over the query with the service provider's certificate. */
    private static boolean signedBy(HttpServletRequest req, MessageContext<SAMLObject> context, Credential credential) {
        if (req.getParameter("Signature") == null) {
            return false;
        }
        context.getSubcontext(SAMLPeerEntityContext.class, true).setRole(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        context.getSubcontext(SAMLProtocolContext.class, true).setProtocol(SAMLConstants.SAML20P_NS);
        SignatureValidationParameters params = new SignatureValidationParameters();
        params.setSignatureTrustEngine(new ExplicitKeySignatureTrustEngine(new StaticCredentialResolver(credential),
                new StaticKeyInfoCredentialResolver(credential)));
        context.getSubcontext(SecurityParametersContext.class, true).setSignatureValidationParameters(params);
        SAML2HTTPRedirectDeflateSignatureSecurityHandler handler = new SAML2HTTPRedirectDeflateSignatureSecurityHandler();
        handler.setHttpServletRequest(req);
        try {
            handler.initialize();
            handler.invoke(context);
            return true;
        } catch (ComponentInitializationException | MessageHandlerException e) {
            return false;
        }
    }

    /** Redirects to the location with the message, signed by the identity provider (HTTP-Redirect binding). */
    private void send(HttpServletResponse resp, SAMLObject message, String location, String relayState) {
        MessageContext<SAMLObject> context = new MessageContext<>();
        context.setMessage(message);
        SingleLogoutService endpoint = (SingleLogoutService) XMLObjectSupport.buildXMLObject(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        endpoint.setLocation(location);
        context.getSubcontext(SAMLPeerEntityContext.class, true).getSubcontext(SAMLEndpointContext.class, true).setEndpoint(endpoint);
        SignatureSigningParameters signing = new SignatureSigningParameters();
        signing.setSigningCredential(idp.getSigningCredential());
        signing.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signing.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        context.getSubcontext(SecurityParametersContext.class, true).setSignatureSigningParameters(signing);
        SAMLBindingSupport.setRelayState(context, relayState);
        try {
            HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
            encoder.setHttpServletResponse(resp);
            encoder.setMessageContext(context);
            encoder.initialize();
            encoder.encode();
        } catch (ComponentInitializationException | MessageEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void form(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
        String user = idp.getLoggedInIdentity(req).map(Identity::getName).orElse("nobody");
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<html><body><h1>Identity provider (stand-in): sign out</h1><p>" + message + "</p><p>Signed in: "
                + StringEscapeUtils.escapeHtml4(user) + "</p><form method=\"post\" action=\"" + idp.getLocation() + "/logout\">"
                + "<label>Service provider (entity id) <input name=\"sp\"></label> <button type=\"submit\">Sign out</button></form></body></html>");
    }
}
