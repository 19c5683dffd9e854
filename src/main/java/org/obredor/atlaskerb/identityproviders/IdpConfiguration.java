/*
 * Holds the settings of one single sign-on identity provider connection, while subclasses supply
 * the protocol through getProtocol, isOidc and isSaml. The protected constructor stores each
 * setting unchanged, and the getters apply defaults when read: null maps and sets become empty,
 * custom attribute names are trimmed, and a create-on-missing policy overrides the lookup
 * attribute. A few methods combine several fields into a decision, such as whether a domain is
 * allowed or which default groups a user receives. fold and its two wrappers dispatch on the
 * concrete subclass, and asJson writes the settings out as a JSON object. Nested enums list the
 * provider kinds, with username defaults per protocol, and the allowed policy values.
 */
package org.obredor.atlaskerb.identityproviders;

import com.google.common.collect.Sets;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.oidc.OidcStringLiterals;

import io.vavr.API;
import io.vavr.Patterns;
import io.vavr.Tuple;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;

import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.SSOProtocol.*;
import static org.obredor.atlaskerb.identityproviders.IdpConfiguration.UsernameAttribute.*;

public abstract class IdpConfiguration implements DebugInfo {
    /**
     * Each of these constants holds its own name as its value, and nothing in this class reads
     * them.
     */
    public static final String KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID = "KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID";
    public static final String KSSO_AUTH_ANONYMOUS_BROWSING_USER = "KSSO_AUTH_ANONYMOUS_BROWSING_USER";
    /**
     * Unlike the other settings this field is protected, so subclasses can read it directly
     * instead of through getUsernameAttribute.
     */
    protected final UsernameAttribute usernameAttribute;
    private final Set<String> defaultGroups;
    /**
     * Maps a default group name to a regular expression that the username must match;
     * getDefaultGroupsFilteredForUser reads it.
     */
    private final Map<String, String> defaultGroupsRules;
    private final Map<String, String> userProfileKeyTransformations;
    private final boolean autoUpdateKnownDomains;
    private final String customEmailAttribute;
    private final String customNameAttribute;
    private final String customUsernameAttributeName;
    private final boolean enabled;
    private final String id;
    private final Set<String> idpGroupsAttributes;
    private final Optional<Long> jitDirectory;
    private final Kind kind;
    /**
     * The set keeps insertion order, so asJson lists known domains in the order they were given.
     */
    private final LinkedHashSet<String> knownDomains;
    private final boolean knownAutoRedirect;
    private final List<ManagedGroup> managedGroups;
    private final List<ManagedGroup> autoGroups;
    private final boolean managedGroupsRequiredForJITCreation;
    private final Set<Long> matchedUserDirectoryIds;
    private final String name;
    private final String notificationEmails;
    private final Set<String> redirectGroups;
    private final RedirectPolicy redirectPolicy;
    private final List<Pair<String, String>> userTransformationRegexes;
    private final boolean singleLogoutEnabled;
    private final String singleLogoutReturnURL;
    private final UserActivatePolicy userActivatePolicy;
    private final UserLookupAttribute userLookupAttribute;
    private final UserLookupTransform userLookupTransform;
    private final UsernamePolicy usernamePolicy;
    private final UserNotFoundPolicy userNotFoundPolicy;
    private final UserUpdatePolicy userUpdatePolicy;
    private final AutoCreateUserPolicy autoCreateUserPolicy;
    private final boolean visible;
    private final boolean hostedDomain;
    private final String selectedUsernameAttributeInfo;
    private final boolean sendLoginHint;
    private final boolean authenticatedAnonymousBrowsingEnabled;
    /**
     * These two group flags are package-private and not final, so code in this package can change
     * them after construction; every other setting is fixed once the constructor has run.
     */
    boolean createAllIncomingGroups;
    boolean removeNonIdpGroupsFromUser;
    private final String mfaAttribute;
    private final boolean requireMfa;

