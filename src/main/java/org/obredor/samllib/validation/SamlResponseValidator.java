/*
 * Checks a parsed SAML 2.0 Response and records each problem as a result type on the caller's
 * SamlResponseValidationResult instead of throwing. The response signature is checked first. Then
 * the status is checked. Only if the result still has no errors are the assertions gathered, which
 * means decrypting them when the service provider requires encryption. Those assertions are then
 * checked for an authn statement, a bearer subject confirmation, each assertion's issuer,
 * conditions and signature, and, when single logout is enabled, a name identifier. The result
 * object is shared state throughout: it supplies the current time, request and service provider,
 * and receives the response, decrypted assertions, authn request ID and session identification.
 */
package org.obredor.samllib.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.storage.ReplayCache;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Collections.singletonMap;
import static org.obredor.samllib.validation.ResultType.*;

public class SamlResponseValidator extends AbstractSamlValidator {

    private static final Logger log = LoggerFactory.getLogger(SamlResponseValidator.class);

    /**
     * May be null, in which case the response ID replay check in validateSubjectConfirmation is
     * skipped.
     */
    private final ReplayCache replayCache;
    /**
     * Used without a null check whenever a bearer confirmation carries InResponseTo. A matching
     * entry is removed on use, so a second response answering the same request ID is flagged.
     */
    private final AuthnStateCache authnStateCache;

    public SamlResponseValidator(ReplayCache replayCache,
                                 AuthnStateCache authnStateCache,
                                 ServiceProviderSpi serviceProviderSpi) {
        super(serviceProviderSpi);
        this.replayCache = replayCache;
        this.authnStateCache = authnStateCache;
    }

    /**
     * The response is stored on the result first because later steps read it back:
     * validateAssertion checks whether the response is signed, and the replay check uses its ID.
     */
    public void validate(Response samlResponse, SamlResponseValidationResult result) {

        result.setResponseObject(samlResponse);
        validateSignature(samlResponse, result, null, RESPONSE_SIGNATURE_UNKNOWN_SIGNING_CERTIFICATE, RESPONSE_SIGNATURE_FAILED_VALIDATION);

        validateSamlResponse(samlResponse, result);

    }

    private void validateSamlResponse(Response samlResponse, SamlResponseValidationResult result) {

        validateStatus(samlResponse.getStatus(), result);

        // Any error so far, including from the response signature check, skips all assertion
        // checks; only the issue instant check below still runs.
        if (!result.hasErrors()) {
            List<Assertion> assertions = findAssertions(samlResponse, result);

            // An empty list means findAssertions has already recorded why (missing, or decryption
            // failed).
            if (!assertions.isEmpty()) {
                validateAuthStatement(assertions, result);

                validateSubjectConfirmation(assertions, result);

                for (Assertion assertion : assertions) {
                    validateAssertion(assertion, result);
                }

                // The session identification built here is only needed for single logout, so a
                // missing name identifier is not an error otherwise.
                if(serviceProviderSpi.isSingleLogoutEnabled()) {
                    validateNameIdentifier(assertions, result);
                }
            }
        }

        // Runs whatever happened above, so a missing issue instant is reported even alongside
        // status errors.
        if (samlResponse.getIssueInstant() == null) {
            result.addResult(MISSING_ISSUE_INSTANT);
        }


    }

    /**
     * Takes the first assertion that has a subject NameID and an authn statement with a non-empty
     * session index, stores the session identification built from it, and stops. If no assertion
     * qualifies, RESPONSE_MISSING_NAME_IDENTIFIER is added. Example: the first assertion has a
     * NameID but session indexes null and "", and the second has a NameID and index "s1", so the
     * second is used with "s1".
     */
    private void validateNameIdentifier(List<Assertion> assertions,
                                        SamlResponseValidationResult result) {

        for (Assertion assertion : assertions) {
            Subject subject = assertion.getSubject();
            NameID nameID = subject == null ? null : subject.getNameID();
            if (nameID == null) {
                continue;
            }
            List<AuthnStatement> authnStatements = assertion.getAuthnStatements();

            if (authnStatements == null || authnStatements.isEmpty()) {
                continue;
            }
            // Only the first non-empty session index of the assertion is kept; later statements
            // are ignored.
            Optional<String> sessionIndex = authnStatements.stream()
                    .map(AuthnStatement::getSessionIndex)
                    .filter(i -> i != null && !i.isEmpty())
                    .findFirst();

            if (!sessionIndex.isPresent()) {
                continue;
            }

            result.setSessionIdentification(new SAMLSessionIdentification(serviceProviderSpi.getIdentityProviderId(), nameID.getValue(), nameID.getFormat(), sessionIndex.get()));
            return;
        }

        result.addResult(RESPONSE_MISSING_NAME_IDENTIFIER);
    }


