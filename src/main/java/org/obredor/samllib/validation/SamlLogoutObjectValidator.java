package org.obredor.samllib.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.joda.time.DateTime;
import org.obredor.samllib.Binding;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.handler.MessageHandlerException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.messaging.context.SAMLProtocolContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.security.impl.SAML2HTTPRedirectDeflateSignatureSecurityHandler;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.xmlsec.SignatureValidationParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;

import static org.obredor.samllib.validation.ResultType.*;

/**
 * Validates the single logout messages the identity provider sends: a LogoutRequest it starts,
 * and the LogoutResponse answering ours. Like the Response validator it records every failed
 * check in the result instead of stopping at the first.
 *
 * Signatures are checked the way the binding carries them: over the query string (SigAlg and
 * Signature parameters) for HTTP-Redirect, inside the XML for HTTP-POST. Either way only the
 * identity provider's configured credentials are trusted.
 */
public class SamlLogoutObjectValidator extends AbstractSamlValidator {

    public SamlLogoutObjectValidator(ServiceProviderSpi serviceProviderSpi) {
        super(serviceProviderSpi);
    }

    /**
     * A LogoutRequest must be signed, addressed to this SP's logout location, not expired, and
     * name the principal of the current SAML session.
     */
    public void validateLogoutRequest(MessageContext<SAMLObject> context, Binding binding, SamlLogoutValidationResult result) {
        // The context must hold a LogoutRequest; anything else throws ClassCastException.
        LogoutRequest logoutRequest = (LogoutRequest) context.getMessage();

        // An unsupported binding checks no signature, but the remaining checks still run and are
        // recorded.
        if (binding == Binding.HTTP_REDIRECT) {
            // With HTTP-Redirect the signature covers the query string, so no XML signature is
            // looked at.
            validateRedirectSignature(context, result, LOGOUT_REQUEST_MISSING_SIGNATURE, LOGOUT_REQUEST_SIGNATURE_FAILED_VALIDATION);
        } else if (binding == Binding.HTTP_POST) {
            validateSignature(logoutRequest, result, LOGOUT_REQUEST_MISSING_SIGNATURE,
                    LOGOUT_REQUEST_SIGNATURE_UNKNOWN_SIGNING_CERTIFICATE, LOGOUT_REQUEST_SIGNATURE_FAILED_VALIDATION);
        } else {
            result.addResult(UNSUPPORTED_BINDING);
        }

        // The expected location is worked out per request, so it follows the host the request came
        // in on.
        validateDestination(result, logoutRequest.getDestination(), serviceProviderSpi.getLogoutLocation(result.getRequest()),
                LOGOUT_REQUEST_DESTINATION_MISSING_VALUE, LOGOUT_REQUEST_DESTINATION_INVALID);

        // NotOnOrAfter is optional in a LogoutRequest; only a present and passed time fails.
        DateTime notOnOrAfter = logoutRequest.getNotOnOrAfter();
        // Fails from the stated instant on. Example: with NotOnOrAfter 10:00:00, a request seen at
        // exactly 10:00:00 fails.
        if (notOnOrAfter != null && isOnOrAfter(result.getNow(), notOnOrAfter)) {
            Map<String, Object> model = new HashMap<>();
            model.put("now", result.getNow());
            model.put("notOnOrAfter", notOnOrAfter);
            result.addResult(LOGOUT_REQUEST_IS_ON_OR_AFTER, model);
        }

        // Without a NameID value there is nothing to compare, so the principal check is skipped.
        NameID nameID = logoutRequest.getNameID();
        if (nameID == null || nameID.getValue() == null) {
            result.addResult(LOGOUT_REQUEST_MISSING_NAME_ID);
        } else {
            validatePrincipal(logoutRequest, nameID, result);
        }
    }

    /**
     * A LogoutResponse must carry a success status and be addressed to this SP's logout location.
     * A signature is not required, but one that is present must verify.
     */
    public void validateLogoutResponse(MessageContext<SAMLObject> context, Binding binding, SamlLogoutValidationResult result) {
        LogoutResponse logoutResponse = (LogoutResponse) context.getMessage();

        if (binding == Binding.HTTP_REDIRECT) {
            // A null missing code means an unsigned LogoutResponse passes.
            validateRedirectSignature(context, result, null, RESPONSE_SIGNATURE_FAILED_VALIDATION);
        } else if (binding == Binding.HTTP_POST) {
            validateSignature(logoutResponse, result, null,
                    RESPONSE_SIGNATURE_UNKNOWN_SIGNING_CERTIFICATE, RESPONSE_SIGNATURE_FAILED_VALIDATION);
        } else {
            result.addResult(UNSUPPORTED_BINDING);
        }

        // Checked whatever the signature outcome, since every finding is collected.
        validateStatus(logoutResponse.getStatus(), result);

        validateDestination(result, logoutResponse.getDestination(), serviceProviderSpi.getLogoutLocation(result.getRequest()),
                LOGOUT_RESPONSE_DESTINATION_MISSING_VALUE, LOGOUT_RESPONSE_DESTINATION_INVALID);
    }

