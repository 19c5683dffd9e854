/*
 * Runs the service-provider side of SAML single logout. A GET without SAMLRequest or SAMLResponse
 * starts logout: it builds a LogoutRequest from the SPI's session identification, attaches relay
 * state, the IdP single-logout endpoint and mandatory signing parameters, invalidates the local
 * session and redirects the browser to the IdP. A GET carrying either parameter, and every POST,
 * is decoded as an incoming message and dispatched by type. A LogoutResponse is validated and
 * reported to logoutSuccess or logoutFailed. A LogoutRequest is validated, invalidates the session
 * only when valid, and is answered with a LogoutResponse over HTTP-Redirect.
 */
package org.obredor.samllib;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutObjectValidator;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.messaging.decoder.servlet.BaseHttpServletRequestXMLMessageDecoder;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.messaging.encoder.servlet.BaseHttpServletResponseXMLMessageEncoder;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.LogoutRequestBuilder;
import org.opensaml.saml.saml2.core.impl.LogoutResponseBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.SessionIndexBuilder;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialResolver;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.SignatureValidationParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only supply the ServiceProviderSpi lookup; it is called again inside each handler, so
 * it should return the same SPI for a given request.
 */
public abstract class SpLogoutServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(SpLogoutServlet.class);

    protected abstract ServiceProviderSpi getServiceProviderSpi(HttpServletRequest req);

    /**
     * A GET serves two roles: an incoming redirect-bound message when a SAML parameter is present,
     * otherwise the start of SP-initiated logout.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final ServiceProviderSpi serviceProviderSpi = getServiceProviderSpi(req);

        // The presence of either parameter is enough to treat the GET as an incoming message; its
        // actual type is decided after decoding in handleRequest.
        if (req.getParameter("SAMLResponse") != null || req.getParameter("SAMLRequest") != null) {
            handleRequest(req, resp, Binding.HTTP_REDIRECT);
            return;
        }

        // Throws when the SPI has no session identification, before any context is built or the
        // session is touched.
        final LogoutRequest logoutRequest = createLogoutRequest(req, serviceProviderSpi);

        final MessageContext<SAMLObject> context = new MessageContext<>();
        context.setMessage(logoutRequest);

        // A missing relay state is replaced by the marker "_none" so the context always carries
        // one.
        final String relayState = serviceProviderSpi.getRelayState(req, logoutRequest);
        if(relayState != null) {
            SAMLBindingSupport.setRelayState(context, relayState);
        } else {
            //Set dummy RelayState
            SAMLBindingSupport.setRelayState(context, "_none");
        }

        // configureSecurityParametersContext throws when the signing credential has no private
        // key, so an unsignable request fails here before the session is invalidated.
        configurePeerEntityContext(context, serviceProviderSpi);
        configureSecurityParametersContext(context, serviceProviderSpi);

        log.debug("Invalidating session");
        // The local session ends before the redirect is sent, so it stays invalid even if encoding
        // fails below or the IdP never answers.
        serviceProviderSpi.invalidateSession(req, resp);

        try {
            // Outgoing logout requests always use the HTTP-Redirect binding with deflate, signed
            // through the context's security parameters.
            final BaseHttpServletResponseXMLMessageEncoder<SAMLObject> encoder = new HTTPRedirectDeflateEncoder();
            encoder.setHttpServletResponse(resp);
            encoder.setMessageContext(context);
            encoder.initialize();
            encoder.encode();
        } catch (ComponentInitializationException | MessageEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every POST is treated as an incoming message decoded with the POST binding.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handleRequest(req, resp, Binding.HTTP_POST);
    }

    /**
     * Answers an IdP-initiated LogoutRequest: validation decides both whether the session is
     * invalidated and which status the reply carries.
     */
    private void handleLogoutRequest(HttpServletRequest req, HttpServletResponse resp, MessageContext<SAMLObject> requestCtx, Binding binding) {
        final ServiceProviderSpi serviceProviderSpi = getServiceProviderSpi(req);

        // handleRequest only calls this after an instanceof check, so the null check guards direct
        // misuse rather than normal flow.
        LogoutRequest logoutRequest = (LogoutRequest) Objects.requireNonNull(requestCtx.getMessage(), "LogoutRequest must be non-null");
        SamlLogoutValidationResult result = new SamlLogoutValidationResult(req, resp, serviceProviderSpi, DateTime.now());
        // The validator receives the decoding context and binding and records any errors on
        // result.
        new SamlLogoutObjectValidator(serviceProviderSpi).validateLogoutRequest(requestCtx, binding, result);
        // The response is built with status Success and InResponseTo set to the request ID before
        // the outcome is known; the error branch replaces the status.
        LogoutResponse logoutResponse = createLogoutResponse(req, serviceProviderSpi, logoutRequest);
        if (result.hasErrors()) {
            Status status = new StatusBuilder().buildObject();
            StatusCode statusCode = new StatusCodeBuilder().buildObject();
            // An unknown-principal error maps to UnknownPrincipal; any other error maps to
            // Requester. For example, a bad signature together with an unknown principal still
            // yields UnknownPrincipal.
            statusCode.setValue(result.contains(ResultType.LOGOUT_REQUEST_UNKNOWN_PRINCIPAL) ? StatusCode.UNKNOWN_PRINCIPAL : StatusCode.REQUESTER);
            status.setStatusCode(statusCode);

            logoutResponse.setStatus(status);
        } else {
            // The session is invalidated only for a request that passed validation.
            serviceProviderSpi.invalidateSession(req, resp);
        }
        MessageContext<SAMLObject> responseCtx = new MessageContext<>();

        responseCtx.setMessage(logoutResponse);

        //Adding endpoint where request is delivered to MessageContext
        configurePeerEntityContext(responseCtx, serviceProviderSpi);

        //Add signature parameters to MessageContext
        final Credential signingCredential = serviceProviderSpi.getSigningCredential();
        // Unlike the outgoing request, the reply is signed only when a private key is present and
        // is otherwise sent unsigned.
        if(signingCredential.getPrivateKey() != null) {

            SecurityParametersContext securityParametersContext = new SecurityParametersContext();

            //Some default parameters
            SignatureSigningParameters params = new SignatureSigningParameters();
            params.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            params.setSigningCredential(signingCredential);
            params.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

            securityParametersContext.setSignatureSigningParameters(params);
            responseCtx.addSubcontext(securityParametersContext);

        }

        // The relay state from the incoming request is echoed back; when none was sent, the
        // "_none" marker is used.
        final String relayState = SAMLBindingSupport.getRelayState(requestCtx);
        if(relayState != null) {
            SAMLBindingSupport.setRelayState(responseCtx, relayState);
        } else {
            //Set dummy RelayState
            SAMLBindingSupport.setRelayState(responseCtx, "_none");
        }

        try {
            // The reply always uses HTTP-Redirect, whichever binding the request arrived on.
            BaseHttpServletResponseXMLMessageEncoder<SAMLObject> encoder = new HTTPRedirectDeflateEncoder();
            encoder.setHttpServletResponse(resp);
            encoder.setMessageContext(responseCtx);
            encoder.initialize();
            encoder.encode();
        } catch (ComponentInitializationException | MessageEncodingException e) {
            throw new RuntimeException("Failed to respond to LogoutRequest", e);
        }

    }

    /**
     * Validates an IdP's reply to an earlier SP-initiated logout; no session work is done here,
     * since doGet already invalidated the session.
     */
    private void handleLogoutResponse(HttpServletRequest req, HttpServletResponse resp, MessageContext<SAMLObject> ctx, Binding binding) throws IOException, ServletException {
        final ServiceProviderSpi serviceProviderSpi = getServiceProviderSpi(req);
        SamlLogoutValidationResult result = new SamlLogoutValidationResult(req, resp, serviceProviderSpi, DateTime.now());
        new SamlLogoutObjectValidator(serviceProviderSpi).validateLogoutResponse(ctx, binding, result);

        if (result.hasErrors()) {
            serviceProviderSpi.logoutFailed(result);
        } else {
            serviceProviderSpi.logoutSuccess(result);
        }
    }

    /**
     * Decodes the incoming message with the decoder supplied by the binding, then dispatches on
     * its type.
     */
    private void handleRequest(final HttpServletRequest req, final HttpServletResponse resp, final Binding binding) throws IOException, ServletException {
        try {
            BaseHttpServletRequestXMLMessageDecoder<SAMLObject> decoder = binding.getDecoder();
            decoder.setHttpServletRequest(req);
            decoder.initialize();
            decoder.decode();

            MessageContext<SAMLObject> ctx = decoder.getMessageContext();
            SAMLObject samlObject = ctx.getMessage();
            if (samlObject instanceof LogoutResponse) {
                handleLogoutResponse(req, resp, ctx, binding);
            } else if (samlObject instanceof LogoutRequest) {
                handleLogoutRequest(req, resp, ctx, binding);
            } else {
                // A null message yields "Unexpected SAMLObject: null" rather than a
                // NullPointerException.
                String cls = samlObject == null ? null : samlObject.getClass().getName();
                throw new RuntimeException("Unexpected SAMLObject: " + cls);
            }
        } catch (MessageDecodingException | ComponentInitializationException e) {
            // Decoding failures are thrown unchecked with this message for both request and
            // response messages.
            throw new RuntimeException("Failed to decode SAMLRequest", e);
        }
    }

    private LogoutRequest createLogoutRequest(HttpServletRequest req, ServiceProviderSpi serviceProviderSpi) {
        // The SPI's session identification must be a SAMLSessionIdentification; another type makes
        // the cast throw a ClassCastException.
        final SAMLSessionIdentification si = (SAMLSessionIdentification) serviceProviderSpi
                .getSessionIdentification(req)
                .orElseThrow(() -> new RuntimeException("No SessionIdentification available, cannot create LogoutRequest"));

        LogoutRequest logoutRequest = new LogoutRequestBuilder().buildObject();
        // The reason is fixed as user-initiated logout, since this path only runs from a plain GET
        // by the user.
        logoutRequest.setReason("urn:oasis:names:tc:SAML:2.0:logout:user");
        logoutRequest.setIssueInstant(DateTime.now());
        // The ID comes from the SPI's request-ID sequence, as does the ID of outgoing
        // LogoutResponses.
        logoutRequest.setID(serviceProviderSpi.nextSamlRequestId());

        Issuer issuer = new IssuerBuilder().buildObject();
        issuer.setValue(serviceProviderSpi.getIssuerName(req));
        logoutRequest.setIssuer(issuer);

        // NameID value and format are copied from the session so the IdP can match the principal
        // it issued them for.
        NameID nameId = new NameIDBuilder().buildObject();
        nameId.setValue(si.getNameId());
        nameId.setFormat(si.getNameIdFormat());

        logoutRequest.setNameID(nameId);

        // Exactly one SessionIndex is added, taken from the session identification.
        SessionIndex sessionIndex = new SessionIndexBuilder().buildObject();
        sessionIndex.setSessionIndex(si.getSessionIndex());
        logoutRequest.getSessionIndexes().add(sessionIndex);

        // The destination and the endpoint set in configurePeerEntityContext both come from
        // getIdpSingleLogoutServiceURL, so they stay equal.
        logoutRequest.setDestination(serviceProviderSpi.getIdpSingleLogoutServiceURL());
        return logoutRequest;
    }

    /**
     * Builds a LogoutResponse that defaults to Success; handleLogoutRequest overwrites the status
     * when validation failed.
     */
    private LogoutResponse createLogoutResponse(HttpServletRequest req, ServiceProviderSpi serviceProviderSpi, LogoutRequest logoutRequest) {
        LogoutResponse logoutResponse = new LogoutResponseBuilder().buildObject();
        logoutResponse.setIssueInstant(DateTime.now());
        logoutResponse.setID(serviceProviderSpi.nextSamlRequestId());
        // InResponseTo ties the reply to the IdP's LogoutRequest ID.
        logoutResponse.setInResponseTo(logoutRequest.getID());

        Issuer issuer = new IssuerBuilder().buildObject();
        issuer.setValue(serviceProviderSpi.getIssuerName(req));
        logoutResponse.setIssuer(issuer);

        Status status = new StatusBuilder().buildObject();
        StatusCode statusCode = new StatusCodeBuilder().buildObject();
        statusCode.setValue(StatusCode.SUCCESS);
        status.setStatusCode(statusCode);
        logoutResponse.setStatus(status);

        logoutResponse.setDestination(serviceProviderSpi.getIdpSingleLogoutServiceURL());
        return logoutResponse;
    }

    /**
     * Adds RSA-SHA256 signing with exclusive canonicalization, plus validation parameters whose
     * explicit-key trust engine trusts only the SPI's IdP credentials. Only doGet uses this
     * method.
     */
    private void configureSecurityParametersContext(MessageContext<SAMLObject> context, ServiceProviderSpi serviceProviderSpi) {
        final Credential signingCredential = serviceProviderSpi.getSigningCredential();
        if(signingCredential.getPrivateKey() != null) {

            SecurityParametersContext securityParametersContext = new SecurityParametersContext();

            //Some default parameters
            SignatureSigningParameters signingParameters = new SignatureSigningParameters();
            signingParameters.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            signingParameters.setSigningCredential(signingCredential);
            signingParameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

            securityParametersContext.setSignatureSigningParameters(signingParameters);

            SignatureValidationParameters validationParameters = new SignatureValidationParameters();
            // All IdP credentials from the SPI form the static set the trust engine accepts for
            // signature validation.
            CredentialResolver credentialResolver = new StaticCredentialResolver(serviceProviderSpi.getAllIdentityProviderCredentials());
            validationParameters.setSignatureTrustEngine(new ExplicitKeySignatureTrustEngine(credentialResolver, new StaticKeyInfoCredentialResolver(signingCredential)));
            securityParametersContext.setSignatureValidationParameters(validationParameters);

            context.addSubcontext(securityParametersContext);
        } else {
            // Outgoing logout requests must be signed, so a missing private key stops the logout
            // rather than sending an unsigned request.
            throw new RuntimeException("Missing signing credential private key, cannot sign.");
        }
    }

    /**
     * Wraps the IdP single-logout URL in a SingleLogoutService endpoint, which the redirect
     * encoder uses as the target; it is used for both outgoing requests and replies.
     */
    private void configurePeerEntityContext(MessageContext<SAMLObject> context, ServiceProviderSpi serviceProviderSpi) {
        final SAMLPeerEntityContext peerEntityContext = new SAMLPeerEntityContext();
        final SAMLEndpointContext endpointContext = new SAMLEndpointContext();
        SingleLogoutService endpoint = new SingleLogoutServiceBuilder().buildObject();
        endpoint.setLocation(serviceProviderSpi.getIdpSingleLogoutServiceURL());
        endpointContext.setEndpoint(endpoint);
        peerEntityContext.addSubcontext(endpointContext);
        context.addSubcontext(peerEntityContext);
    }
}