    private List<Assertion> findAssertions(Response samlResponse, SamlResponseValidationResult result) {
        // When encryption is required, plaintext assertions in the response are ignored entirely,
        // even if present.
        if (serviceProviderSpi.isEncryptedAssertionsRequired()) {
            List<EncryptedAssertion> encryptedAssertions = samlResponse.getEncryptedAssertions();
            if (encryptedAssertions.isEmpty()) {
                result.addResult(MISSING_ENCRYPTED_ASSERTIONS);
                return Collections.emptyList();
            } else {
                return decryptAssertions(encryptedAssertions, result);
            }
        } else {
            List<Assertion> assertions = samlResponse.getAssertions();
            if (assertions.isEmpty()) {
                result.addResult(MISSING_ASSERTIONS);
            }
            // Returned even when empty, which the caller treats as "nothing to check".
            return assertions;
        }

    }

    /**
     * The service provider's signing credential doubles as the decryption key. The encrypted key
     * is looked up inline first, then through the EncryptedElementType resolver, then via a
     * retrieval method.
     */
    private List<Assertion> decryptAssertions(List<EncryptedAssertion> encryptedAssertions,
                                              SamlResponseValidationResult result) {
        final StaticKeyInfoCredentialResolver resolver = new StaticKeyInfoCredentialResolver(serviceProviderSpi.getSigningCredential());
        List<EncryptedKeyResolver> encKeyResolvers = Arrays.asList(new InlineEncryptedKeyResolver(), new EncryptedElementTypeEncryptedKeyResolver(), new SimpleRetrievalMethodEncryptedKeyResolver());
        ChainingEncryptedKeyResolver chainingResolver = new ChainingEncryptedKeyResolver(encKeyResolvers);
        Decrypter decrypter = new Decrypter(null, resolver, chainingResolver);
        // Each decrypted assertion becomes the root of its own new DOM document rather than
        // staying under the response's document.
        decrypter.setRootInNewDocument(true);
        List<Assertion> decryptedAssertions = new ArrayList<>();

        // All or nothing: one failing assertion discards those already decrypted, and no decrypted
        // assertions are stored on the result.
        try {
            for (EncryptedAssertion encryptedAssertion : encryptedAssertions) {
                decryptedAssertions.add(decrypter.decrypt(encryptedAssertion));
            }
            result.setDecryptedAssertions(decryptedAssertions);
            return decryptedAssertions;
        } catch (DecryptionException e) {
            log.debug("EncryptedAssertion could not be decrypted", e);
            result.addResult(ASSERTION_DECRYPT_FAILED);
            return Collections.emptyList();
        }

    }

