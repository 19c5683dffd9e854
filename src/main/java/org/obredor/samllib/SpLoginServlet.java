/*
 * Runs the service-provider side of SAML login. On GET, the servlet builds an AuthnRequest through
 * the per-request ServiceProviderSpi, records its ID in the SPI's authn state cache, and wraps the
 * request in a MessageContext with the IdP endpoint and, when a private key exists, signing
 * parameters. It then sends the request either as an HTTP-Redirect (deflate) URL or, when the
 * request attribute usePostBinding is true, as an HTML form page. On POST, it decodes the IdP's
 * Response with the HTTP-POST binding, validates it against the replay cache and the same authn
 * state cache, and hands the outcome to the SPI's success or failure callback.
 */
package org.obredor.samllib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.collection.Pair;
import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.net.HttpServletSupport;
import net.shibboleth.utilities.java.support.net.URLBuilder;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPPostDecoder;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.metadata.AuthzService;
import org.opensaml.saml.saml2.metadata.impl.AuthzServiceBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.w3c.dom.Element;

/**
 * Subclasses supply only the SPI lookup; the two overridable hooks at the end let them change what
 * happens after validation.
 */
public abstract class SpLoginServlet extends HttpServlet {

    /**
     * Builds, records and sends an AuthnRequest; the order matters because the cache entry must
     * exist before the browser can reach the IdP and come back to doPost.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final ServiceProviderSpi serviceProviderSpi = getServiceProviderSpi(req);

        // A subclass signals "no service provider for this request" by returning null, which
        // becomes a 404 before any SAML work is done.
        if(serviceProviderSpi == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final AuthnRequest authnRequest = serviceProviderSpi.buildAuthnRequest(req);

        // The request ID is stored under the same cache that doPost later passes to
        // SamlResponseValidator, so the entry written here is what the validator can see when the
        // matching Response arrives.
        final AuthnStateCache authnStateCache = serviceProviderSpi.getAuthnStateCache(req);
        //TODO We could put more intelligent state here, for example know which user that initiated the request
        authnStateCache.put(authnRequest.getID(), new AuthnState()); //Store authN request ID and its associated state

        //Adding authnRequest to MessageContext
        final MessageContext<SAMLObject> context = new MessageContext<>();
        context.setMessage(authnRequest);

        //Adding endpoint where request is delivered to MessageContext
        final SAMLPeerEntityContext peerEntityContext = new SAMLPeerEntityContext();
        final SAMLEndpointContext endpointContext = new SAMLEndpointContext();
        // The AuthzService object only carries the IdP location for the encoder; the POST path
        // also reads its location as the form target.
        AuthzService endpoint = new AuthzServiceBuilder().buildObject();
        endpoint.setLocation(serviceProviderSpi.getIdpDestination(req));
        endpointContext.setEndpoint(endpoint);
        peerEntityContext.addSubcontext(endpointContext);
        context.addSubcontext(peerEntityContext);

        //Add signature parameters to MessageContext
        final Credential signingCredential = serviceProviderSpi.getSigningCredential();
        // Signing is optional here: without a private key, no SecurityParametersContext is added
        // and the redirect encoder sends the request unsigned.
        if(signingCredential.getPrivateKey() != null) {

            SecurityParametersContext securityParametersContext = new SecurityParametersContext();

            //Some default parameters
            SignatureSigningParameters params = new SignatureSigningParameters();
            params.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            params.setSigningCredential(signingCredential);
            params.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);

            securityParametersContext.setSignatureSigningParameters(params);
            context.addSubcontext(securityParametersContext);
        }

        //Request parameters passed on to the IdP
        List<String> params = Arrays.asList("username", "login_hint", "hd");
        String relayState = serviceProviderSpi.getRelayState(req, authnRequest);
        // A null relay state is replaced by the marker "_none", and doPost drops that exact value,
        // so a login started without relay state comes back without one.
        if(relayState != null) {
            SAMLBindingSupport.setRelayState(context, relayState);
        } else {
            //Set dummy RelayState
            SAMLBindingSupport.setRelayState(context, "_none");
            relayState = "_none";
        }

        // This is a request attribute, not a parameter, so only server-side code running before
        // doGet can choose the POST binding; a non-Boolean value makes the cast throw.
        Boolean usePostBinding = (Boolean)req.getAttribute("usePostBinding");
        if(usePostBinding != null && usePostBinding) {
            doUsePostBinding(req, resp, context, endpoint, params, relayState);
            return;
        }

        // The anonymous encoder lets the superclass build the standard redirect URL, then appends
        // the forwarded parameters and the endpoint's own query parameters.
        HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder() {
            @Override
            protected String buildRedirectURL(MessageContext<SAMLObject> messageContext, String endpoint, String message) throws MessageEncodingException {
                // The superclass URL already carries SAMLRequest, RelayState and, when signing is
                // configured, SigAlg and Signature; the parameters added below come after that
                // signed portion.
                final String redirectURL = super.buildRedirectURL(messageContext, endpoint, message);
                try {
                    URLBuilder redirectURLBuilder = new URLBuilder(redirectURL);

                    List<Pair<String, String>> redirectQueryParams = redirectURLBuilder.getQueryParams();

                    // Only parameters present on the incoming request are copied, each with its
                    // raw value; for example ?login_hint=x&foo=y adds just login_hint=x.
                    params.forEach(paramName -> {
                        String param = req.getParameter(paramName);
                        if(param != null) {
                            redirectQueryParams.add(new Pair<>(paramName, param));
                        }
                    });

                    //See if we have any existing query params on endpoint that also need to be included when building the redirect URL
                    redirectQueryParams.addAll(new URLBuilder(endpoint).getQueryParams());

                    return redirectURLBuilder.buildURL();
                } catch (MalformedURLException e) {
                    // The endpoint or built URL failed to parse; the error is rethrown as the
                    // encoder's checked exception type, which doGet then wraps.
                    throw new MessageEncodingException("Endpoint URL " + endpoint + " is not a valid URL", e);
                }
            }
        };
        // The encoder needs its response and context before initialize, and initialize before
        // encode; encode writes the redirect to resp.
        encoder.setHttpServletResponse(resp);
        encoder.setMessageContext(context);

        try {
            encoder.initialize();
            encoder.encode();
        } catch (MessageEncodingException | ComponentInitializationException e) {
            // Encoding failures surface as unchecked exceptions, leaving the servlet container to
            // produce the error response.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes an HTML page built from the classpath template /idp/postRequest.html, passing the IdP
     * location, the Base64 request, the relay state and the forwarded parameters as hidden inputs
     * to IdpServlet.render.
     */
    private void doUsePostBinding(HttpServletRequest req, HttpServletResponse resp, MessageContext<SAMLObject> context, AuthzService endpoint, List<String> params, String relayState) throws IOException {

        // No-cache headers stop the browser or a proxy from storing a page that contains a
        // one-time SAML request.
        HttpServletSupport.addNoCacheHeaders(resp);
        HttpServletSupport.setUTF8Encoding(resp);
        HttpServletSupport.setContentType(resp, "text/html");
        final URL template = getClass().getResource("/idp/postRequest.html");
        // A one-element array lets the lambda below append to the string, since a lambda cannot
        // reassign a captured local.
        String[] extraParams = new String[]{""};
        params.forEach(paramName -> {
            String param = req.getParameter(paramName);
            if(param != null) {
                // Both name and value are escaped for the attribute context; a value such as a"b
                // becomes a&quot;b, so it cannot end the attribute early.
                extraParams[0] += String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\">", escapeHtml(paramName), escapeHtml(param));
            }
        });