    /**
     * Stores each argument as given, with no null checks, copies or validation, so the caller's
     * collections are the ones the getters return and later changes to them show through. Defaults
     * are applied only on read, in the getters.
     */
    protected IdpConfiguration(boolean requireMfa, String mfaAttribute, Set<String> defaultGroups, Map<String, String> defaultGroupsRules, boolean autoUpdateKnownDomains, String customEmailAttribute, String customNameAttribute, String customUsernameAttributeName, boolean enabled, String id, Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains, boolean knownAutoRedirect, boolean createAllIncomingGroups, boolean removeNonIdpGroupsFromUser, List<ManagedGroup> managedGroups, List<ManagedGroup> autoGroups, boolean managedGroupsRequiredForJITCreation, Set<Long> matchedUserDirectoryIds, String name, String notificationEmails, Set<String> redirectGroups, RedirectPolicy redirectPolicy, List<Pair<String, String>> userTransformationRegexes, boolean singleLogoutEnabled, UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute, UserLookupTransform userLookupTransform, UsernameAttribute usernameAttribute, UsernamePolicy usernamePolicy, UserNotFoundPolicy userNotFoundPolicy, UserUpdatePolicy userUpdatePolicy, AutoCreateUserPolicy autoCreateUserPolicy, boolean visible, boolean hostedDomain, String selectedUsernameAttributeInfo, Set<String> idpGroupsAttributes, String singleLogoutReturnURL, Map<String, String> userProfileKeyTransformations, boolean sendLoginHint, boolean authenticatedAnonymousBrowsingEnabled) {
        this.requireMfa = requireMfa;
        this.mfaAttribute = mfaAttribute;
        this.defaultGroups = defaultGroups;
        this.defaultGroupsRules = defaultGroupsRules;
        this.autoUpdateKnownDomains = autoUpdateKnownDomains;
        this.customEmailAttribute = customEmailAttribute;
        this.customNameAttribute = customNameAttribute;
        this.customUsernameAttributeName = customUsernameAttributeName;
        this.enabled = enabled;
        this.id = id;
        this.idpGroupsAttributes = idpGroupsAttributes;
        this.jitDirectory = jitDirectory;
        this.kind = kind;
        this.knownDomains = knownDomains;
        this.knownAutoRedirect = knownAutoRedirect;
        this.createAllIncomingGroups = createAllIncomingGroups;
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
        this.managedGroups = managedGroups;
        this.autoGroups = autoGroups;
        this.managedGroupsRequiredForJITCreation = managedGroupsRequiredForJITCreation;
        this.matchedUserDirectoryIds = matchedUserDirectoryIds;
        this.name = name;
        this.notificationEmails = notificationEmails;
        this.redirectGroups = redirectGroups;
        this.redirectPolicy = redirectPolicy;
        this.userTransformationRegexes = userTransformationRegexes;
        this.singleLogoutEnabled = singleLogoutEnabled;
        this.singleLogoutReturnURL = singleLogoutReturnURL;
        this.userActivatePolicy = userActivatePolicy;
        this.userLookupAttribute = userLookupAttribute;
        this.userLookupTransform = userLookupTransform;
        this.usernameAttribute = usernameAttribute;
        this.usernamePolicy = usernamePolicy;
        this.userNotFoundPolicy = userNotFoundPolicy;
        this.userUpdatePolicy = userUpdatePolicy;
        this.autoCreateUserPolicy = autoCreateUserPolicy;
        this.visible = visible;
        this.hostedDomain = hostedDomain;
        this.selectedUsernameAttributeInfo = selectedUsernameAttributeInfo;
        this.userProfileKeyTransformations = userProfileKeyTransformations;
        this.sendLoginHint = sendLoginHint;
        this.authenticatedAnonymousBrowsingEnabled = authenticatedAnonymousBrowsingEnabled;
    }

    /**
     * A null transformation map reads as an empty map, so callers can iterate without checking for
     * null.
     */
    public Map<String, String> getUserProfileKeyMap() {
        return Option.of(userProfileKeyTransformations).getOrElse(Collections.emptyMap());
    }

    public String getSingleLogoutReturnURL() {
        return singleLogoutReturnURL;
    }

    public Set<Long> getMatchedUserDirectoryIds() {
        return matchedUserDirectoryIds;
    }