    /**
     * Only the first bearer confirmation found across all assertions is examined. Its recipient
     * must equal the ACS location exactly (String.equals), and the audience is checked only when
     * the recipient matches. Expiry, replay and InResponseTo are checked whatever the recipient
     * outcome.
     */
    private void validateSubjectConfirmation(List<Assertion> assertions, SamlResponseValidationResult result) {
        SubjectConfirmation subjectConfirmation = findSubjectConfirmationBearer(assertions);

        if (subjectConfirmation == null) {
            result.addResult(MISSING_SUBJECT_CONFIRMATION_BEARER);
        } else if (subjectConfirmation.getSubjectConfirmationData() == null) {
            result.addResult(MISSING_SUBJECT_CONFIRMATION_DATA, singletonMap("subjectConfirmation", subjectConfirmation));
        } else {
            SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();

            String subjConfInResponseTo = subjectConfirmationData.getInResponseTo();
            // Recorded before any recipient or expiry check, so the request ID is available even
            // when those checks fail.
            result.setAuthnRequestID(subjConfInResponseTo);
            if (subjectConfirmationData.getRecipient() == null) {
                result.addResult(SUBJECT_CONFIRMATION_DATA_MISSING_RECIPIENT, singletonMap("subjectConfirmation", subjectConfirmation));
            } else if (!subjectConfirmationData.getRecipient().equals(result.getServiceProviderSpi().getACSLocation(result.getRequest()))) {
                Map<String, Object> model = new HashMap<>();
                model.put("subjectConfirmation", subjectConfirmation);
                model.put("recipient", subjectConfirmationData.getRecipient());
                model.put("expectedRecipient", result.getServiceProviderSpi().getACSLocation(result.getRequest()));
                result.addResult(SUBJECT_CONFIRMATION_DATA_UNEXPECTED_RECIPIENT, model);
            } else {
                validateAudienceRestriction(subjectConfirmation, result);
            }

            DateTime notOnOrAfter = subjectConfirmationData.getNotOnOrAfter();
            DateTime now = result.getNow();
            // The inherited validateNotOnOrAfter result is negated, so isOnOrAfter is true when
            // NotOnOrAfter is missing or already reached.
            boolean isOnOrAfter = !validateNotOnOrAfter(notOnOrAfter, now, result, SUBJECT_CONFIRMATION_DATA_MISSING_NOT_ON_OR_AFTER, SUBJECT_CONFIRMATION_DATA_IS_ON_OR_AFTER);

            // Replay is only checked for a confirmation that is still valid. The response ID is
            // remembered until NotOnOrAfter, and the cache's check returns false when the ID was
            // already seen within that window.
            if (notOnOrAfter != null && !isOnOrAfter) {
                if (replayCache != null) {
                    boolean valid = replayCache.check("responseId", result.getResponseObject().getID(), notOnOrAfter.getMillis());
                    if (!valid) {
                        result.addResult(RESPONSE_ID_REPLAY, singletonMap("subjectConfirmationData", subjectConfirmationData));
                    }
                }
            }

            // A null InResponseTo (an unsolicited response) skips this check; a non-null ID with
            // no pending entry in the cache is flagged.
            if (subjConfInResponseTo != null && authnStateCache.remove(subjConfInResponseTo) == null) {
                result.addResult(SUBJECT_CONFIRMATION_DATA_UNEXPECTED_IN_RESPONSE_TO, singletonMap("subjectConfirmation", subjectConfirmation));
            }
        }
    }

    /**
     * The audiences come from the assertion that owns the bearer confirmation, whose parent is the
     * Subject and whose grandparent is the Assertion. The expected audience is the service
     * provider's issuer name for the request. An assertion without Conditions yields an empty set
     * and is always flagged.
     */
    private void validateAudienceRestriction(SubjectConfirmation subjectConfirmation,
                                             SamlResponseValidationResult result) {

        Assertion parentAssertion = (Assertion) subjectConfirmation.getParent().getParent();
        Set<String> audiences = findAudiences(parentAssertion);
        String expectedAudience = result.getServiceProviderSpi().getIssuerName(result.getRequest());
        if (!audiences.contains(expectedAudience)) {
            Map<String, Object> model = new HashMap<>();
            model.put("subjectConfirmation", subjectConfirmation);
            model.put("parentAssertion", parentAssertion);
            model.put("audiences", audiences);
            model.put("expectedAudience", expectedAudience);
            result.addResult(SUBJECT_CONFIRMATION_DATA__ASSERTION_MISSING_AUDIENCE_RESTRICTION, model);
        }

    }

    /**
     * Merges the audiences of every AudienceRestriction, keeping first-seen order, dropping
     * duplicates and skipping null URIs. Example: restrictions [A, B] and [B, null] give {A, B}.
     */
    private Set<String> findAudiences(Assertion assertion) {
        if (assertion.getConditions() == null) {
            return Collections.emptySet();
        }
        Set<String> audiences = new LinkedHashSet<>();
        for (AudienceRestriction audienceRestriction : assertion.getConditions().getAudienceRestrictions()) {
            for (Audience audience : audienceRestriction.getAudiences()) {
                String audienceURI = audience.getAudienceURI();
                if (audienceURI != null) {
                    audiences.add(audienceURI);
                }
            }
        }

        return audiences;
    }

    private SubjectConfirmation findSubjectConfirmationBearer(List<Assertion> assertions) {

        for (Assertion assertion : assertions) {
            SubjectConfirmation confirmation = findSubjectConfirmationBearer(assertion);
            if (confirmation != null) {
                return confirmation;
            }
        }

        return null;
    }

