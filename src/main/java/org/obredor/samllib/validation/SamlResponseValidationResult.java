package org.obredor.samllib.validation;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Response;

/**
 * Findings for one SAML Response, plus what validation learned on the way: the Response itself,
 * the AuthnRequest ID it answers, the decrypted assertions and the session identification used
 * for single logout.
 */
public class SamlResponseValidationResult extends AbstractSamlValidationResult {

    /**
     * Filled as validation proceeds, so any of these may still be null when validation stopped
     * early.
     */
    private Response responseObject;
    private String authnRequestID;
    private List<Assertion> decryptedAssertions;
    private SAMLSessionIdentification sessionIdentification;

    public SamlResponseValidationResult(HttpServletRequest request, HttpServletResponse response, ServiceProviderSpi serviceProviderSpi, DateTime now) {
        super(request, response, serviceProviderSpi, now);
    }

    public Response getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Response responseObject) {
        this.responseObject = responseObject;
    }

    /**
     * The InResponseTo of the bearer confirmation; null for an unsolicited Response or when
     * validation did not get that far.
     */
    public String getAuthnRequestID() {
        return authnRequestID;
    }

    public void setAuthnRequestID(String authnRequestID) {
        this.authnRequestID = authnRequestID;
    }

    public List<Assertion> getDecryptedAssertions() {
        return decryptedAssertions;
    }

    public void setDecryptedAssertions(List<Assertion> decryptedAssertions) {
        this.decryptedAssertions = decryptedAssertions;
    }

    /**
     * Null and empty both count as no decrypted assertions.
     */
    public boolean hasDecryptedAssertions() {
        return decryptedAssertions != null && !decryptedAssertions.isEmpty();
    }

    /**
     * The assertions the validator checked: the decrypted ones when the service provider requires
     * encrypted assertions (empty if none could be decrypted), otherwise the plain assertions of
     * the Response.
     */
    public List<Assertion> getAssertions() {
        // A null service provider counts as not requiring encrypted assertions.
        if (serviceProviderSpi != null && serviceProviderSpi.isEncryptedAssertionsRequired()) {
            // When encryption is required, plain assertions in the Response are never returned,
            // even if present.
            return decryptedAssertions == null ? Collections.emptyList() : decryptedAssertions;
        }
        if (responseObject == null) {
            return Collections.emptyList();
        }
        // Without required encryption, only the Response's plain assertions are returned, even
        // when decrypted ones exist.
        return responseObject.getAssertions();
    }

    /**
     * Present only when single logout is enabled and an assertion carried both a NameID and a
     * session index.
     */
    public Optional<SAMLSessionIdentification> getSessionIdentification() {
        // Empty when none was set, so callers need no null check.
        return Optional.ofNullable(sessionIdentification);
    }

    public void setSessionIdentification(SAMLSessionIdentification sessionIdentification) {
        this.sessionIdentification = sessionIdentification;
    }
}