        try {
            resp.getWriter().write(IdpServlet.render(
                    template,
                    endpoint.getLocation(),
                    Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(marshallMessage(context.getMessage())).getBytes(StandardCharsets.UTF_8)),
                    relayState,
                    extraParams[0]));
        } catch (MessageEncodingException e) {
            // marshallMessage's checked exception is rethrown unchecked, as in doGet.
            throw new RuntimeException(e);
        }
    }

    //Escapes a value for use inside an HTML attribute
    private static String escapeHtml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Converts the XMLObject to a DOM Element and turns a MarshallingException into a
     * MessageEncodingException, so callers handle a single encoding error type.
     */
    protected Element marshallMessage(final XMLObject message) throws MessageEncodingException {
        try {
            return XMLObjectSupport.marshall(message);
        } catch (final MarshallingException e) {
            throw new MessageEncodingException("Error marshalling message", e);
        }
    }

    /**
     * Called once per GET or POST; on GET a null result produces the 404.
     */
    protected abstract ServiceProviderSpi getServiceProviderSpi(HttpServletRequest req);

    /**
     * Every outcome, including decode failures and non-Response messages, is routed to
     * invalidSamlResponse or successfulAuthentication with the same result object.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final ServiceProviderSpi serviceProviderSpi = getServiceProviderSpi(req);
        // The result is created before decoding, with the current time, so even a decode failure
        // can be recorded on it and reported.
        SamlResponseValidationResult result = new SamlResponseValidationResult(req, resp, serviceProviderSpi, DateTime.now());

        try {
            HTTPPostDecoder decoder = new HTTPPostDecoder();
            decoder.setHttpServletRequest(req);
            decoder.initialize();
            decoder.decode();

            final String relayState = SAMLBindingSupport.getRelayState(decoder.getMessageContext());
            // Strips the "_none" marker written by doGet, so the result only carries a real relay
            // state.
            if(!"_none".equals(relayState)) {
                result.setRelayState(relayState);
            }

            SAMLObject samlObject = decoder.getMessageContext().getMessage();
            // Only a SAML Response is validated; any other decoded message, including null, is
            // recorded as SAML_MESSAGE_NOT_RESPONSE with the object attached.
            if(samlObject instanceof Response) {
                Response samlResponse = (Response)samlObject;
                new SamlResponseValidator(
                        serviceProviderSpi.getReplayCache(),
                        serviceProviderSpi.getAuthnStateCache(req),
                        serviceProviderSpi)
                        .validate(samlResponse, result);

                // validate records its findings on result, and any recorded error sends the
                // request down the failure path.
                if(result.hasErrors()) {
                    invalidSamlResponse(serviceProviderSpi, result);
                } else {
                    successfulAuthentication(serviceProviderSpi, result);
                }
            } else {
                result.addResult(ResultType.SAML_MESSAGE_NOT_RESPONSE, Collections.singletonMap("responseObject", samlObject));
                invalidSamlResponse(serviceProviderSpi, result);
            }

        } catch (MessageDecodingException | ComponentInitializationException e) {
            // A decode or initialization failure is recorded with the exception under key "e"
            // rather than thrown, so the SPI still decides the HTTP response.
            result.addResult(ResultType.EXCEPTION_DECODING_RESPONSE, Collections.singletonMap("e", e));
            invalidSamlResponse(serviceProviderSpi, result);
        }
    }

    /**
     * Default success handling delegates to the SPI; subclasses can override it to act before or
     * instead.
     */
    protected void successfulAuthentication(ServiceProviderSpi serviceProviderSpi, SamlResponseValidationResult result) throws IOException {
        serviceProviderSpi.responseValidationSucceded(result);
    }

    /**
     * Default failure handling delegates to the SPI, which receives every error collected on
     * result.
     */
    protected void invalidSamlResponse(ServiceProviderSpi serviceProviderSpi, SamlResponseValidationResult result) throws IOException {
        serviceProviderSpi.responseValidationFailed(result);
    }
}
