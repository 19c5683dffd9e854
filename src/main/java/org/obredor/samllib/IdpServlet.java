/*
 * Acts as a SAML 2.0 identity provider endpoint for the HTTP-Redirect binding. doGet decodes the
 * deflated AuthnRequest from the query string, then hands it to validateSignature, which accepts
 * it only if its issuer is a registered service provider and the redirect signature verifies
 * against that provider's credential. If the user is not logged in, or a forced re-authentication
 * has not happened, control passes to the SPI's login flow. Otherwise buildResponse assembles and
 * signs a Response carrying a bearer Assertion, and doGet renders it into an HTML POST template
 * aimed at the request's AssertionConsumerServiceURL. The SPI instance passed to the constructor
 * is the only state, shared read-only by every request.
 */
package org.obredor.samllib;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import obredor.shaded.com.google.common.io.ByteStreams;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.net.HttpServletSupport;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.obredor.samllib.spi.Identity;
import org.obredor.samllib.spi.IdentityProviderSpi;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.impl.XSStringBuilder;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.messaging.handler.MessageHandlerException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.messaging.context.SAMLProtocolContext;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.binding.security.impl.SAML2HTTPRedirectDeflateSignatureSecurityHandler;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceBuilder;
import org.opensaml.saml.saml2.core.impl.AudienceRestrictionBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml.saml2.core.impl.ResponseBuilder;
import org.opensaml.saml.saml2.core.impl.StatusBuilder;
import org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml.saml2.core.impl.SubjectConfirmationDataBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialResolver;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.xmlsec.SignatureValidationParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.Signer;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;

/**
 * Servlet that answers SAML authentication requests; every decision about users, service
 * providers, IDs and keys is delegated to the injected IdentityProviderSpi.
 */
public class IdpServlet extends HttpServlet {
    /**
     * Supplies identities, login initiation, service-provider lookup, credentials, the issuer
     * location and response/assertion IDs; it is used from concurrent requests, so implementations
     * must tolerate that.
     */
    private final IdentityProviderSpi identityProviderSpi;

    public IdpServlet(IdentityProviderSpi identityProviderSpi) {
        this.identityProviderSpi = identityProviderSpi;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A fresh decoder is built per request because it holds that request and its decoded
        // message context.
        HTTPRedirectDeflateDecoder deflateDecoder = new HTTPRedirectDeflateDecoder();
        deflateDecoder.setHttpServletRequest(req);

        try {
            // initialize must run after the request is set and before decode, following the
            // OpenSAML component lifecycle; decode inflates and parses the SAMLRequest parameter.
            deflateDecoder.initialize();
            deflateDecoder.decode();

            MessageContext<SAMLObject> messageContext = deflateDecoder.getMessageContext();


            // Unknown issuers, unsigned requests, non-AuthnRequest messages and failed signatures
            // all end here with 400, before any identity lookup.
            if (!validateSignature(req, messageContext)) {
                resp.sendError(400);
                return;
            }


            // validateSignature already rejected every other message type, so this test holds
            // whenever control reaches it.
            if (messageContext.getMessage() instanceof AuthnRequest) {


                AuthnRequest authnRequest = (AuthnRequest) messageContext.getMessage();



                Optional<Identity> identity = identityProviderSpi.getLoggedInIdentity(req);
                // Parsed as (forceAuthn && !hasAuthenticated) || !identity.isPresent(): with
                // ForceAuthn=true and a logged-in user who has not just authenticated, login is
                // started again; with no identity, login starts regardless of ForceAuthn.
                if (authnRequest.isForceAuthn() && !identityProviderSpi.hasAuthenticated(req) || !identity.isPresent()) {
                    identityProviderSpi.initiateLogin(req, resp);
                    return;
                }


                // getSession(false) avoids creating a session; with no session the SessionIndex
                // passed on is null, otherwise it is a hash of the session ID rather than the ID
                // itself.
                Response response = buildResponse(authnRequest, identity.get(), req.getSession(false) == null ? null : opaqueSessionIndex(req.getSession(false).getId()));


                // buildResponse already marshalled and signed the Response, so OpenSAML reuses
                // that cached DOM here and the serialized XML keeps the signature intact.
                String messageXML = SerializeSupport.nodeToString(XMLObjectSupport.marshall(response));
                // The false flag disables line breaks, so the Base64 value fits in one HTML
                // attribute without escaping, since Base64 characters are all HTML-safe.
                String encodedMessage =Base64Support.encode(messageXML.getBytes("UTF-8"), false);

                //Render doc
                HttpServletSupport.addNoCacheHeaders(resp);
                // Sets UTF-8, matching the bytes the template is decoded from in render.
                HttpServletSupport.setUTF8Encoding(resp);
                HttpServletSupport.setContentType(resp, "text/html");


                URL template = getClass().getResource("/idp/post.html");
                // The request's RelayState goes back to the service provider unaltered.
                String relayState = SAMLBindingSupport.getRelayState(messageContext);
                // The consumer URL and relay state come from the request and are HTML-escaped
                // before insertion into the page; the fourth template argument is always empty
                // here.
                resp.getWriter().write(render(template, StringEscapeUtils.escapeHtml4(authnRequest.getAssertionConsumerServiceURL()),encodedMessage,
                        relayState == null ? "" : StringEscapeUtils.escapeHtml4(relayState), ""));
                return;

            }




        } catch (MessageDecodingException | ComponentInitializationException | MarshallingException e) {
            // Decoding, lifecycle and marshalling failures escape as unchecked exceptions, so a
            // malformed SAMLRequest surfaces as a server error rather than the 400 below.
            throw new RuntimeException(e);
        }


        //Bad request?
        resp.sendError(400);

    }

