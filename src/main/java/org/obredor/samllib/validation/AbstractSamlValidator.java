/*
 * Provides the shared checks that concrete SAML validators run on incoming messages. Each check
 * writes its findings into an AbstractSamlValidationResult instead of throwing. Callers pass in
 * the ResultType codes to record, so the same status, expiry, signature and destination logic
 * serves different message types with their own codes. Signature checking asks the
 * ServiceProviderSpi for the IdP credentials that match the signature, runs the SAML signature
 * profile check, then tries each credential until one verifies.
 */
package org.obredor.samllib.validation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

abstract class AbstractSamlValidator {

    final ServiceProviderSpi serviceProviderSpi;

    AbstractSamlValidator(ServiceProviderSpi serviceProviderSpi) {
        this.serviceProviderSpi = serviceProviderSpi;
    }

    /**
     * Records at most one result, for the first problem found in this order: no status, no status
     * code, no code value, then a value other than the SAML success URI. In that last case the
     * model carries the whole Status. A success status adds nothing.
     */
    void validateStatus(Status status, AbstractSamlValidationResult result) {
        if (status == null) {
            result.addResult(ResultType.MISSING_STATUS);
        } else if (status.getStatusCode() == null) {
            result.addResult(ResultType.MISSING_STATUS_CODE);
        } else if (status.getStatusCode().getValue() == null) {
            result.addResult(ResultType.MISSING_STATUS_CODE_VALUE);
        } else if (!StatusCode.SUCCESS.equals(status.getStatusCode().getValue())) {
            result.addResult(ResultType.STATUS_CODE_NOT_SUCCESS, Collections.singletonMap("status", status));
        }
    }

    /**
     * The comparison is inclusive. With now and notOnOrAfter both at 10:00:00.000 it returns true,
     * because the instant named by notOnOrAfter is already out of range.
     */
    boolean isOnOrAfter(DateTime now, DateTime notOnOrAfter) {
        return now.isEqual(notOnOrAfter.toInstant()) || now.isAfter(notOnOrAfter.toInstant());
    }

    /**
     * Returns true only when a limit is present and now is strictly before it. Otherwise it
     * records missingElementCode, or isOnOrAfterCode with both times in the model, and returns
     * false.
     */
    boolean validateNotOnOrAfter(DateTime notOnOrAfter, DateTime now, AbstractSamlValidationResult result, ResultType missingElementCode, ResultType isOnOrAfterCode) {
        if (notOnOrAfter == null) {
            result.addResult(missingElementCode);
            return false;
        } else if (isOnOrAfter(now, notOnOrAfter)) {
            Map<String, Object> model = new HashMap<>();
            model.put("now", now);
            model.put("notOnOrAfter", notOnOrAfter);
            result.addResult(isOnOrAfterCode, model);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A null missingSignatureCode makes the signature optional, so an unsigned object adds
     * nothing. For a signed object, no matching IdP credentials gives unknownCertCode, with the
     * first embedded certificate in the model when there is one. A profile violation, or a
     * signature that no credential verifies, gives failedValidationCode. At most one result is
     * added.
     */
    void validateSignature(SignableSAMLObject signableSAMLObject,
                           AbstractSamlValidationResult result,
                           ResultType missingSignatureCode,
                           ResultType unknownCertCode,
                           ResultType failedValidationCode) {
        Signature signature = signableSAMLObject.getSignature();
        if (signature != null) {
            List<Credential> identityProviderCredentials = serviceProviderSpi.getIdentityProviderCredentials(signature);
            if (identityProviderCredentials.isEmpty()) {
                Optional<X509Certificate> cert = findX509Cert(signature);
                if (cert.isPresent()) {
                    result.addResult(unknownCertCode, Collections.singletonMap("cert", cert.get()));
                } else {
                    result.addResult(unknownCertCode);
                }
                return;
            } else {
                try {
                    // The profile check runs before the cryptographic one and rejects signatures
                    // that break the SAML signature profile, even if a credential would verify
                    // them.
                    SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
                    profileValidator.validate(signature);
                } catch (SignatureException e) {
                    result.addResult(failedValidationCode);
                    return;
                }
                if (!validateSignature(signature, identityProviderCredentials)) {
                    result.addResult(failedValidationCode);
                    return;
                }
            }
        } else {
            if (missingSignatureCode != null) {
                result.addResult(missingSignatureCode);
            }
        }
    }

    /**
     * Tries the credentials in list order and returns true on the first that verifies. An empty
     * list or no match returns false.
     */
    private boolean validateSignature(Signature signature, List<Credential> identityProviderCredentials) {
        ClassLoader oldCcl = Thread.currentThread().getContextClassLoader();
        try {
            // Validation runs with this class's class loader as the context loader, and the
            // finally block restores the caller's loader even when validation throws.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            for (Credential credential : identityProviderCredentials) {
                try {
                    SignatureValidator.validate(signature, credential);
                    return true;
                } catch (SignatureException e) {
                    // Try next if validation fails
                }

            }
            return false;
        } finally {
            Thread.currentThread().setContextClassLoader(oldCcl);
        }
    }

    /**
     * Takes only the first certificate of the first X509Data in KeyInfo. Returns empty when
     * KeyInfo is absent or holds no certificate.
     */
    private Optional<X509Certificate> findX509Cert(Signature signature) {
        if (signature.getKeyInfo() != null &&
                signature.getKeyInfo() != null &&
                !signature.getKeyInfo().getX509Datas().isEmpty()) {
            X509Data x509Data = signature.getKeyInfo().getX509Datas().get(0);
            if (!x509Data.getX509Certificates().isEmpty()) {
                return Optional.of(x509Data.getX509Certificates().get(0));
            }
        }
        return Optional.empty();
    }

    /**
     * A null or empty destination records missingValueCode. Otherwise the destination must equal
     * expectedDestination exactly, including case and trailing characters, or invalidValueCode is
     * recorded with both values. A null expectedDestination therefore fails any non-empty
     * destination.
     */
    protected void validateDestination(SamlLogoutValidationResult result, String destination, String expectedDestination, ResultType missingValueCode, ResultType invalidValueCode) {
        if (destination == null || destination.isEmpty()) {
            result.addResult(missingValueCode);
        } else {
            if (!destination.equals(expectedDestination)) {
                HashMap<String, Object> model = new HashMap<>();
                model.put("destination", destination);
                model.put("expectedDestination", expectedDestination);
                result.addResult(invalidValueCode, model);
            }
        }
    }
}
