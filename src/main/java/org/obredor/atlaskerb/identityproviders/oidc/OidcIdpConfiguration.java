/*
 * OIDC identity provider configuration that adds client credentials, secret expiry, discovery URL,
 * scopes and an issuer allow list to the shared IdpConfiguration settings, and reports OIDC as its
 * protocol. It maps the IdP kind to the workaround string the OIDC library expects, which
 * InitiateOidcLogin and InitiateOidcLogout pass in the flow data. asJson extends the base JSON
 * form with the OIDC fields.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.obtetro.oidc.OidcStringLiterals;
import com.obtetro.oidc.Workaround;

import io.vavr.API;
import io.vavr.control.Option;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;

public class OidcIdpConfiguration extends IdpConfiguration {
    public static final String ID_TOKEN_SESSION_KEY = "ksso.oidc.idtoken";
    public static final String IDP_ID_SESSION_KEY = "ksso.oidc.idp.id";


    private final String clientId;
    private final String clientSecret;
    /**
     * Boxed, so it can be null; org.json's put removes a key given a null value, so a null expiry
     * leaves clientSecretExpiry out of asJson's output.
     */
    private final Long clientSecretExpiry;
    private final String discoveryUrl;
    private final Set<String> scopes;
    /**
     * Can be null; getIssuerAllowList turns null into an empty array for callers.
     */
    private final String[] issuerAllowList;

    /**
     * The trailing six parameters are OIDC-specific and the rest go to IdpConfiguration. The super
     * call takes singleLogoutReturnURL after idpGroupsAttribute, not at its place in this
     * parameter list, so keep that order when editing either signature.
     */
    public OidcIdpConfiguration(boolean mfaRequired,
                                String mfaAttribute,
                                Set<String> defaultGroups,
                                Map<String, String> defaultGroupsRules,
                                boolean autoUpdateKnownDomains,
                                String customEmailAttribute,
                                String customNameAttribute,
                                String customUsernameAttributeName,
                                boolean enabled,
                                String id,
                                Optional<Long> jitDirectory,
                                Kind kind,
                                LinkedHashSet<String> knownDomains,
                                boolean knownAutoRedirect,
                                boolean createAllIncomingGroups,
                                boolean removeNonIdpGroupsFromUser,
                                List<ManagedGroup> managedGroups,
                                List<ManagedGroup> autoGroups,
                                boolean managedGroupsRequiredForJITCreation,
                                Set<Long> matchedUserDirectoryIds,
                                String name,
                                String notificationEmails,
                                Set<String> redirectGroups,
                                RedirectPolicy redirectPolicy,
                                List<Pair<String, String>> userTransformationRegexes,
                                boolean singleLogoutEnabled,
                                String singleLogoutReturnURL,
                                UserActivatePolicy userActivatePolicy,
                                UserLookupAttribute userLookupAttribute,
                                UserLookupTransform userLookupTransform,
                                UsernameAttribute usernameAttribute,
                                UsernamePolicy usernamePolicy,
                                UserNotFoundPolicy userNotFoundPolicy,
                                UserUpdatePolicy userUpdatePolicy,
                                AutoCreateUserPolicy autoCreateUserPolicy,
                                boolean visible,
                                boolean hostedDomain,
                                String selectedUsernameAttributeInfo,
                                Set<String> idpGroupsAttribute,
                                Map<String, String> userProfileKeyMapping,
                                boolean sendLoginHint,
                                boolean authenticatedAnonymousBrowsingEnabled,

                                String clientId,
                                String clientSecret,
                                Long clientSecretExpiry,
                                String discoveryUrl,
                                Set<String> scopes,
                                String[] issuerAllowList) {
        super(mfaRequired, mfaAttribute, defaultGroups, defaultGroupsRules, autoUpdateKnownDomains, customEmailAttribute, customNameAttribute, customUsernameAttributeName, enabled, id, jitDirectory, kind, knownDomains, knownAutoRedirect, createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups, autoGroups, managedGroupsRequiredForJITCreation, matchedUserDirectoryIds, name, notificationEmails, redirectGroups, redirectPolicy, userTransformationRegexes, singleLogoutEnabled, userActivatePolicy, userLookupAttribute, userLookupTransform, usernameAttribute, usernamePolicy, userNotFoundPolicy, userUpdatePolicy, autoCreateUserPolicy, visible, hostedDomain, selectedUsernameAttributeInfo, idpGroupsAttribute, singleLogoutReturnURL, userProfileKeyMapping, sendLoginHint, authenticatedAnonymousBrowsingEnabled);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientSecretExpiry = clientSecretExpiry;
        this.discoveryUrl = discoveryUrl;
        this.scopes = scopes;

        // The array is stored by reference, and getIssuerAllowList returns that same array when it
        // is not null.
        this.issuerAllowList = issuerAllowList;
    }

    /**
     * ADFS maps to Workaround.ADFS's string and AZURE_AD, GITHUB and GOOGLE map to library
     * constants, so Kind.GOOGLE gives OidcStringLiterals.GOOGLE. Any other kind, or null, hits the
     * wildcard and gives "".
     */
    public static String getOidcLibRepresentation(final Kind kind) {
        return API.Match(kind).of(
            API.Case(API.$(Kind.ADFS), Workaround.ADFS.toString()),
            API.Case(API.$(Kind.AZURE_AD), OidcStringLiterals.AZURE_AD),
            API.Case(API.$(Kind.GITHUB), OidcStringLiterals.GITHUB),
            API.Case(API.$(Kind.GOOGLE), OidcStringLiterals.GOOGLE),
            API.Case(API.$(), "")
        );
    }

    /**
     * Parses a stored kind name. Null or blank gives "", "AZURE_AD" gives
     * OidcStringLiterals.AZURE_AD, and a name that is not a Kind makes Kind.valueOf throw
     * IllegalArgumentException to the caller.
     */
    public static String extractOidcWorkaround(String kind) {
        return Option.of(kind)
                .filter(StringUtils::isNotBlank)
                .map(Kind::valueOf)
                .map(OidcIdpConfiguration::getOidcLibRepresentation)
                .getOrElse("");
    }

    @Override
    public SSOProtocol getProtocol() {
        return SSOProtocol.OIDC;
    }

    @Override
    public boolean isOidc() {
        return true;
    }

    @Override
    public boolean isSaml() {
        return false;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Long getClientSecretExpiry() {
        return clientSecretExpiry;
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }

    /**
     * Never returns null, so callers and asJson can build a JSON array from the result directly.
     */
    public String[] getIssuerAllowList() { return Option.of(this.issuerAllowList).getOrElse(new String[]{}); }

    /**
     * Can return null; InitiateOidcLogin turns that into an empty scope list.
     */
    public Set<String> getScope() {
        return scopes;
    }

    /**
     * The result depends only on getKind, so kinds without a case in the static mapping give "".
     */
    public String getOidcLibRepresentation() {
        return OidcIdpConfiguration.getOidcLibRepresentation(this.getKind());
    }

    /**
     * When no username attribute is set, this falls back to the kind's default for OIDC. getOrElse
     * evaluates that default even when an attribute is set.
     */
    @Override
    public UsernameAttribute getUsernameAttribute() {
        return Option.of(this.usernameAttribute).getOrElse(getKind().getDefaultUsernameAttribute(SSOProtocol.OIDC));
    }

    /**
     * Adds the OIDC fields to the base JSON, with the scopes and the issuer allow list written as
     * JSON arrays and the client secret included as is.
     */
    @Override
    public JSONObject asJson() {
        var json = super.asJson();

        json.put("clientId", getClientId());
        json.put("clientSecret", getClientSecret());
        json.put("clientSecretExpiry", getClientSecretExpiry());
        json.put("discoveryUrl", getDiscoveryUrl());
        json.put("scopes", new JSONArray(getScope()));

        json.put("issuerAllowList", new JSONArray(getIssuerAllowList()));
        return json;
    }

}