    /**
     * Checks run cheapest first: message type, presence of an Issuer, registration of that issuer,
     * presence of a signature, then cryptographic verification.
     */
    private boolean validateSignature(HttpServletRequest req, MessageContext<SAMLObject> messageContext) {
        if (!(messageContext.getMessage() instanceof AuthnRequest)) {
            return false;
        }
        AuthnRequest authnRequest = (AuthnRequest) messageContext.getMessage();
        if (authnRequest.getIssuer() == null) {
            return false;
        }
        String issuer = authnRequest.getIssuer().getValue();


        // Rejecting unregistered issuers here means getServiceProviderCredential is only ever
        // asked about known service providers.
        if (!identityProviderSpi.isServiceProvider(issuer)) {
            return false;
        }

        // The check below lets an unsigned request through; only the service provider's signature vouches for its consumer URL.
        if (req.getParameter("Signature") == null) {
            // A request without a Signature query parameter is refused here, so every accepted
            // request carries a redirect-binding signature.
            return false;
        }

        if (!validateSignature(req, messageContext, issuer)) {
            return false;
        }
        return true;
    }

    /**
     * Verifies the HTTP-Redirect signature by attaching the subcontexts the OpenSAML handler reads
     * (peer role, protocol, validation parameters) to the decoded message context and running the
     * handler against the raw request.
     */
    private boolean validateSignature(HttpServletRequest req, MessageContext<SAMLObject> messageContext, String issuer) {
        try {
            SAMLPeerEntityContext peerEntityContext = new SAMLPeerEntityContext();
            peerEntityContext.setRole(new QName("p:p"));
            messageContext.addSubcontext(peerEntityContext);

            SAMLProtocolContext samlProtocolContext = new SAMLProtocolContext();
            samlProtocolContext.setProtocol("proto"); //An URI identifying the protocol, such as "urn:oasis:names:tc:SAML:2.0:protocol".
            messageContext.addSubcontext(samlProtocolContext);

            SecurityParametersContext securityParametersContext = new SecurityParametersContext();
            SignatureValidationParameters params = new SignatureValidationParameters();

            Credential serviceProviderCredential = identityProviderSpi.getServiceProviderCredential(issuer);
            CredentialResolver credentialResolver = new StaticCredentialResolver(serviceProviderCredential);
            // The explicit-key trust engine accepts a signature only if it verifies with this
            // single service-provider credential, so a key embedded in the request gains nothing.
            params.setSignatureTrustEngine(new ExplicitKeySignatureTrustEngine(credentialResolver, new StaticKeyInfoCredentialResolver(serviceProviderCredential)));
            securityParametersContext.setSignatureValidationParameters(params);
            messageContext.addSubcontext(securityParametersContext);

            // The handler reads the SAMLRequest, RelayState, SigAlg and Signature query parameters
            // from the request, which is why it needs the request before initialize.
            SAML2HTTPRedirectDeflateSignatureSecurityHandler signatureSecurityHandler = new SAML2HTTPRedirectDeflateSignatureSecurityHandler();
            signatureSecurityHandler.setHttpServletRequest(req);
            signatureSecurityHandler.initialize();
            signatureSecurityHandler.invoke(messageContext);


            // Reaching here means invoke threw nothing, which is how the handler signals a valid
            // signature.
            return true;
        } catch (ComponentInitializationException e) {
            throw new RuntimeException(e);
        } catch (MessageHandlerException e) {
            // Any handler failure, including a bad signature or unsupported algorithm, is treated
            // as an invalid request.
            return false;
        }
    }