    /**
     * Dispatches on the runtime subclass: a SamlIdpConfiguration goes to ifSaml, and any other
     * instance is cast to OidcIdpConfiguration. A subclass that is neither would throw
     * ClassCastException here. Only the chosen function runs.
     */
    public <T> T fold(Function<OidcIdpConfiguration, T> ifOidc, Function<SamlIdpConfiguration, T> ifSaml) {
        if (this instanceof SamlIdpConfiguration) {
            return ifSaml.apply((SamlIdpConfiguration) this);
        } else {
            return ifOidc.apply((OidcIdpConfiguration) this);
        }
    }

    /**
     * Runs the consumer only for an OIDC configuration; the null handed back to fold is discarded.
     */
    public void ifOidc(Consumer<OidcIdpConfiguration> consumer) {
        fold(cfg -> {consumer.accept(cfg); return null;}, ignored ->  null);
    }

    /**
     * Runs the consumer only for a SAML configuration; the null from the OIDC branch is discarded.
     */
    public void ifSaml(Consumer<SamlIdpConfiguration> consumer) {
        fold(ignored -> null,cfg -> {consumer.accept(cfg); return null;});
    }

    public String getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public abstract boolean isOidc();

    public abstract boolean isSaml();

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Pairs the protocol with the kind and matches them with Vavr patterns. The first case accepts
     * OIDC with any kind, and the catch-all returns false, so only the protocol decides the
     * result: an ADFS configuration gives false over SAML and true over OIDC.
     */
    public boolean mfaSupported() {
        return API.Match(Tuple.of(getProtocol(), getKind())).of(
                API.Case(Patterns.$Tuple2(API.$(SSOProtocol.OIDC), API.$()), true),
                API.Case(API.$(), false)
        );
    }

    /**
     * Groups provider kinds for display; each constant carries its label, so SERVER shows as
     * On-Premise.
     */
    public enum KindCategory {
        CLOUD("Cloud"),
        SERVER("On-Premise"),
        GENERIC("General");

        private final String displayName;

