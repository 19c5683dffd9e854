/*
 * Collects the settings of an identity-provider configuration in a mutable, fluent builder, then
 * passes them by position to the SAML or OIDC configuration constructor. The abstract base holds
 * the settings both protocols share. The nested Saml and Oidc subclasses add protocol-specific
 * fields and implement buildInternal and getThis. A builder starts either empty, from an id and
 * kind with the field defaults declared below, or pre-filled from an existing configuration
 * through the copy constructors, so a caller can change a few settings and build a new
 * configuration. Setters return the subclass type through getThis, so a chain keeps access to
 * protocol-specific setters, and build can be called more than once on the same builder.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;

import io.vavr.control.Option;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.samllib.validation.SAMLSessionIdentification;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Optional.ofNullable;

/**
 * V is the concrete builder type that setters return, so chains stay typed as Saml or Oidc. T is
 * the configuration type that build produces.
 */
public abstract class IdpConfigurationBuilder<V, T extends IdpConfiguration> {
    /**
     * Validated once in the constructor and never given a setter, so the id, like kind, is fixed
     * for the builder's lifetime and cannot be changed between builds.
     */
    private final String id;
    private final IdpConfiguration.Kind kind;
    /**
     * Unlike the other fields this has no access modifier, so classes in the same package can
     * write it directly without going through a setter. It defaults to false and is overwritten by
     * the copy constructor.
     */
    boolean createAllIncomingGroups = false;
    boolean removeNonIdpGroupsFromUser = false;
    private String customEmailAttribute;
    private String customNameAttribute;
    private String customUsernameAttributeName;
    private Long jitDirectory;
    private boolean knownAutoRedirect;
    private boolean managedGroupsRequiredForJITCreation;
    private String name;
    private String notificationEmails;
    private boolean singleLogoutEnabled;
    private String singleLogoutReturnURL;
    private String selectedUsernameAttributeInfo;
    private String mfaAttribute;
    private boolean mfaRequired;
    /**
     * These defaults are the shared empty collections from java.util.Collections, which throw on
     * add or put. To fill one, pass a new collection to its setter instead of changing the one a
     * getter returns.
     */
    private Set<String> defaultGroups = emptySet();
    private Map<String, String> defaultGroupsRules = emptyMap();
    private Map<String, String> userProfileKeyMapping = emptyMap();
    private Set<String> idpGroupsAttributes = emptySet();
    /**
     * Unlike the other collection defaults, this starts as its own mutable LinkedHashSet, which
     * keeps domains in insertion order. The getter and setter also use the LinkedHashSet type, so
     * callers must supply an ordered set.
     */
    private LinkedHashSet<String> knownDomains = new LinkedHashSet<>();
    private List<ManagedGroup> managedGroups = emptyList();
    private List<ManagedGroup> autoGroups = emptyList();
    private Set<Long> matchedUserDirectoryIds = emptySet();
    private Set<String> redirectGroups = emptySet();
    private List<Pair<String, String>> userTransformationRegexes = emptyList();
    /**
     * Has no default: it stays null until it is set or copied from a source, and build passes it
     * to the configuration constructor as it is.
     */
    private IdpConfiguration.UsernameAttribute usernameAttribute;
    private boolean autoUpdateKnownDomains = false;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean hostedDomain = true;
    private boolean sendLoginHint = true;
    /**
     * These enum defaults only apply to builders created from an id and kind. The copy constructor
     * replaces each of them with the value held by the source configuration.
     */
    private IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.ALL;
    private IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.NONE;
    private IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
    private IdpConfiguration.UserActivatePolicy userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;
    private IdpConfiguration.UsernamePolicy usernamePolicy = IdpConfiguration.UsernamePolicy.ANY;
    private IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;
    private IdpConfiguration.UserUpdatePolicy userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.NONE;
    private IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy = IdpConfiguration.AutoCreateUserPolicy.ALWAYS;
    private String serverName;
    private boolean authenticatedAnonymousBrowsingEnabled = false;

    /**
     * Rejects a null or invalid id before anything else. Option.of(null) is empty, so isValidIdpId
     * is never called and getOrElseThrow throws IllegalArgumentException. A non-null id that fails
     * IdpConfManager.isValidIdpId is filtered out and throws in the same way. kind is stored
     * without any check.
     */
    protected IdpConfigurationBuilder(String id, IdpConfiguration.Kind kind) {
        this.id = Option.of(id).filter(IdpConfManager::isValidIdpId).getOrElseThrow(IllegalArgumentException::new);
        this.kind = kind;
    }