    /**
     * Loads a UTF-8 template and fills its placeholders in order: action URL, encoded
     * SAMLResponse, relay state, extra parameters; callers must escape values themselves.
     */
    public static String render(URL resource, String uri, String encodedMessage, String relayState, String extraParams) throws IOException {
        try (InputStream is = resource.openStream()) {
            String template = new String(ByteStreams.toByteArray(is), StandardCharsets.UTF_8);
            // String.format means any literal percent sign in the template must be written as %%,
            // and placeholders are consumed positionally.
            return String.format(template, uri, encodedMessage,relayState, extraParams);
        }
    }

    /**
     * Builds a signed Response whose Assertion ties the user (NameID from the email address) to
     * the requesting service provider via InResponseTo, Recipient and Audience.
     */
    private Response buildResponse(AuthnRequest authnRequest, Identity user, String sessionIndex) {
        try {
            Response response = new ResponseBuilder().buildObject();
            response.setID(identityProviderSpi.nextResponseID());

            Status status = new StatusBuilder().buildObject();
            StatusCode statusCode = new StatusCodeBuilder().buildObject();
            statusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
            status.setStatusCode(statusCode);
            response.setStatus(status);

            response.setIssueInstant(DateTime.now());
            // InResponseTo echoes the AuthnRequest ID so the service provider can match this reply
            // to its request.
            response.setInResponseTo(authnRequest.getID());


            Assertion assertion = new AssertionBuilder().buildObject();
            assertion.setID(identityProviderSpi.nextAssertionID());
            assertion.setIssueInstant(DateTime.now());

            Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(identityProviderSpi.getLocation());
            assertion.setIssuer(issuer);


            Subject subject = new SubjectBuilder().buildObject();

            NameID nameID = new NameIDBuilder().buildObject();
            nameID.setValue(user.getEmailAddress());
            subject.setNameID(nameID);

            SubjectConfirmation subjectConfirmation = new SubjectConfirmationBuilder().buildObject();
            subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
            SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationDataBuilder().buildObject();
            // Bearer confirmation expires five minutes after issue; e.g. issued at 10:00:00, it
            // must be used before 10:05:00.
            subjectConfirmationData.setNotOnOrAfter(DateTime.now().plusMinutes(5));
            subjectConfirmationData.setRecipient(authnRequest.getAssertionConsumerServiceURL());
            subjectConfirmationData.setInResponseTo(authnRequest.getID());
            subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);

            subject.getSubjectConfirmations().add(subjectConfirmation);
            assertion.setSubject(subject);


            Conditions conditions = new ConditionsBuilder().buildObject();
            // NotBefore one minute back gives a six-minute window, 09:59:00 to just before
            // 10:05:00 for an assertion built at 10:00:00.
            conditions.setNotBefore(DateTime.now().minusMinutes(1));
            conditions.setNotOnOrAfter(DateTime.now().plusMinutes(5));
            // A bearer assertion names its service provider (the request's issuer) as its audience.
            Audience audience = new AudienceBuilder().buildObject();
            // Non-null here because validateSignature refused requests without an Issuer.
            audience.setAudienceURI(authnRequest.getIssuer().getValue());
            AudienceRestriction audienceRestriction = new AudienceRestrictionBuilder().buildObject();
            audienceRestriction.getAudiences().add(audience);
            conditions.getAudienceRestrictions().add(audienceRestriction);
            assertion.setConditions(conditions);


            AuthnStatement authnStatement = new AuthnStatementBuilder().buildObject();
            authnStatement.setAuthnInstant(DateTime.now());
            // May be null when the user had no HTTP session.
            authnStatement.setSessionIndex(sessionIndex);
            AuthnContext authnContext = new AuthnContextBuilder().buildObject();
            AuthnContextClassRef authnContextClassRef = new AuthnContextClassRefBuilder().buildObject();
            authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            authnContext.setAuthnContextClassRef(authnContextClassRef);
            authnStatement.setAuthnContext(authnContext);
            assertion.getStatements().add(authnStatement);


            AttributeStatement attributeStatement = new AttributeStatementBuilder().buildObject();
            assertion.getAttributeStatements().add(attributeStatement);

            // The email address appears both as the NameID and as an attribute; the name is sent
            // as a separate attribute.
            Attribute nameAttribute = stringAttribute("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name", user.getName());
            attributeStatement.getAttributes().add(nameAttribute);

            Attribute emailAttribute = stringAttribute("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", user.getEmailAddress());
            attributeStatement.getAttributes().add(emailAttribute);



            response.getAssertions().add(assertion);


            //Sign
            Signature signature = new SignatureBuilder().buildObject();
            signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
            // The SPI's signing credential must hold the private key matching what service
            // providers use to check this RSA-SHA1 signature.
            signature.setSigningCredential(identityProviderSpi.getSigningCredential());

            // The signature is attached before marshalling so its element is part of the DOM that
            // gets signed.
            response.setSignature(signature);
            MarshallerFactory marshallerFactory = ConfigurationService.get(XMLObjectProviderRegistry.class).getMarshallerFactory();
            // Signer.signObject works on the marshalled DOM, so marshalling must precede it;
            // signing first would find no DOM to sign.
            marshallerFactory.getMarshaller(response).marshall(response);
            Signer.signObject(signature);

            return response;
        } catch (SignatureException | MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps a single string value in an Attribute; the element name and xs:string type produce an
     * AttributeValue typed as xsi:type xs:string.
     */
    private Attribute stringAttribute(String name, String value) {
        Attribute emailAttribute = new AttributeBuilder().buildObject();
        emailAttribute.setName(name);
        XSString email = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        email.setValue(value);
        emailAttribute.getAttributeValues().add(email);
        return emailAttribute;
    }

    /**
     * Hashes the session ID with SHA-256 and Base64-encodes the 32-byte digest, always giving 44
     * characters (11 four-character groups, one padding character); the same session ID always
     * maps to the same index.
     */
    public static String opaqueSessionIndex(String sessionId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64Support.encode(digest.digest(sessionId.getBytes(StandardCharsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm in every Java platform, so this path is not expected
            // in practice.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inner non-static class, so each instance is tied to an enclosing IdpServlet; it holds three
     * strings fixed at construction.
     */
    class User {
        final String username;
        final String name;
        final String email;

        public User(String username, String name, String email) {
            this.username = username;
            this.name = name;
            this.email = email;
        }
    }
}