        KindCategory(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * A null attribute set reads as empty, so asJson writes an empty array in that case.
     */
    public Set<String> getIdpGroupsAttributes() {
        return Option.of(idpGroupsAttributes).getOrElse(Collections.emptySet());
    }

    /**
     * Known provider products. Each constant fixes a display name, a default username attribute
     * for SAML and one for OIDC, optional custom attribute names, a category, its supported
     * protocols, a suggested discovery URL template with placeholders in braces, and an optional
     * OidcStringLiterals value. The overloaded constructors below fill in whatever a constant
     * omits.
     */
    public enum Kind {
        /**
         * Uses the nine-argument constructor: UPN for both protocols, empty custom names, and no
         * library value.
         */
        ADFS(
                "AD FS",
                "AD FS (Active Directory Federation Services)",
                UPN,
                UPN,
                "",
                "",
                KindCategory.SERVER,
                Sets.newHashSet(SAML, OIDC),
                "https://{host url}/adfs/.well-known/openid-configuration"
        ),
        /**
         * A UsernameAttribute followed by a String selects the overload where SAML uses NAME_ID
         * while OIDC falls back to CUSTOM_SAML_ATTRIBUTE_NAME, with username stored as the custom
         * OIDC attribute name and a null SAML custom name.
         */
        AUTH0(
                "Auth0",
                "Auth0",
                NAME_ID,
                "username",
                KindCategory.CLOUD,
                Sets.newHashSet(SAML, OIDC),
                "https://{identity server}/.well-known/openid-configuration"
        ),
        /**
         * Two Strings select the overload that sets both defaults to CUSTOM_SAML_ATTRIBUTE_NAME
         * and stores username as the custom name for both protocols, even though only OIDC is
         * supported.
         */
        AWS_COGNITO(
                "AWS Cognito",
                "AWS Cognito",
                "username",
                "username",
                KindCategory.CLOUD,
                Sets.newHashSet(OIDC),
                "https://cognito-idp.{region}.amazonaws.com/{userPoolId}/.well-known/openid-configuration"
        ),
        /**
         * Ten-argument form: NAME for SAML, PREFERRED_USERNAME for OIDC, empty custom names, plus
         * the library literal.
         */
        AZURE_AD(
                "Azure AD",
                "Azure AD",
                NAME,
                PREFERRED_USERNAME,
                "",
                "",
                KindCategory.CLOUD,
                Sets.newHashSet(OIDC, SAML),
                "https://login.microsoftonline.com/{tenant}/v2.0/.well-known/openid-configuration",
                OidcStringLiterals.AZURE_AD
        ),
        /**
         * The five-argument overload uses NAME_ID for both protocols and leaves the custom names,
         * discovery URL and library value null; this kind supports only SAML.
         */
        BITIUM("Bitium", "Bitium", NAME_ID, KindCategory.CLOUD, Sets.newHashSet(SAML)),
        /**
         * The null discovery URL together with a library literal selects the eight-argument String
         * overload, giving CUSTOM_SAML_ATTRIBUTE_NAME for both defaults and login as both custom
         * names.
         */
        GITHUB("GitHub", "GitHub", "login", "login", KindCategory.CLOUD, Sets.newHashSet(OIDC), null, OidcStringLiterals.GITHUB),
        GITLAB("GitLab", "GitLab", "nickname", "nickname", KindCategory.SERVER, Sets.newHashSet(OIDC), "https://{host url}/.well-known/openid-configuration"),
        /**
         * SAML uses NAME_ID, while OIDC reads the custom attribute named email; the SAML custom
         * name is empty.
         */
        GOOGLE("Google GSuite", "Google GSuite", NAME_ID, CUSTOM_SAML_ATTRIBUTE_NAME, "", "email", KindCategory.CLOUD, Sets.newHashSet(OIDC, SAML), "https://accounts.google.com/.well-known/openid-configuration", OidcStringLiterals.GOOGLE),
        KEYCLOAK("Keycloak", "Keycloak", NAME_ID, PREFERRED_USERNAME, KindCategory.SERVER, Sets.newHashSet(SAML, OIDC), "https://{host url}/auth/realms/{realm}/.well-known/openid-configuration"),
        OKTA("Okta", "Okta", NAME_ID, PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(OIDC, SAML), "https://{host url}/.well-known/openid-configuration"),
        ONELOGIN("OneLogin", "OneLogin", NAME_ID, PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(OIDC, SAML), "https://{subdomain}.onelogin.com/oidc/2/.well-known/openid-configuration"),
        PINGONE("Ping One", "PingOne", NAME_ID, KindCategory.CLOUD, Sets.newHashSet(SAML)),
        PINGFEDERATE("Ping Federate", "Ping Federate", NAME_ID, PREFERRED_USERNAME, KindCategory.SERVER, Sets.newHashSet(SAML, OIDC), "https://{host url}/.well-known/openid-configuration"),
        SALESFORCE("Salesforce", "Salesforce", NAME_ID, PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(SAML, OIDC), "https://login.salesforce.com/.well-known/openid-configuration"),
        WSO2("WSO2", "WSO2", NAME_ID, USERNAME, KindCategory.CLOUD, Sets.newHashSet(SAML, OIDC), "https://api.asgardeo.io/t/{organization_name}/oauth2/token/.well-known/openid-configuration"),
        /**
         * Fallback for providers not listed: an empty default name, NAME_ID for SAML, sub for
         * OIDC, and both protocols.
         */
        GENERIC("", "Other", NAME_ID, SUB, KindCategory.GENERIC, Sets.newHashSet(SAML, OIDC), "https://{identity server}/.well-known/openid-configuration");

        private final String defaultName;
        private final String displayName;
        private final UsernameAttribute samlDefaultUsernameAttribute;
        private final UsernameAttribute oidcDefaultUsernameAttribute;
        private final String samlCustomUsernameAttributeName;
        private final String oidcCustomUsernameAttributeName;
        private final String suggestedWellknownUrl;
        private final KindCategory category;
        private final Set<SSOProtocol> supportedProtocols;
        private final String oidcLibRepresentation;

        /**
         * Full constructor that every other overload delegates to; it stores values as given,
         * nulls included.
         */
        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, UsernameAttribute oidcDefaultUsernameAttribute, String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName, KindCategory category, Set<SSOProtocol> supportedProtocols, String suggestedWellknownUrl, String oidcLibRepresentation) {
            this.defaultName = defaultName;
            this.displayName = displayName;
            this.samlDefaultUsernameAttribute = samlDefaultUsernameAttribute;
            this.oidcDefaultUsernameAttribute = oidcDefaultUsernameAttribute;
            this.samlCustomUsernameAttributeName = samlCustomUsernameAttributeName;
            this.oidcCustomUsernameAttributeName = oidcCustomUsernameAttributeName;
            this.category = category;
            this.supportedProtocols = supportedProtocols;
            this.suggestedWellknownUrl = suggestedWellknownUrl;
            this.oidcLibRepresentation = oidcLibRepresentation;
        }

        /**
         * Same as the full constructor, without a library value.
         */
        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, UsernameAttribute oidcDefaultUsernameAttribute, String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName, KindCategory category, Set<SSOProtocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, oidcDefaultUsernameAttribute, samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Uses one attribute for both protocols and null for custom names, URL and library value.
         */
        Kind(String defaultName, String displayName, UsernameAttribute defaultUsernameAttribute, KindCategory category, Set<SSOProtocol> supportedProtocols) {
            this(defaultName, displayName, defaultUsernameAttribute, defaultUsernameAttribute, null, null, category, supportedProtocols, null,null);
        }

        /**
         * Takes two attribute defaults, with no custom names and no library value.
         */
        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, UsernameAttribute oidcDefaultUsernameAttribute, KindCategory category, Set<SSOProtocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, oidcDefaultUsernameAttribute, null, null, category, supportedProtocols, suggestedWellknownUrl,null);
        }