    /**
     * Chains to the id-and-kind constructor first, so the source's id is validated again and an id
     * that fails isValidIdpId throws here too. Every shared setting is then read from source,
     * overwriting the field defaults. Collections are stored exactly as the source's getters
     * return them.
     */
    protected IdpConfigurationBuilder(IdpConfiguration source) {
        this(source.getId(), source.getKind());
        this.mfaAttribute = source.getMfaAttribute();
        this.mfaRequired = source.mfaRequired();
        this.defaultGroups = source.getDefaultGroups();
        this.defaultGroupsRules = source.getDefaultGroupsRules();
        this.userProfileKeyMapping = source.getUserProfileKeyMap();
        this.autoUpdateKnownDomains = source.isAutoUpdateKnownDomains();
        this.customEmailAttribute = source.getCustomEmailAttribute();
        this.customNameAttribute = source.getCustomNameAttribute();
        this.customUsernameAttributeName = source.getCustomUsernameAttributeName();
        this.enabled = source.isEnabled();
        // The configuration exposes the JIT directory as an Optional, while the builder keeps a
        // nullable Long. orElse(null) converts it here, and getJitDirectory wraps it back when
        // building.
        this.jitDirectory = source.getJitDirectory().orElse(null);
        this.knownDomains = source.getKnownDomains();
        this.knownAutoRedirect = source.isKnownAutoRedirect();
        this.managedGroups = source.getManagedGroups();
        this.autoGroups = source.getAutoGroups();
        this.createAllIncomingGroups = source.isCreateAllIncomingGroups();
        this.removeNonIdpGroupsFromUser = source.isRemoveNonIdpGroupsFromUser();
        this.managedGroupsRequiredForJITCreation = source.isManagedGroupsRequiredForJITCreation();
        this.matchedUserDirectoryIds = source.getMatchedUserDirectoryIds();
        this.name = source.getName();
        this.notificationEmails = source.getNotificationEmails();
        this.redirectGroups = source.getRedirectGroups();
        this.redirectPolicy = source.getRedirectPolicy();
        this.userTransformationRegexes = source.getUserTransformationRegexes();
        this.singleLogoutEnabled = source.isSingleLogoutEnabled();
        // Stored as a raw nullable string. getSingleLogoutReturnURL wraps it in an Optional, and
        // both buildInternal methods unwrap it with orElse(null), so a null value survives a round
        // trip unchanged.
        this.singleLogoutReturnURL = source.getSingleLogoutReturnURL();
        this.userActivatePolicy = source.getUserActivatePolicy();
        this.userLookupAttribute = source.getUserLookupAttribute();
        this.userLookupTransform = source.getUserLookupTransform();
        this.usernameAttribute = source.getUsernameAttribute();
        this.usernamePolicy = source.getUsernamePolicy();
        this.userNotFoundPolicy = source.getUserNotFoundPolicy();
        this.userUpdatePolicy = source.getUserUpdatePolicy();
        this.autoCreateUserPolicy = source.getAutoCreateUserPolicy();
        this.visible = source.isVisible();
        this.hostedDomain = source.isHostedDomain();
        this.selectedUsernameAttributeInfo = source.getSelectedUsernameAttributeInfo();
        this.idpGroupsAttributes = source.getIdpGroupsAttributes();
        this.sendLoginHint = source.isSendLoginHint();
        this.authenticatedAnonymousBrowsingEnabled = source.isAuthenticatedAnonymousBrowsingEnabled();
    }

    /**
     * Starts a SAML builder with only an id and kind, so every other field keeps its declared
     * default. The id is checked by the protected constructor and throws IllegalArgumentException
     * if null or invalid.
     */
    public static Saml saml(String id, IdpConfiguration.Kind kind) {
        return new Saml(id, kind);
    }

    /**
     * Same as saml, but for OIDC. The kind argument is stored as given and is not compared against
     * the protocol.
     */
    public static Oidc oidc(String id, IdpConfiguration.Kind kind) {
        return new Oidc(id, kind);
    }

    /**
     * These overloads are chosen at compile time from the argument's static type. When only an
     * IdpConfiguration of unknown protocol is at hand, use ofGeneric instead.
     */
    public static Oidc of(OidcIdpConfiguration source) {
        return new Oidc(source);
    }

    public static Saml of(SamlIdpConfiguration source) {
        return new Saml(source);
    }

    /**
     * fold receives both `of` overloads as method references. The compiler binds each one to the
     * overload whose parameter type matches the matching function parameter of fold, so the caller
     * gets a builder of config's own protocol without a cast. The return type uses wildcards
     * because either subclass can come back.
     */
    public static IdpConfigurationBuilder<?, ?> ofGeneric(IdpConfiguration config) {
        return config.fold(IdpConfigurationBuilder::of, IdpConfigurationBuilder::of);
    }

    /**
     * Each call creates a new configuration object from the builder's current values, so the same
     * builder can be adjusted and built again.
     */
    public T build() {
        return buildInternal();
    }

    /**
     * Each subclass implements this by passing every getter's value, in its configuration
     * constructor's parameter order, to that constructor. It is package-private, so outside
     * callers go through build.
     */
    abstract T buildInternal();