    /**
     * Matches the request against the stored session as the SP's policy says: NAME_ID_ONLY compares
     * the NameID value; RELAXED also requires the stored session index to be among the request's
     * session indexes when both sides have one; EXACT requires the NameID format to match and the
     * stored session index to be listed. The session must belong to this identity provider.
     */
    private void validatePrincipal(LogoutRequest logoutRequest, NameID nameID, SamlLogoutValidationResult result) {
        Optional<SAMLSessionIdentification> maybeSession = serviceProviderSpi.getSessionIdentification(result.getRequest());
        SAMLSessionIdentification.ValidationPolicy policy = serviceProviderSpi.getSessionIdentificationValidationPolicy();
        // When no policy is configured, the default policy applies.
        if (policy == null) {
            policy = SAMLSessionIdentification.ValidationPolicy.getDefault();
        }

        // Empty session index elements are dropped, so contains below compares only real values.
        List<String> requestSessionIndexes = new ArrayList<>();
        for (SessionIndex sessionIndex : logoutRequest.getSessionIndexes()) {
            if (sessionIndex.getSessionIndex() != null) {
                requestSessionIndexes.add(sessionIndex.getSessionIndex());
            }
        }

        boolean matches = false;
        // With no stored session, matches stays false and the request is reported as an unknown
        // principal.
        if (maybeSession.isPresent()) {
            SAMLSessionIdentification session = maybeSession.get();
            boolean sameIdp = session.getIdpId().equals(serviceProviderSpi.getIdentityProviderId());
            boolean sameNameId = session.getNameId().equals(nameID.getValue());
            switch (policy) {
                case NAME_ID_ONLY:
                    matches = sameIdp && sameNameId;
                    break;
                // Example: with stored index "s1", a request listing no index matches; one listing
                // only "s2" does not.
                case RELAXED:
                    matches = sameIdp && sameNameId
                            && (session.getSessionIndex() == null || requestSessionIndexes.isEmpty()
                            || requestSessionIndexes.contains(session.getSessionIndex()));
                    break;
                case EXACT:
                // Any other policy gets the strictest check. A stored session without an index
                // never matches.
                default:
                    matches = sameIdp && sameNameId
                            && Objects.equals(session.getNameIdFormat(), nameID.getFormat())
                            && session.getSessionIndex() != null
                            && requestSessionIndexes.contains(session.getSessionIndex());
                    break;
            }
        }

        if (!matches) {
            // The values are collected so the report shows what was compared.
            Map<String, Object> model = new HashMap<>();
            model.put("nameId", nameID.getValue());
            model.put("sessionIndexes", requestSessionIndexes);
            model.put("policy", policy);
            maybeSession.ifPresent(session -> model.put("sessionIdentification", session));
            result.addResult(LOGOUT_REQUEST_UNKNOWN_PRINCIPAL, model);
        }
    }

    /**
     * Checks the HTTP-Redirect simple signature over the query string against every configured
     * identity provider credential. A missing Signature parameter is reported with
     * missingSignatureCode, or accepted when that is null.
     */
    private void validateRedirectSignature(MessageContext<SAMLObject> context, SamlLogoutValidationResult result,
                                           ResultType missingSignatureCode, ResultType failedValidationCode) {
        HttpServletRequest request = result.getRequest();
        String signature = request.getParameter("Signature");
        // An empty Signature parameter counts as missing.
        if (signature == null || signature.isEmpty()) {
            if (missingSignatureCode != null) {
                result.addResult(missingSignatureCode);
            }
            return;
        }

        List<Credential> credentials = serviceProviderSpi.getAllIdentityProviderCredentials();
        // With no credentials a present signature cannot be verified, so it is reported as failed
        // rather than missing.
        if (credentials == null || credentials.isEmpty()) {
            result.addResult(failedValidationCode);
            return;
        }

        // The handler looks up the peer role and protocol in these subcontexts before it verifies.
        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        peerEntityContext.setRole(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        SAMLProtocolContext protocolContext = context.getSubcontext(SAMLProtocolContext.class, true);
        protocolContext.setProtocol(SAMLConstants.SAML20P_NS);

        SignatureValidationParameters params = new SignatureValidationParameters();
        // The trust engine knows only the configured credentials. Keys named in the message
        // resolve only to these, so no other key can verify.
        params.setSignatureTrustEngine(new ExplicitKeySignatureTrustEngine(
                new StaticCredentialResolver(credentials), new StaticKeyInfoCredentialResolver(credentials)));
        context.getSubcontext(SecurityParametersContext.class, true).setSignatureValidationParameters(params);

        // Library lookups through the thread's context class loader then see this class's classes.
        // Restored in finally, so the caller's thread is left unchanged.
        ClassLoader oldCcl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            SAML2HTTPRedirectDeflateSignatureSecurityHandler handler = new SAML2HTTPRedirectDeflateSignatureSecurityHandler();
            handler.setHttpServletRequest(request);
            handler.initialize();
            handler.invoke(context);
        } catch (ComponentInitializationException e) {
            // A handler that cannot be initialized is a setup error, so it is rethrown rather than
            // recorded as a finding.
            throw new RuntimeException(e);
        } catch (MessageHandlerException e) {
            // Any handler failure, a bad signature included, is recorded as failed validation.
            result.addResult(failedValidationCode);
        } finally {
            Thread.currentThread().setContextClassLoader(oldCcl);
        }
    }
}