    /**
     * An assertion qualifies only if it has at least one AuthnStatement and a subject with
     * confirmations. Its first confirmation whose method is the bearer URN is returned.
     */
    private SubjectConfirmation findSubjectConfirmationBearer(Assertion assertion) {

        if (assertion.getAuthnStatements() == null || assertion.getAuthnStatements().isEmpty()) {
            return null;
        }

        if (assertion.getSubject() == null || assertion.getSubject().getSubjectConfirmations().isEmpty()) {
            return null;
        }
        for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
            // Comparing from the constant means a confirmation with a null method is simply
            // skipped.
            if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(subjectConfirmation.getMethod())) {
                return subjectConfirmation;
            }
        }
        return null;
    }

    /**
     * Only the first authn statement across all assertions is inspected, and a SessionNotOnOrAfter
     * on it is logged but never turned into a result.
     */
    private void validateAuthStatement(List<Assertion> assertions, SamlResponseValidationResult result) {

        AuthnStatement authnStatement = findFirstAuthnStatement(assertions);
        if (authnStatement == null) {
            result.addResult(MISSING_AUTHN_STATEMENT);
        } else {
            if (authnStatement.getSessionNotOnOrAfter() != null) {
                log.warn("SessionNotOnOrAfter was set by IDP, but will not be enforced");
            }
        }
    }

    private AuthnStatement findFirstAuthnStatement(List<Assertion> assertions) {
        for (Assertion assertion : assertions) {
            if (assertion.getAuthnStatements() != null && !assertion.getAuthnStatements().isEmpty()) {
                return assertion.getAuthnStatements().get(0);
            }
        }
        return null;
    }

    private void validateAssertion(Assertion assertion, SamlResponseValidationResult result) {
        validateIssuer(assertion, result);

        validateConditions(assertion.getConditions(), result);

        Signature signature = assertion.getSignature();

        // An unsigned assertion is accepted when the enclosing response carries a signature; the
        // response signature itself was already checked in validate.
        if (signature == null) {
            if (result.getResponseObject().getSignature() == null) {
                result.addResult(ASSERTION_MISSING_SIGNATURE, singletonMap("assertion", assertion));
            }
        } else {
            validateSignature(assertion, result, null, ASSERTION_SIGNATURE_UNKNOWN_SIGNING_CERTIFICATE, ASSERTION_SIGNATURE_FAILED_VALIDATION);
        }
    }

    private void validateIssuer(Assertion assertion, SamlResponseValidationResult result) {
        if (assertion.getIssuer() == null) {
            result.addResult(ASSERTION_ISSUER_MISSING, singletonMap("assertion", assertion));
        } else {
            if (assertion.getIssuer().getValue() == null) {
                result.addResult(ASSERTION_ISSUER_MISSING_VALUE, singletonMap("assertion", assertion));
            }

            // An absent format is accepted; any other format than the entity URN is flagged. This
            // flag can be added alongside a missing value.
            if (assertion.getIssuer().getFormat() != null && !"urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(assertion.getIssuer().getFormat())) {
                result.addResult(ASSERTION_ISSUER_UNEXPECTED_FORMAT, singletonMap("assertion", assertion));
            }

        }
    }

    private void validateConditions(Conditions conditions,
                                    SamlResponseValidationResult result) {

        if (conditions == null) {
            result.addResult(MISSING_ASSERTION_CONDITIONS);
        } else {

            // Only audience restrictions are acted on (in validateAudienceRestriction); every
            // other condition type is just logged.
            for (Condition condition : conditions.getConditions()) {
                if (!(condition instanceof AudienceRestriction)) {
                    log.warn("Non-AudienceRestriction condition (will not be enforced): " + condition.getElementQName());
                }
            }
            DateTime now = result.getNow();

            DateTime notBefore = conditions.getNotBefore();
            if (notBefore == null) {
                result.addResult(MISSING_ASSERTION_CONDITION_NOT_BEFORE);
            } else if (now.plusSeconds(60).isBefore(notBefore.toInstant())) {
                Map<String, Object> model = new HashMap<>();
                model.put("now", now);
                model.put("notBefore", notBefore);
                result.addResult(ASSERTION_CONDITION_NOT_BEFORE_FAILED, model);
            }

            DateTime notOnOrAfter = conditions.getNotOnOrAfter();
            if (notOnOrAfter == null) {
                result.addResult(MISSING_ASSERTION_CONDITION_NOT_ON_OR_AFTER);
            } else if (isOnOrAfter(now, notOnOrAfter)) {
                Map<String, Object> model = new HashMap<>();
                model.put("now", now);
                model.put("notOnOrAfter", notOnOrAfter);
                result.addResult(ASSERTION_CONDITION_NOT_ON_OR_AFTER_FAILED, model);
            }
        }

    }

}