    /**
     * Self-type hook: each subclass returns this, typed as itself. This lets base setters return
     * V, so a chain such as saml(id, kind).setName(n).setIdpUrl(u) compiles without a cast.
     */
    abstract V getThis();

    /**
     * Wraps the nullable directory id. The result is empty until setJitDirectory,
     * setJitDirectoryIfPresent or the copy constructor supplies a value.
     */
    public Optional<Long> getJitDirectory() {
        return ofNullable(jitDirectory);
    }

    public String getId() {
        return id;
    }

    public IdpConfiguration.Kind getKind() {
        return kind;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Like every fluent setter here, it stores the value without validation and returns getThis()
     * so that calls can be chained.
     */
    public V setEnabled(boolean enabled) {
        this.enabled = enabled;
        return getThis();
    }

    public boolean isMfaRequired() {
        return mfaRequired;
    }

    public V setMfaRequired(boolean mfaRequired) {
        this.mfaRequired = mfaRequired;
        return getThis();
    }

    public String getMfaAttribute() {
        return mfaAttribute;
    }

    public V setMfaAttribute(String mfaAttribute) {
        this.mfaAttribute = mfaAttribute;
        return getThis();
    }

    public Set<String> getDefaultGroups() {
        return defaultGroups;
    }

    /**
     * The set is stored by reference. A caller that later changes the set it passed in also
     * changes what the next build sees.
     */
    public V setDefaultGroups(Set<String> defaultGroups) {
        this.defaultGroups = defaultGroups;
        return getThis();
    }

    public Map<String, String> getDefaultGroupsRules() {
        return defaultGroupsRules;
    }

    public V setDefaultGroupsRules(Map<String, String> defaultGroupsRules) {
        this.defaultGroupsRules = defaultGroupsRules;
        return getThis();
    }

    public Map<String, String> getUserProfileKeyMapping() {
        return userProfileKeyMapping;
    }

    public V setUserProfileKeyMapping(Map<String, String> userProfileKeyMapping) {
        this.userProfileKeyMapping = userProfileKeyMapping;
        return getThis();
    }

    public boolean isAutoUpdateKnownDomains() {
        return autoUpdateKnownDomains;
    }

    public V setAutoUpdateKnownDomains(boolean autoUpdateKnownDomains) {
        this.autoUpdateKnownDomains = autoUpdateKnownDomains;
        return getThis();
    }

    public boolean isCreateAllIncomingGroups() {
        return createAllIncomingGroups;
    }

    public V setCreateAllIncomingGroups(boolean createAllIncomingGroups) {
        this.createAllIncomingGroups = createAllIncomingGroups;
        return getThis();
    }

    public boolean isRemoveNonIdpGroupsFromUser() {
        return removeNonIdpGroupsFromUser;
    }

    /**
     * Writes the same field as setRemoveNonIdpGroupsFromUser below, but returns the builder, so it
     * can be used in a chain.
     */
    public V setremoveNonIdpGroupsFromUser(boolean removeNonIdpGroupsFromUser) {
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
        return getThis();
    }

    public String getCustomEmailAttribute() {
        return customEmailAttribute;
    }

    public V setCustomEmailAttribute(String customEmailAttribute) {
        this.customEmailAttribute = customEmailAttribute;
        return getThis();
    }

    public String getCustomNameAttribute() {
        return customNameAttribute;
    }

    public V setCustomNameAttribute(String customNameAttribute) {
        this.customNameAttribute = customNameAttribute;
        return getThis();
    }

    public String getCustomUsernameAttributeName() {
        return customUsernameAttributeName;
    }

    public V setCustomUsernameAttributeName(String customUsernameAttributeName) {
        this.customUsernameAttributeName = customUsernameAttributeName;
        return getThis();
    }

    public Set<String> getIdpGroupsAttributes() {
        return idpGroupsAttributes;
    }

    public V setIdpGroupsAttributes(Set<String> idpGroupsAttributes) {
        this.idpGroupsAttributes = idpGroupsAttributes;
        return getThis();
    }

    /**
     * Accepts null, which clears the directory so getJitDirectory becomes empty.
     */
    public V setJitDirectory(Long jitDirectory) {
        this.jitDirectory = jitDirectory;
        return getThis();
    }

    /**
     * Only a present directory changes state: its getId() is stored through setJitDirectory and
     * the builder is returned. An empty Optional keeps any earlier jitDirectory instead of
     * clearing it. For example, after setJitDirectory(5L), passing Optional.empty() still leaves
     * 5. To clear the directory, call setJitDirectory(null).
     */
    public V setJitDirectoryIfPresent(Optional<Directory> maybeJitDirectory) {
        return maybeJitDirectory.map(directory -> setJitDirectory(directory.getId())).orElseGet(this::getThis);
    }

    public LinkedHashSet<String> getKnownDomains() {
        return knownDomains;
    }

    /**
     * Because only a LinkedHashSet is accepted, the order of known domains is fixed by the type
     * and reaches the built configuration unchanged.
     */
    public V setKnownDomains(LinkedHashSet<String> knownDomains) {
        this.knownDomains = knownDomains;
        return getThis();
    }

    public boolean isKnownAutoRedirect() {
        return knownAutoRedirect;
    }

    public V setKnownAutoRedirect(boolean knownAutoRedirect) {
        this.knownAutoRedirect = knownAutoRedirect;
        return getThis();
    }

    public List<ManagedGroup> getManagedGroups() {
        return managedGroups;
    }

    /**
     * Replaces the whole list. Because the default is an immutable empty list, adding groups means
     * building a new list and passing it here.
     */
    public V setManagedGroups(List<ManagedGroup> managedGroups) {
        this.managedGroups = managedGroups;
        return getThis();
    }

    public List<ManagedGroup> getAutoGroups() {
        return autoGroups;
    }

    public V setAutoGroups(List<ManagedGroup> autoGroups) {
        this.autoGroups = autoGroups;
        return getThis();
    }

    public boolean isManagedGroupsRequiredForJITCreation() {
        return managedGroupsRequiredForJITCreation;
    }

    public V setManagedGroupsRequiredForJITCreation(boolean managedGroupsRequiredForJITCreation) {
        this.managedGroupsRequiredForJITCreation = managedGroupsRequiredForJITCreation;
        return getThis();
    }

    public Set<Long> getMatchedUserDirectoryIds() {
        return matchedUserDirectoryIds;
    }

    public V setMatchedUserDirectoryIds(Set<Long> matchedUserDirectoryIds) {
        this.matchedUserDirectoryIds = matchedUserDirectoryIds;
        return getThis();
    }

    public String getName() {
        return name;
    }

    public V setName(String name) {
        this.name = name;
        return getThis();
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public V setNotificationEmails(String notificationEmails) {
        this.notificationEmails = notificationEmails;
        return getThis();
    }

    public Set<String> getRedirectGroups() {
        return redirectGroups;
    }

    public V setRedirectGroups(Set<String> redirectGroups) {
        this.redirectGroups = redirectGroups;
        return getThis();
    }

    public IdpConfiguration.RedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    public V setRedirectPolicy(IdpConfiguration.RedirectPolicy redirectPolicy) {
        this.redirectPolicy = redirectPolicy;
        return getThis();
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }

    /**
     * Each pair is stored as given. The builder does not compile or check the regular expressions,
     * so any problem with them only shows up wherever the built configuration uses them.
     */
    public V setUserTransformationRegexes(List<Pair<String, String>> userTransformationRegexes) {
        this.userTransformationRegexes = userTransformationRegexes;
        return getThis();
    }


    public boolean isSingleLogoutEnabled() {
        return singleLogoutEnabled;
    }

    public V setSingleLogoutEnabled(boolean singleLogoutEnabled) {
        this.singleLogoutEnabled = singleLogoutEnabled;
        return getThis();
    }

    /**
     * Wraps the nullable field. Both buildInternal methods call orElse(null) on this, so an unset
     * URL reaches the configuration constructor as null.
     */
    public Optional<String> getSingleLogoutReturnURL() {
        return ofNullable(singleLogoutReturnURL);
    }

    public V setSingleLogoutReturnURL(String singleLogoutReturnURL) {
        this.singleLogoutReturnURL = singleLogoutReturnURL;
        return getThis();
    }

    public IdpConfiguration.UserActivatePolicy getUserActivatePolicy() {
        return userActivatePolicy;
    }

    public V setUserActivatePolicy(IdpConfiguration.UserActivatePolicy userActivatePolicy) {
        this.userActivatePolicy = userActivatePolicy;
        return getThis();
    }

    /**
     * Writes the same field as setremoveNonIdpGroupsFromUser, but returns void, so it ends a
     * fluent chain instead of continuing it.
     */
    public void setRemoveNonIdpGroupsFromUser(boolean removeNonIdpGroupsFromUser) {
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
    }

    public IdpConfiguration.AutoCreateUserPolicy getAutoCreateUserPolicy() {
        return autoCreateUserPolicy;
    }

    public V setAutoCreateUserPolicy(IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy) {
        this.autoCreateUserPolicy = autoCreateUserPolicy;
        return getThis();
    }

    public IdpConfiguration.UserLookupAttribute getUserLookupAttribute() {
        return userLookupAttribute;
    }

    public V setUserLookupAttribute(IdpConfiguration.UserLookupAttribute userLookupAttribute) {
        this.userLookupAttribute = userLookupAttribute;
        return getThis();
    }

    public IdpConfiguration.UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    public V setUserLookupTransform(IdpConfiguration.UserLookupTransform userLookupTransform) {
        this.userLookupTransform = userLookupTransform;
        return getThis();
    }

    public IdpConfiguration.UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }

    public V setUsernameAttribute(IdpConfiguration.UsernameAttribute usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
        return getThis();
    }

    public IdpConfiguration.UsernamePolicy getUsernamePolicy() {
        return usernamePolicy;
    }

    public V setUsernamePolicy(IdpConfiguration.UsernamePolicy usernamePolicy) {
        this.usernamePolicy = usernamePolicy;
        return getThis();
    }

    public boolean isHostedDomain() {
        return hostedDomain;
    }

    public V setHostedDomain(boolean hostedDomain) {
        this.hostedDomain = hostedDomain;
        return getThis();
    }

    public boolean isSendLoginHint() {
        return sendLoginHint;
    }

    public V setSendLoginHint(boolean sendLoginHint) {
        this.sendLoginHint = sendLoginHint;
        return getThis();
    }

    public IdpConfiguration.UserNotFoundPolicy getUserNotFoundPolicy() {
        return userNotFoundPolicy;
    }

    public V setUserNotFoundPolicy(IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy) {
        this.userNotFoundPolicy = userNotFoundPolicy;
        return getThis();
    }

    public IdpConfiguration.UserUpdatePolicy getUserUpdatePolicy() {
        return userUpdatePolicy;
    }

    public V setUserUpdatePolicy(IdpConfiguration.UserUpdatePolicy userUpdatePolicy) {
        this.userUpdatePolicy = userUpdatePolicy;
        return getThis();
    }

    public V setAuthenticatedAnonymousBrowsingEnabled(boolean authenticatedAnonymousBrowsingEnabled) {
        this.authenticatedAnonymousBrowsingEnabled = authenticatedAnonymousBrowsingEnabled;
        return getThis();
    }

    public boolean isAuthenticatedAnonymousBrowsingEnabled() {
        return authenticatedAnonymousBrowsingEnabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public V setVisible(boolean visible) {
        this.visible = visible;
        return getThis();
    }

    public String getSelectedUsernameAttributeInfo() {
        return selectedUsernameAttributeInfo;
    }

    public V setSelectedUsernameAttributeInfo(String selectedUsernameAttributeInfo) {
        this.selectedUsernameAttributeInfo = selectedUsernameAttributeInfo;
        return getThis();
    }

    /**
     * Unlike most settings here, this has no source in the copy constructor. It starts null on
     * every new builder and only changes through this setter.
     */
    public V setServerName(String serverName) {
        this.serverName = serverName;
        return getThis();
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Adds the OIDC client settings to the shared ones. V and T are fixed to Oidc and
     * OidcIdpConfiguration, so inherited setters return Oidc.
     */
    public static class Oidc extends IdpConfigurationBuilder<Oidc, OidcIdpConfiguration> {
        /**
         * This field has no default and stays null until it is copied or set through
         * setIssuerAllowList. Unlike the other setters here, that setter cannot be chained.
         */
        private String[] issuerAllowList;
        private String oidcDiscoveryUrl;
        private String oidcClientId;
        private String oidcClientSecret;
        /**
         * Defaults to 0 for builders made from an id and kind. It is a boxed Long, so
         * setClientSecretExpiry also accepts null.
         */
        private Long clientSecretExpiry = 0L;
        /**
         * Left null, not empty, on a new builder. build passes it through as it is unless one of
         * the two setScopes overloads is called.
         */
        private Set<String> scopes;

        /**
         * Runs the shared copy constructor first, which validates the id and copies the common
         * settings, then reads the OIDC-specific fields from the same source.
         */
        public Oidc(OidcIdpConfiguration source) {
            super(source);
            this.oidcDiscoveryUrl = source.getDiscoveryUrl();
            this.oidcClientId = source.getClientId();
            this.oidcClientSecret = source.getClientSecret();
            this.clientSecretExpiry = source.getClientSecretExpiry();
            this.scopes = source.getScope();
            this.issuerAllowList = source.getIssuerAllowList();
        }

        /**
         * Leaves every OIDC field at its declared default: null, except clientSecretExpiry, which
         * is 0.
         */
        public Oidc(String id, IdpConfiguration.Kind kind) {
            super(id, kind);

        }

        /**
         * Builds the configuration by passing the shared settings first and the six OIDC fields
         * last. getJitDirectory stays an Optional, while the single-logout return URL is unwrapped
         * to null.
         */
        @Override
        OidcIdpConfiguration buildInternal() {
            // The arguments are positional and many of them have the same type, such as String or
            // boolean. Swapping two neighbours would still compile and silently store one setting
            // under another, so any change must follow the OidcIdpConfiguration constructor's
            // parameter order exactly.
            return new OidcIdpConfiguration(
                    isMfaRequired(), getMfaAttribute(), getDefaultGroups(), getDefaultGroupsRules(), isAutoUpdateKnownDomains(), getCustomEmailAttribute(), getCustomNameAttribute(), getCustomUsernameAttributeName(), isEnabled(), getId(), getJitDirectory(), getKind(), getKnownDomains(), isKnownAutoRedirect(), isCreateAllIncomingGroups(), isRemoveNonIdpGroupsFromUser(), getManagedGroups(), getAutoGroups(), isManagedGroupsRequiredForJITCreation(), getMatchedUserDirectoryIds(), getName(), getNotificationEmails(), getRedirectGroups(), getRedirectPolicy(), getUserTransformationRegexes(), isSingleLogoutEnabled(), getSingleLogoutReturnURL().orElse(null), getUserActivatePolicy(), getUserLookupAttribute(), getUserLookupTransform(), getUsernameAttribute(), getUsernamePolicy(), getUserNotFoundPolicy(), getUserUpdatePolicy(), getAutoCreateUserPolicy(), isVisible(), isHostedDomain(), getSelectedUsernameAttributeInfo(), getIdpGroupsAttributes(), getUserProfileKeyMapping(), isSendLoginHint(), isAuthenticatedAnonymousBrowsingEnabled(),
                    getOidcClientId(), getOidcClientSecret(), getClientSecretExpiry(), getOidcDiscoveryUrl(), getScopes(), getIssuerAllowList()
            );
        }

        /**
         * Returns this so that inherited setters, typed to return V, give back an Oidc.
         */
        @Override
        Oidc getThis() {
            return this;
        }

        public String getOidcDiscoveryUrl() {
            return oidcDiscoveryUrl;
        }

        public Oidc setOidcDiscoveryUrl(String oidcDiscoveryUrl) {
            this.oidcDiscoveryUrl = oidcDiscoveryUrl;
            return this;
        }

        public String getOidcClientId() {
            return oidcClientId;
        }

        public Oidc setOidcClientId(String oidcClientId) {
            this.oidcClientId = oidcClientId;
            return this;
        }

        public String getOidcClientSecret() {
            return oidcClientSecret;
        }

        public Oidc setOidcClientSecret(String oidcClientSecret) {
            this.oidcClientSecret = oidcClientSecret;
            return this;
        }

        public Long getClientSecretExpiry() {
            return clientSecretExpiry;
        }

        public Oidc setClientSecretExpiry(Long clientSecretExpiry) {
            this.clientSecretExpiry = clientSecretExpiry;
            return this;
        }

        public Set<String> getScopes() {
            return scopes;
        }

        public Oidc setScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * Converts a JSON array into the scope set. vavr's LinkedHashSet.ofAll iterates the array,
         * toString turns each element into text, and duplicates collapse. For example,
         * ["openid","email","openid"] becomes a set with two entries, openid and email. toJavaSet
         * then hands back a java.util.Set.
         */
        public Oidc setScopes(JSONArray scopes) {
            this.scopes = io.vavr.collection.LinkedHashSet.ofAll(scopes).map(Object::toString).toJavaSet();
            return this;
        }

        public String[] getIssuerAllowList() {
            return issuerAllowList;
        }

        /**
         * Returns void, unlike the other OIDC setters, so it cannot appear in the middle of a
         * fluent chain.
         */
        public void setIssuerAllowList(String[] issuerAllowList) {
            this.issuerAllowList = issuerAllowList;
        }
    }

    /**
     * Adds the SAML-specific settings: IdP endpoints, signing certificates, assertion and binding
     * options, and the requested authentication context. Inherited setters return Saml.
     */
    public static class Saml extends IdpConfigurationBuilder<Saml, SamlIdpConfiguration> {
        private String idpUrl;
        private String idpSingleLogoutServiceURL;
        /**
         * Each entry is a raw byte array. The builder neither parses nor checks the certificates,
         * and the list is null until it is copied or set.
         */
        private List<byte[]> signingCerts;
        private String metadataURL;
        private String tlsFingerprint;
        private String customNameIdFormat;
        private String issuer;
        private boolean encryptedAssertionsRequired = false;
        private boolean usePostBinding = false;
        private boolean autoRefreshMetadataEnabled = false;
        /**
         * Defaults to the SAML 2.0 PasswordProtectedTransport authentication context class URI.
         * The copy constructor replaces it with the source's value.
         */
        private String authnCtxClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
        private IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.TRUE;
        private SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.DEFAULT;
        private IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.DEFAULT;
        /**
         * Takes its initial value from ValidationPolicy.getDefault(). If it is set to null, the
         * Optional getter becomes empty and build passes null.
         */
        private SAMLSessionIdentification.ValidationPolicy sessionIdValidationPolicy = SAMLSessionIdentification.ValidationPolicy.getDefault();
        private SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.EXACT;
        /**
         * New builders default to DO_NOT_SEND with an EXACT comparison. The copy constructor
         * overrides both.
         */
        private SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.DO_NOT_SEND;

        /**
         * Runs the shared copy constructor first, which checks the id, then reads every
         * SAML-specific field from the same source. This includes the single-logout service URL,
         * which goes into idpSingleLogoutServiceURL.
         */
        public Saml(SamlIdpConfiguration source) {
            super(source);
            this.idpUrl = source.getIdpURL();
            this.signingCerts = source.getSigningCerts();
            this.encryptedAssertionsRequired = source.isEncryptedAssertionsRequired();
            this.usePostBinding = source.isUsePostBinding();
            this.metadataURL = source.getMetadataUrl();
            this.idpSingleLogoutServiceURL = source.getSingleLogoutServiceURL();
            this.tlsFingerprint = source.getTlsFingerprint();
            this.requestedAuthnContextPolicy = source.getRequestedAuthnContextPolicy();
            this.requestedAuthnContextComparison = source.getRequestedAuthnContextComparison();
            this.authnCtxClassRef = source.getAuthnContextClassRef();
            this.issuerPolicy = source.getIssuerPolicy();
            this.issuer = source.getIssuer();
            this.allowCreate = source.getAllowCreate();
            this.customNameIdFormat = source.getCustomNameIdFormat();
            this.nameIdFormat = source.getNameIdFormat();
            this.sessionIdValidationPolicy = source.getSessionIdentificationValidationPolicy();
            this.autoRefreshMetadataEnabled = source.isAutoRefreshMetadataEnabled();
        }

        /**
         * Leaves the SAML fields at their declared defaults. The URL, certificate, issuer and
         * fingerprint fields stay null until they are set.
         */
        public Saml(String id, IdpConfiguration.Kind kind) {
            super(id, kind);
        }

        /**
         * Builds the configuration in the SamlIdpConfiguration constructor's parameter order. This
         * order differs from the OIDC one: allowCreate comes third, right after the MFA attribute,
         * and isSingleLogoutEnabled is not followed by the return URL.
         */
        @Override
        protected SamlIdpConfiguration buildInternal() {
            // Every Optional-returning getter is unwrapped with orElse(null) because the
            // constructor takes nullable values. getJitDirectory is the exception and is passed as
            // an Optional. Because the arguments are positional, reordering them would compile and
            // store values under the wrong settings.
            return new SamlIdpConfiguration(
                    isMfaRequired(), getMfaAttribute(), getAllowCreate(), getDefaultGroups(), getDefaultGroupsRules(), isAutoUpdateKnownDomains(), getCustomEmailAttribute(), getCustomNameAttribute(), getCustomUsernameAttributeName(), isEnabled(), getId(), getJitDirectory(), getKind(), getKnownDomains(), isKnownAutoRedirect(), isCreateAllIncomingGroups(), isRemoveNonIdpGroupsFromUser(), getManagedGroups(), getAutoGroups(), isManagedGroupsRequiredForJITCreation(), getMatchedUserDirectoryIds(), getName(), getNotificationEmails(), getRedirectGroups(), getRedirectPolicy(), getUserTransformationRegexes(), isSingleLogoutEnabled(), getUserActivatePolicy(), getUserLookupAttribute(), getUserLookupTransform(), getUsernameAttribute(), getUsernamePolicy(), getUserNotFoundPolicy(), getUserUpdatePolicy(), getAutoCreateUserPolicy(), isVisible(), isHostedDomain(), getSelectedUsernameAttributeInfo(), getIdpGroupsAttributes(), getUserProfileKeyMapping(), isSendLoginHint(), isAuthenticatedAnonymousBrowsingEnabled(),
                    getAuthnCtxClassRef(), getCustomNameIdFormat().orElse(null), isEncryptedAssertionsRequired(), isUsePostBinding(), getIdpUrl(), getIssuer().orElse(null), getIssuerPolicy(), getMetadataURL().orElse(null), getNameIdFormat(), getSessionIdValidationPolicy().orElse(null), getSigningCerts(), getIdpSingleLogoutServiceURL().orElse(null), getSingleLogoutReturnURL().orElse(null), getTlsFingerprint(), getRequestedAuthnContextComparison(), getRequestedAuthnContextPolicy(), isAutoRefreshMetadataEnabled()
            );
        }

        /**
         * Returns this so that inherited setters, typed to return V, give back a Saml.
         */
        @Override
        Saml getThis() {
            return this;
        }

        public String getIdpUrl() {
            return idpUrl;
        }

        public Saml setIdpUrl(String idpUrl) {
            this.idpUrl = idpUrl;
            return this;
        }

        /**
         * Wraps the nullable URL. buildInternal unwraps it with orElse(null), so an unset URL
         * reaches the configuration as null.
         */
        public Optional<String> getIdpSingleLogoutServiceURL() {
            return ofNullable(idpSingleLogoutServiceURL);
        }

        public Saml setIdpSingleLogoutServiceURL(String idpSingleLogoutServiceURL) {
            this.idpSingleLogoutServiceURL = idpSingleLogoutServiceURL;
            return this;
        }

        public List<byte[]> getSigningCerts() {
            return signingCerts;
        }

        public Saml setSigningCerts(List<byte[]> signingCerts) {
            this.signingCerts = signingCerts;
            return this;
        }

        public boolean isEncryptedAssertionsRequired() {
            return encryptedAssertionsRequired;
        }

        public Saml setEncryptedAssertionsRequired(boolean encryptedAssertionsRequired) {
            this.encryptedAssertionsRequired = encryptedAssertionsRequired;
            return this;
        }

        public boolean isUsePostBinding() {
            return usePostBinding;
        }

        /**
         * Stores the flag under usePostBinding even though the parameter is named userPostBinding.
         */
        public Saml setUsePostBinding(boolean userPostBinding) {
            this.usePostBinding = userPostBinding;
            return this;
        }

        /**
         * Empty when no metadata URL was copied or set. build turns that back into null.
         */
        public Optional<String> getMetadataURL() {
            return ofNullable(metadataURL);
        }

        public Saml setMetadataURL(String metadataURL) {
            this.metadataURL = metadataURL;
            return this;
        }

        public String getTlsFingerprint() {
            return tlsFingerprint;
        }

        public Saml setTlsFingerprint(String tlsFingerprint) {
            this.tlsFingerprint = tlsFingerprint;
            return this;
        }

        public IdpConfiguration.AllowCreate getAllowCreate() {
            return allowCreate;
        }

        public Saml setAllowCreate(IdpConfiguration.AllowCreate allowCreate) {
            this.allowCreate = allowCreate;
            return this;
        }

        public String getAuthnCtxClassRef() {
            return authnCtxClassRef;
        }

        public Saml setAuthnCtxClassRef(String authnCtxClassRef) {
            this.authnCtxClassRef = authnCtxClassRef;
            return this;
        }

        /**
         * Only used when it holds a value. Otherwise build passes null next to nameIdFormat, which
         * keeps its own DEFAULT value.
         */
        public Optional<String> getCustomNameIdFormat() {
            return ofNullable(customNameIdFormat);
        }

        public Saml setCustomNameIdFormat(String customNameIdFormat) {
            this.customNameIdFormat = customNameIdFormat;
            return this;
        }

        /**
         * Nullable issuer, wrapped here. build unwraps it, while issuerPolicy is passed separately
         * and is never null unless it was set to null.
         */
        public Optional<String> getIssuer() {
            return ofNullable(issuer);
        }

        public Saml setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public SamlIdpConfiguration.IssuerPolicy getIssuerPolicy() {
            return issuerPolicy;
        }

        public Saml setIssuerPolicy(SamlIdpConfiguration.IssuerPolicy issuerPolicy) {
            this.issuerPolicy = issuerPolicy;
            return this;
        }

        public IdpConfiguration.NameIdFormat getNameIdFormat() {
            return nameIdFormat;
        }

        public Saml setNameIdFormat(IdpConfiguration.NameIdFormat nameIdFormat) {
            this.nameIdFormat = nameIdFormat;
            return this;
        }

        /**
         * Wraps the policy so that clearing it with null turns into an empty Optional. build then
         * passes null for it.
         */
        public Optional<SAMLSessionIdentification.ValidationPolicy> getSessionIdValidationPolicy() {
            return ofNullable(sessionIdValidationPolicy);
        }

        public Saml setSessionIdValidationPolicy(SAMLSessionIdentification.ValidationPolicy sessionIdValidationPolicy) {
            this.sessionIdValidationPolicy = sessionIdValidationPolicy;
            return this;
        }

        public SamlIdpConfiguration.RequestedAuthnContextComparison getRequestedAuthnContextComparison() {
            return requestedAuthnContextComparison;
        }

        public Saml setRequestedAuthnContextComparison(SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison) {
            this.requestedAuthnContextComparison = requestedAuthnContextComparison;
            return this;
        }

        public SamlIdpConfiguration.RequestedAuthnContextPolicy getRequestedAuthnContextPolicy() {
            return requestedAuthnContextPolicy;
        }

        public Saml setRequestedAuthnContextPolicy(SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy) {
            this.requestedAuthnContextPolicy = requestedAuthnContextPolicy;
            return this;
        }

        public boolean isAutoRefreshMetadataEnabled() {
            return autoRefreshMetadataEnabled;
        }

        public Saml setAutoRefreshMetadataEnabled(boolean autoRefreshMetadataEnabled) {
            this.autoRefreshMetadataEnabled = autoRefreshMetadataEnabled;
            return this;
        }
    }
}