        /**
         * Treats the String as the custom OIDC attribute name and forces the OIDC default to
         * CUSTOM_SAML_ATTRIBUTE_NAME, so the two always go together.
         */
        Kind(String defaultName, String displayName, UsernameAttribute samlDefaultUsernameAttribute, String oidcDefaultUsernameAttribute, KindCategory category, Set<SSOProtocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, CUSTOM_SAML_ATTRIBUTE_NAME, null, oidcDefaultUsernameAttribute, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Both protocols default to CUSTOM_SAML_ATTRIBUTE_NAME, with the two Strings as the SAML
         * and OIDC custom names.
         */
        Kind(String defaultName, String displayName, String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName, KindCategory category, Set<SSOProtocol> supportedProtocols, String suggestedWellknownUrl) {
            this(defaultName, displayName, CUSTOM_SAML_ATTRIBUTE_NAME, CUSTOM_SAML_ATTRIBUTE_NAME, samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl,null);
        }

        /**
         * As the two-String overload above, plus a library value.
         */
        Kind(String defaultName, String displayName, String samlCustomUsernameAttributeName, String oidcCustomUsernameAttributeName, KindCategory category, Set<SSOProtocol> supportedProtocols, String suggestedWellknownUrl,String oidcLibRepresentation) {
            this(defaultName, displayName, CUSTOM_SAML_ATTRIBUTE_NAME, CUSTOM_SAML_ATTRIBUTE_NAME, samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl,oidcLibRepresentation);
        }

        public String defaultName() {
            return defaultName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Any protocol other than OIDC gets the SAML default, and protocol must not be null
         * because equals is called on it. For AUTH0, OIDC yields CUSTOM_SAML_ATTRIBUTE_NAME and
         * SAML yields NAME_ID.
         */
        public UsernameAttribute getDefaultUsernameAttribute(SSOProtocol protocol) {
            if (protocol.equals(SSOProtocol.OIDC)) {
                return oidcDefaultUsernameAttribute;
            } else {
                return samlDefaultUsernameAttribute;
            }
        }

        public KindCategory getCategory() {
            return category;
        }

        public Set<SSOProtocol> getSupportedProtocols() {
            return supportedProtocols;
        }

        /**
         * Null custom names, left by the shorter overloads, read as empty strings, so BITIUM
         * returns an empty string for both.
         */
        public String getSamlCustomUsernameAttributeName() {
            return samlCustomUsernameAttributeName == null ? "" : samlCustomUsernameAttributeName;
        }

        public String getOidcCustomUsernameAttributeName() {
            return oidcCustomUsernameAttributeName == null ? "" : oidcCustomUsernameAttributeName;
        }

        /**
         * May be null, as it is for BITIUM, PINGONE and GITHUB.
         */
        public String getSuggestedWellknownUrl() {
            return suggestedWellknownUrl;
        }

        /**
         * Null for every kind except AZURE_AD, GITHUB and GOOGLE.
         */
        public String getOidcLibRepresentation() {
            return oidcLibRepresentation;
        }
    }

    /**
     * Builds the debug JSON required by DebugInfo. Enum settings are written by name() and
     * collections as arrays. org.json's put removes a key when it is given null, so an absent JIT
     * directory, a blank custom email or name attribute, or a null logout URL, notification list
     * or attribute info leaves that key out instead of writing null.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();

        json.put("id", getId());
        json.put("name", getName());
        json.put("kind", getKind().toString());
        json.put("enabled", isEnabled());
        json.put("defaultGroups", new JSONArray(getDefaultGroups()));
        // If the mapping yields no object, an empty JSON object is written instead.
        json.put("defaultGroupsRules", JsonMapping.Write.mapAsJson(getDefaultGroupsRules()).getOrElse(new JSONObject()));
        json.put("autoUpdateKnownDomains", isAutoUpdateKnownDomains());
        json.put("customEmailAttribute", getCustomEmailAttribute());
        json.put("customNameAttribute", getCustomNameAttribute());
        json.put("customUsernameAttributeName", getCustomUsernameAttributeName());
        json.put("idpGroupsAttributes", new JSONArray(getIdpGroupsAttributes()));
        json.put("jitDirectory", getJitDirectory().orElse(null));
        json.put("knownDomains", new JSONArray(getKnownDomains()));
        json.put("knownAutoRedirect", isKnownAutoRedirect());
        json.put("sendLoginHint", isSendLoginHint());
        json.put("createAllIncomingGroups", isCreateAllIncomingGroups());
        json.put("removeNonIdpGroupsFromUser", isRemoveNonIdpGroupsFromUser());
        // Managed groups are written by name only.
        json.put("managedGroups", new JSONArray(getManagedGroups().stream().map(x -> x.getName()).collect(Collectors.toList())));
        json.put("managedGroupsRequiredForJITCreation", isManagedGroupsRequiredForJITCreation());
        json.put("matchedUserDirectoryIds", new JSONArray(getMatchedUserDirectoryIds()));
        json.put("notificationEmails", getNotificationEmails());
        json.put("redirectGroups", new JSONArray(getRedirectGroups()));
        json.put("redirectPolicy", getRedirectPolicy().name());
        // Each transformation pair becomes a two-element array with the left value first, so a
        // pair (A, B) is written as [A, B].
        json.put("userTransformationRegexes", new JSONArray(getUserTransformationRegexes().stream().map(pair -> new JSONArray(new String[] {pair.getLeft(), pair.getRight() })).collect(Collectors.toList())));
        json.put("singleLogoutEnabled", isSingleLogoutEnabled());
        json.put("singleLogoutReturnURL", getSingleLogoutReturnURL());
        json.put("userActivatePolicy", getUserActivatePolicy().name());
        // Written through the getter, so under a CREATE not-found policy this shows USERNAME
        // whatever value was stored.
        json.put("userLookupAttribute", getUserLookupAttribute().name());
        json.put("userLookupTransform", getUserLookupTransform().name());
        json.put("usernameAttribute", getUsernameAttribute().name());
        json.put("usernamePolicy", getUsernamePolicy().name());
        json.put("userNotFoundPolicy", getUserNotFoundPolicy().name());
        json.put("userUpdatePolicy", getUserUpdatePolicy().name());
        json.put("visible", isVisible());
        json.put("hostedDomain", isHostedDomain());
        json.put("selectedUsernameAttributeInfo", getSelectedUsernameAttributeInfo());
        json.put("authenticatedAnonymousBrowsingEnabled", isAuthenticatedAnonymousBrowsingEnabled());

        return json;
    }

    /**
     * The field holds the display label, so OIDC reads as OpenID Connect through getName while
     * name() still returns OIDC.
     */
    public enum SSOProtocol {
        SAML("SAML"),
        OIDC("OpenID Connect");

        private final String name;

        SSOProtocol(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Which incoming identity value becomes the username. The Kind constructors pair
     * CUSTOM_SAML_ATTRIBUTE_NAME with their custom attribute names for OIDC as well as SAML.
     */
    public enum UsernameAttribute {
        UPN("User Principal Name"),
        MAIL("E-Mail"),
        NAME_ID("Subject's Name ID"),
        NAME("Name"),
        WINDOWS_ACCOUNT_NAME("Windows Account Name"),
        SUB("sub"),
        PREFERRED_USERNAME("preferred_username"),
        USERNAME("username"),
        CUSTOM_SAML_ATTRIBUTE_NAME("Custom username attribute")
        ;

        private final String displayName;

        UsernameAttribute(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum UserNotFoundPolicy {
        REJECT, CREATE
    }

    public enum UserUpdatePolicy {
        NONE, UPDATE
    }

    public enum UserActivatePolicy {
        NONE, ACTIVATE
    }

    public enum UsernamePolicy {
        ANY, KNOWN_DOMAINS
    }

    /**
     * Each key equals the constant's own name.
     */
    public enum AutoCreateUserPolicy {
        ALWAYS("ALWAYS"),
        ANY_GROUP("ANY_GROUP"),
        MATCHED_GROUPS("MATCHED_GROUPS");
        public final String key;

        private AutoCreateUserPolicy(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

    /**
     * With the ANY policy every domain passes, null included. Otherwise the domain is lower-cased
     * before the lookup and contains is case-sensitive, so only known domains stored in lower case
     * can match: Example.COM matches an entry example.com but not Example.com. A null domain is
     * rejected.
     */
    public boolean isDomainAllowed(String domain) {
        if (getUsernamePolicy() == UsernamePolicy.ANY) {
            return true;
        } else {
            return domain != null && getKnownDomains().contains(domain.toLowerCase());
        }
    }

    public UserUpdatePolicy getUserUpdatePolicy() {
        return userUpdatePolicy;
    }

    public UserActivatePolicy getUserActivatePolicy() {
        return userActivatePolicy;
    }

    public Set<String> getDefaultGroups() {
        return defaultGroups;
    }

    public Map<String, String> getDefaultGroupsRules() {
        return defaultGroupsRules;
    }

    /**
     * Builds a new set on each call holding the default groups this user gets. A group with no
     * rule or a blank rule is always included. Otherwise the rule is a regular expression that
     * must match the whole username, as String.matches requires: rule adm.* admits admin1 but not
     * xadmin, and a null username gets only the groups without rules. An invalid rule throws
     * PatternSyntaxException.
     */
    public Set<String> getDefaultGroupsFilteredForUser(final String usernameFromIdp) {
        Set<String> filteredGroups = new HashSet<>();
        for(final String group : getDefaultGroups()) {
            // A group missing from the rules map yields null here, which isBlank treats as blank.
            final String groupRule = getDefaultGroupsRules().get(group);
            if (StringUtils.isBlank(groupRule)) {
                filteredGroups.add(group);
            } else if (StringUtils.isNotBlank(groupRule) && (usernameFromIdp != null && usernameFromIdp.matches(groupRule))) {
                filteredGroups.add(group);
            }
        }
        return filteredGroups;
    }

    public LinkedHashSet<String> getKnownDomains() {
        return knownDomains;
    }

    public Optional<Long> getJitDirectory() {
        return jitDirectory;
    }

    public Set<String> getRedirectGroups() {
        return redirectGroups;
    }


    public UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }

    /**
     * A CREATE not-found policy forces lookup by USERNAME whatever attribute was stored; any other
     * policy returns the stored attribute.
     */
    public UserLookupAttribute getUserLookupAttribute() {
        if (userNotFoundPolicy == UserNotFoundPolicy.CREATE) {
            return UserLookupAttribute.USERNAME;
        } else {
            return userLookupAttribute;
        }
    }

    public UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    public String getMfaAttribute() {
        return mfaAttribute;
    }

    /**
     * Returns the stored flag as is; it is not checked against mfaSupported.
     */
    public boolean mfaRequired() {
        return requireMfa;
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public UsernamePolicy getUsernamePolicy() {
        return usernamePolicy;
    }

    public boolean isAutoUpdateKnownDomains() {
        return autoUpdateKnownDomains;
    }

    public RedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }


    /**
     * Null or whitespace-only values read as null, so "  " gives null and " mail " gives mail.
     */
    public String getCustomNameAttribute() {
        return StringUtils.trimToNull(customNameAttribute);
    }

    /**
     * Trimmed the same way as the name attribute, so a blank value reads as null.
     */
    public String getCustomEmailAttribute() {
        return StringUtils.trimToNull(customEmailAttribute);
    }

    public boolean isCreateAllIncomingGroups() {
        return createAllIncomingGroups;
    }

    public boolean isRemoveNonIdpGroupsFromUser() {
        return removeNonIdpGroupsFromUser;
    }

    public List<ManagedGroup> getManagedGroups() {
        return managedGroups;
    }

    public List<ManagedGroup> getAutoGroups() {
        return autoGroups;
    }

    public boolean isManagedGroupsRequiredForJITCreation() {
        return managedGroupsRequiredForJITCreation;
    }

    public boolean isKnownAutoRedirect() {
        return knownAutoRedirect;
    }

    public boolean isHostedDomain() {
        return hostedDomain;
    }

    public boolean isSingleLogoutEnabled() {
        return singleLogoutEnabled;
    }

    /**
     * mfaSupported decides from this value, whereas fold decides by the subclass type.
     */
    public abstract SSOProtocol getProtocol();

    public UserNotFoundPolicy getUserNotFoundPolicy() {
        return userNotFoundPolicy;
    }

    public AutoCreateUserPolicy getAutoCreateUserPolicy() {
        return autoCreateUserPolicy;
    }

    /**
     * Which attribute an existing user is looked up by. USERNAME is the only constant that is not
     * LDAP-only; the others carry the LDAP attribute name used for the search.
     */
    public enum UserLookupAttribute {
        USERNAME("Username", "username", false),
        MAIL("Mail", "mail", true),
        USER_PRINCIPAL_NAME("User Principal Name", "userPrincipalName", true),
        SAMACCOUNTNAME("SAM Account Name", "sAMAccountName", true),
        EMPLOYEEID("Employee-ID", "employeeId", true);

        private final String attributeName;
        private final String displayName;
        private final boolean ldapOnly;

        /**
         * The second argument is stored as attributeName.
         */
        UserLookupAttribute(String displayName, String ldapName, boolean ldapOnly) {
            this.displayName = displayName;
            this.attributeName = ldapName;
            this.ldapOnly = ldapOnly;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public boolean isLdapOnly() {
            return ldapOnly;
        }
    }

    public enum UserLookupTransform {
        NONE,
        NAME_PART,
        REGEX
    }


    /**
     * MANUAL is deprecated but remains a valid constant, so stored values that use it still
     * resolve.
     */
    public enum RedirectPolicy {
        @Deprecated
        MANUAL,
        FALLBACK,
        ALL,
        HARD,
        NONE,
        KNOWN_DOMAIN,
        USER_DIRECTORY,
        USER_GROUP
    }

    public enum NameIdFormat {
        DEFAULT, CUSTOM
    }


    public enum AllowCreate {
        TRUE, FALSE
    }

    /**
     * Null or whitespace reads as an empty string, unlike the name and email attributes, which
     * read as null.
     */
    public String getCustomUsernameAttributeName() {
        return StringUtils.trimToEmpty(customUsernameAttributeName);
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }

    public String getSelectedUsernameAttributeInfo() {
        return selectedUsernameAttributeInfo;
    }

    public boolean isSendLoginHint() {
        return sendLoginHint;
    }

    public boolean isAuthenticatedAnonymousBrowsingEnabled() {
        return authenticatedAnonymousBrowsingEnabled;
    }
}
