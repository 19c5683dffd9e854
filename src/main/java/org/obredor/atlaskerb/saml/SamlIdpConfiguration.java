/*
 * Holds the SAML-specific settings of one identity provider on top of the shared settings handed
 * to IdpConfiguration, and exposes them through getters. Every field here is assigned only in the
 * constructor and never reassigned. asJson extends the superclass JSON with these settings and
 * expands each stored signing certificate into a summary object through CertTool.
 * getUsernameAttribute and supportForceAuthn derive values rather than return a field: the first
 * falls back to a default picked by the provider kind for SAML, and the second inspects the IdP
 * URL.
 */
package org.obredor.atlaskerb.saml;

import io.vavr.control.Option;

import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public class SamlIdpConfiguration extends IdpConfiguration {

    /**
     * Authentication context class reference for password-protected transport, as defined by the
     * SAML 2.0 standard.
     */
    public static final String DEFAULT_AUTHN_CONTEXT_CLASS_REF = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

    private final String idpURL;
    /**
     * Raw certificate bytes; asJson parses every entry with CertTool.parse and reads its fields,
     * so each entry is expected to be parseable certificate data.
     */
    private final List<byte[]> signingCerts;
    private final boolean encryptedAssertionsRequired;
    private final boolean usePostBinding;
    private final String metadataURL;
    private final String singleLogoutServiceURL;
    private final String tlsFingerprint;
    private final RequestedAuthnContextPolicy requestedAuthnContextPolicy;
    private final RequestedAuthnContextComparison requestedAuthnContextComparison;
    private final String authnContextClassRef;
    private final IssuerPolicy issuerPolicy;
    private final String issuer;
    private final AllowCreate allowCreate;
    private final NameIdFormat nameIdFormat;
    private final String customNameIdFormat;
    private final SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy;
    private final boolean autoRefreshMetadataEnabled;

    public SamlIdpConfiguration(boolean mfaRequired,
                                String mfaAttribute,
                                AllowCreate allowCreate,
                                Set<String> defaultGroups,
                                Map<String, String> defaultGroupsRules,
                                boolean autoUpdateKnownDomains,
                                String customEmailAttribute,
                                String customNameAttribute,
                                String customUsernameAttributeName,
                                boolean enabled,
                                String id, Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains,
                                boolean knownAutoRedirect,
                                boolean createAllIncomingGroups,
                                boolean removeNonIdpGroupsFromUser,
                                List<ManagedGroup> managedGroups,
                                List<ManagedGroup> autoGroups, boolean managedGroupsRequiredForJITCreation, Set<Long> matchedUserDirectoryIds, String name, String notificationEmails, Set<String> redirectGroups,
                                RedirectPolicy redirectPolicy, List<Pair<String, String>> userTransformationRegexes, boolean singleLogoutEnabled, UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute, UserLookupTransform userLookupTransform, UsernameAttribute usernameAttribute, UsernamePolicy usernamePolicy, UserNotFoundPolicy userNotFoundPolicy, UserUpdatePolicy userUpdatePolicy, AutoCreateUserPolicy autoCreateUserPolicy, boolean visible, boolean hostedDomain, String selectedUsernameAttributeInfo, Set<String> idpGroupsAttribute, Map<String, String> userProfileKeyTransformations, boolean sendLoginHint, boolean authenticatedAnonymousBrowsingEnabled, String authnContextClassRef, String customNameIdFormat, boolean encryptedAssertionsRequired, boolean usePostBinding, String idpURL, String issuer, IssuerPolicy issuerPolicy, String metadataURL, NameIdFormat nameIdFormat, SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy, List<byte[]> signingCerts, String singleLogoutServiceURL, String singleLogoutReturnURL, String tlsFingerprint, RequestedAuthnContextComparison requestedAuthnContextComparison, RequestedAuthnContextPolicy requestedAuthnContextPolicy, boolean autoRefreshMetadataEnabled) {
        // Arguments are positional and many share a type (booleans, Strings), so a swap against
        // the superclass order compiles silently. Note that singleLogoutReturnURL goes up to the
        // superclass between idpGroupsAttribute and userProfileKeyTransformations, while
        // allowCreate stays in this class.
        super(mfaRequired, mfaAttribute, defaultGroups, defaultGroupsRules, autoUpdateKnownDomains, customEmailAttribute, customNameAttribute, customUsernameAttributeName, enabled, id, jitDirectory, kind, knownDomains, knownAutoRedirect, createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups, autoGroups, managedGroupsRequiredForJITCreation, matchedUserDirectoryIds, name, notificationEmails, redirectGroups, redirectPolicy, userTransformationRegexes, singleLogoutEnabled, userActivatePolicy, userLookupAttribute, userLookupTransform, usernameAttribute, usernamePolicy, userNotFoundPolicy, userUpdatePolicy, autoCreateUserPolicy, visible, hostedDomain, selectedUsernameAttributeInfo, idpGroupsAttribute, singleLogoutReturnURL, userProfileKeyTransformations, sendLoginHint, authenticatedAnonymousBrowsingEnabled);

        this.idpURL = idpURL;
        this.signingCerts = signingCerts;
        this.encryptedAssertionsRequired = encryptedAssertionsRequired;
        this.usePostBinding = usePostBinding;
        this.metadataURL = metadataURL;
        this.singleLogoutServiceURL = singleLogoutServiceURL;
        this.sessionIdentificationValidationPolicy = sessionIdentificationValidationPolicy;
        this.tlsFingerprint = tlsFingerprint;
        this.requestedAuthnContextPolicy = requestedAuthnContextPolicy;
        this.requestedAuthnContextComparison = requestedAuthnContextComparison;
        this.authnContextClassRef = authnContextClassRef;
        this.issuerPolicy = issuerPolicy;
        this.issuer = issuer;
        this.nameIdFormat = nameIdFormat;
        this.customNameIdFormat = customNameIdFormat;
        this.allowCreate = allowCreate;
        this.autoRefreshMetadataEnabled = autoRefreshMetadataEnabled;
    }

    @Override
    public SSOProtocol getProtocol() {
        return SSOProtocol.SAML;
    }

    /**
     * Stored alongside the issuer string; the two are kept independently and not cross-checked in
     * this class.
     */
    public enum IssuerPolicy {
        DEFAULT, CUSTOM
    }

    public IssuerPolicy getIssuerPolicy() {
        return issuerPolicy;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIdpURL() {
        return idpURL;
    }

    public String getMetadataUrl() {
        return metadataURL;
    }

    public String getSingleLogoutServiceURL() {
        return singleLogoutServiceURL;
    }

    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    /**
     * True only when an IdP URL is set and contains the path "/adfs/ls". For example, a URL ending
     * in "/adfs/ls/" gives true, while a null URL or any other path gives false.
     */
    public boolean supportForceAuthn() {
        return getIdpURL() != null && getIdpURL().contains("/adfs/ls");
    }

    public List<byte[]> getSigningCerts() {
        return signingCerts;
    }

    public enum RequestedAuthnContextPolicy {
        DO_NOT_SEND,
        CUSTOM

    }

    /**
     * Names mirror the four Comparison values that the SAML 2.0 standard defines for a
     * RequestedAuthnContext.
     */
    public enum RequestedAuthnContextComparison {
        EXACT, MINIMUM, MAXIMUM, BETTER
    }

    public RequestedAuthnContextPolicy getRequestedAuthnContextPolicy() {
        return requestedAuthnContextPolicy;
    }

    public RequestedAuthnContextComparison getRequestedAuthnContextComparison() {
        return requestedAuthnContextComparison;
    }

    public String getAuthnContextClassRef() {
        return authnContextClassRef;
    }

    public NameIdFormat getNameIdFormat() {
        return nameIdFormat;
    }

    public String getCustomNameIdFormat() {
        return customNameIdFormat;
    }

    public boolean isEncryptedAssertionsRequired() {
        return encryptedAssertionsRequired;
    }

    public boolean isUsePostBinding() {
        return usePostBinding;
    }

    public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
        return sessionIdentificationValidationPolicy;
    }

    public AllowCreate getAllowCreate() {
        return allowCreate;
    }

    public boolean isAutoRefreshMetadataEnabled() {
        return autoRefreshMetadataEnabled;
    }

    /**
     * The protocol flags are fixed for this subclass: isOidc always returns false and isSaml
     * always returns true.
     */
    @Override
    public boolean isOidc() {
        return false;
    }

    @Override
    public boolean isSaml() {
        return true;
    }

    @Override
    public UsernameAttribute getUsernameAttribute() {
        // Falls back to the kind's SAML default when the inherited usernameAttribute is null.
        // getOrElse takes its argument eagerly, so getKind() is called and must be non-null even
        // when an attribute is set.
        return Option.of(usernameAttribute).getOrElse(getKind().getDefaultUsernameAttribute(SSOProtocol.SAML));
    }

    /**
     * Calls name() on the issuer policy, requested authn context policy and comparison,
     * allowCreate and nameIdFormat, so all five must be non-null when JSON is produced. Only the
     * session identification policy tolerates null.
     */
    @Override
    public JSONObject asJson() {
        // An instance is needed only for getKeySize; parse and fingerPrint are called statically.
        CertTool certTool = new CertTool();
        JSONObject json = super.asJson();
        json.put("idpURL", getIdpURL());
        // Wraps the list in a vavr List to map it, which preserves certificate order; vavr's ofAll
        // needs a non-null list here.
        json.put("signingCerts", new JSONArray(io.vavr.collection.List.ofAll(getSigningCerts())
                .map(bytes -> {
                    X509Certificate cert = CertTool.parse(bytes);
                    JSONObject certJson = new JSONObject();
                    certJson.put("subjectDn", cert.getSubjectDN().getName());
                    // Validity dates are rendered with Date.toString, so their format and time
                    // zone follow the JVM defaults rather than a fixed pattern.
                    certJson.put("notBefore", cert.getNotBefore().toString());
                    certJson.put("notAfter", cert.getNotAfter().toString());
                    certJson.put("sigAlgName", cert.getSigAlgName());
                    // The key size is stored as a string, not as a JSON number.
                    certJson.put("keySize", String.valueOf(certTool.getKeySize(cert)));
                    certJson.put("fingerPrint", CertTool.fingerPrint(bytes));
                    return certJson;
                }).asJava()));
        json.put("encryptedAssertionsRequired", isEncryptedAssertionsRequired());
        json.put("usePostBinding", isUsePostBinding());
        // org.json's put removes the key when the value is null, so unset URLs, fingerprint,
        // issuer or custom formats are absent from the output rather than present as null.
        json.put("metadataURL", getMetadataUrl());
        json.put("singleLogoutServiceURL", getSingleLogoutServiceURL());
        json.put("tlsFingerprint", getTlsFingerprint());
        json.put("requestedAuthnContextPolicy", getRequestedAuthnContextPolicy().name());
        json.put("requestedAuthnContextComparison", getRequestedAuthnContextComparison().name());
        json.put("authnContextClassRef", getAuthnContextClassRef());
        json.put("issuerPolicy", getIssuerPolicy().name());
        json.put("issuer", getIssuer());
        json.put("allowCreate", getAllowCreate().name());
        json.put("nameIdFormat", getNameIdFormat().name());
        json.put("customNameIdFormat", getCustomNameIdFormat());
        // A null policy is replaced by ValidationPolicy.getDefault(), so this key is always
        // present.
        json.put("sessionIdentificationValidationPolicy", Option.of(getSessionIdentificationValidationPolicy()).getOrElse(SAMLSessionIdentification.ValidationPolicy.getDefault()).name());
        return json;
    }
}
