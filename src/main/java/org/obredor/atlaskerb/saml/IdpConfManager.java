/*
 * Loads, saves and caches the configuration of SAML and OIDC identity providers. Each provider is
 * one provider.xml file under saml/providers/<id> in the host home directory, and wizard drafts
 * are JSON files under saml/drafts. Reads come from a ProviderState snapshot held in an
 * AtomicReference. Writes to providers or drafts store a fresh random state id in global plugin
 * settings, and currentState reloads the snapshot from disk whenever its id no longer matches the
 * stored one. The same directory also holds signing keystores named by certificate fingerprint,
 * with a marker file that names the active key, and per-provider test records that are written
 * through temp files and pruned by age and count. Static helpers decide from group membership
 * whether just-in-time user creation may go ahead, and further methods build admin and
 * service-provider URLs from the request or the base URL.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.oidc.OidcData;

import io.vavr.CheckedRunnable;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.GroupResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcTestRecord;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.samllib.OpenSamlInit;
import org.obredor.samllib.tools.SamlKeyGenerator;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements DebugInfo so asJson can expose the plain-string plugin settings and the redirect
 * delay. All provider data lives on disk, and the only in-memory copy is the state snapshot, so
 * several instances reading the same home directory and settings stay consistent through the
 * shared state id.
 */
@Component
public class IdpConfManager implements DebugInfo
{
    /**
     * Used both as the URL segment for provider admin pages and by updateId as the on-disk folder
     * name; getProvidersDirectory spells out the same folder name on its own, so the two must stay
     * equal.
     */
    public static final String IDENTITY_PROVIDERS_URL_ROOT = "providers";


    /**
     * Attribute names on the provider element of provider.xml, written by persistProvider and read
     * back by parseIdpProvider.
     */
    public static final String MFA_ATTRIBUTE = "mfaAttribute";
    public static final String MFA_REQUIRED = "mfaRequired";

    public static final String SINGLE_LOGOUT_SERVICE_URL = "singleLogoutServiceURL";
    public static final String SINGLE_LOGOUT_RETURN_URL = "singleLogoutReturnURL";

    /**
     * Upper bound checked by isValidIdpId, and the exact length of every id that nextId generates.
     */
    public static final int IDP_ID_MAX_LENGTH = 20;

    static final String ENCRYPTED_ASSERTIONS_REQUIRED = "encryptedAssertionsRequired";

    static final String USE_POST_BINDING = "usePostBinding";

    /**
     * Decides whether a user may be created just in time from the groups in an IdP response.
     * Creation passes when the IdP does not require managed groups, has none configured, or
     * creates all incoming groups. In the last case the auto-create policy chooses the test: a
     * name match against the auto groups, any group at all, or always. Otherwise at least one
     * managed group must report the user as a member. For example, with managed groups required,
     * [staff] configured, create-all off and staff marked as a member, the result is true.
     */
    public static boolean hasRequiredGroupsForCreation(IdpConfiguration idp, GroupEvaluation groupEvaluation) {
        try {
            log.debug("KSSO Group evaluation...");
            log.debug("KSSO groupEvaluation.getAllIdpGroupNames(): " + ListParseUtils.iterableToCommaSeparatedString(groupEvaluation.getAllIdpGroupNames()));
            // Only the names of the managed groups go into the debug line; a null collection logs
            // as "<empty>".
            final String managedGroupsString = Option.of(groupEvaluation.getManagedGroups())
                    .map(groups -> groups.stream().map(GroupResult::getName).collect(Collectors.toSet()))
                    .map(ListParseUtils::iterableToCommaSeparatedString)
                    .getOrElse("<empty>");
            log.debug("KSSO groupEvaluation.getManagedGroups(): " + managedGroupsString);
            log.debug("KSSO groupEvaluation.getUnmanagedIdpGroups(): " + ListParseUtils.iterableToCommaSeparatedString(groupEvaluation.getUnmanagedIdpGroups()));
            log.debug("KSSO groupEvaluation.getUnknownIdpGroups(): " + ListParseUtils.iterableToCommaSeparatedString(groupEvaluation.getUnknownIdpGroups()));

            // Comes from the IdP configuration, not the response: it says whether any managed
            // group is defined at all.
            final boolean idpConfiguredWithManagedGroups = !idp.getManagedGroups().isEmpty();

            // Managed-group checking applies only when it is required, groups are configured and
            // create-all is off; any one of these failing leads into the permissive branch.
            if (!idp.isManagedGroupsRequiredForJITCreation() || !idpConfiguredWithManagedGroups || idp.isCreateAllIncomingGroups()) {
                if (idp.isCreateAllIncomingGroups()) {
                    log.debug("Running KSSO Auto create groups...");
                    log.debug("KSSO auto create user policy: " + idp.getAutoCreateUserPolicy());
                    // With MATCHED_GROUPS, at least one group name in the response must equal the
                    // name of a configured auto group.
                    if (idp.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
                        final boolean responseContainsAutoGroups = isResponseContainsAutoGroups(idp, groupEvaluation);
                        log.debug("KSSO Matched groups, responseContainsAutoGroups: " + responseContainsAutoGroups);
                        return responseContainsAutoGroups;
                    } else if (idp.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ANY_GROUP) {
                        final boolean responseContainsGroups = isResponseContainsAnyGroup(groupEvaluation);
                        log.debug("Response contains group: " + responseContainsGroups);
                        return responseContainsGroups;
                    } else if (idp.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ALWAYS) {
                        log.debug("Always create user, creating user...");
                        return true;
                    }
                }
                // Reached when create-all is off, or when the policy is none of the three handled
                // above; in both cases no group is needed.
                log.debug("Will create user, no groups required...");
                return true;
            } else {
                // Every managed group of the IdP is assessed in groupEvaluation; a single one
                // marked as an IdP membership of the user is enough.
                final boolean responseContainsManagedGroup = isResponseContainsManagedGroup(groupEvaluation.getManagedGroups());
                log.debug("Running KSSO Managed groups...");
                log.debug("KSSO Response contains managed group: " + responseContainsManagedGroup);
                return responseContainsManagedGroup;
            }
        } catch (Exception ignored) {
        }
        // Exceptions caught above also land here, so any failure while evaluating refuses creation
        // instead of allowing it.
        return false;
    }

    /**
     * A null set of response group names counts as empty, so the result is false rather than an
     * exception.
     */
    private static boolean isResponseContainsAnyGroup(GroupEvaluation groupEvaluation) {
        final Set<String> groupNames = Option.of(groupEvaluation.getAllIdpGroupNames())
                .getOrElse(HashSet::new);
        return !groupNames.isEmpty();
    }

    /**
     * An empty collection gives false, because anyMatch finds nothing.
     */
    private static boolean isResponseContainsManagedGroup(Collection<GroupResult> managedGroups) {
        return managedGroups
                .stream()
                .anyMatch(GroupResult::isIdpGroupMember);
    }

    /**
     * Compares names only: the configured auto groups become a name list, and a null auto-group
     * list or a null evaluation turns into an empty list before the intersection check.
     */
    private static boolean isResponseContainsAutoGroups(IdpConfiguration idp, GroupEvaluation groupEvaluation) {
        final io.vavr.collection.List<String> idpAutoGroups = Option.of(idp.getAutoGroups())
                .map(io.vavr.collection.List::ofAll)
                .map(autoGroups -> autoGroups.map(ManagedGroup::getName))
                .getOrElse(io.vavr.collection.List.empty());

        final io.vavr.collection.List<String> groupNames = Option.of(groupEvaluation)
                .flatMap(evaluation -> Option.of(evaluation.getAllIdpGroupNames()))
                .map(io.vavr.collection.List::ofAll)
                .getOrElse(io.vavr.collection.List.empty());

        return ListParseUtils.isListIntersection(groupNames, idpAutoGroups);
    }

    /**
     * Attribute names of the provider element. Renaming one orphans the values already stored
     * under the old name, which are then read back as empty and fall to their defaults.
     */
    private static final String IDP_URL = "idpURL";
    private static final String METADATA_URL = "metadataURL";
    private static final String SINGLE_LOGOUT_ENABLED = "singleLogoutEnabled";
    private static final String TLS_FINGERPRINT = "tlsFingerprint";
    private static final String NAME = "name";
    private static final String PROVIDER_ELEM = "provider";
    private static final String USER_NOT_FOUND_POLICY = "userNotFoundPolicy";
    private static final String USER_UPDATE_POLICY = "userUpdatePolicy";
    private static final String USER_ACTIVATE_POLICY = "userActivatePolicy";
    private static final String DEFAULT_GROUPS = "defaultGroups";
    private static final String DEFAULT_GROUPS_RULES = "defaultGroupsRules";
    private static final String KNOWN_DOMAINS = "knownDomains";
    private static final String AUTO_UPDATE_KNOWN_DOMAINS = "autoAddKnownDomains";

    private static final String REDIRECT_GROUPS = "redirectGroups";
    private static final String JIT_DIRECTORY = "jitDirectory";
    private static final String USER_PROFILE_KEY_MAPPING  = "userProfileKeyMapping";
    private static final String ENABLED = "enabled";
    private static final String USERNAME_ATTRIBUTE = "usernameAttribute";
    private static final String SELECTED_USERNAME_ATTRIBUTE_INFO = "selectedUsernameAttributeInfo";
    private static final String CUSTOM_USERNAME_ATTRIBUTE_NAME = "customUsernameAttributeName";

    /**
     * Milliseconds in a day, 86,400,000, which fits in an int; getRecordedTests multiplies it by
     * three to get the test-record age limit.
     */
    private final static int DAY = 1000 * 60 * 60 * 24;
    private static final String TEST_NOTIFICATIONS_EMAIL = "testNotificationEmailAddresses";
    private static final String USERNAME_POLICY = "usernamePolicy";
    private static final String REDIRECT_POLICY = "redirectPolicy";
    private static final String CERTIFICATE = "certificate";
    private static final String VISIBLE = "visible";
    private static final String HOSTED_DOMAIN = "hostedDomain";
    private static final String SEND_LOGIN_HINT = "sendLoginHint";
    private static final String USER_LOOKUP_ATTRIBUTE = "userLookupAttribute";
    private static final String USER_LOOKUP_TRANSFORM = "userLookupTransform";
    private static final String KIND = "kind";
    private static final String PROTOCOL = "protocol";
    private static final String BASE_URL = "baseURL";
    private static final String SAML_STATE_ID = "samlStateId";
    private static final String CUSTOM_NAME_ATTRIBUTE = "customNameAttribute";
    private static final String CUSTOM_EMAIL_ATTRIBUTE = "customEmailAttribute";
    private static final String REQUESTED_AUTHN_CONTEXT_POLICY = "requestedAuthnContextPolicy";
    private static final String REQUESTED_AUTHN_CONTEXT_COMPARISON = "requestedAuthnContextComparison";
    private static final String AUTHN_CONTEXT_CLASS_REF = "authnContextClassRef";
    private static final String ISSUER_POLICY = "issuerPolicy";
    private static final String ISSUER = "issuer";
    private static final String CREATE_ALL_INCOMING_GROUPS = "createAllIncomingGroups";
    private static final String REMOVE_NON_IDP_GROUPS_FROM_USER = "removeNonIdpGroupsFromUser";
    private static final String MANAGED_GROUP = "managedGroup";
    private static final String AUTO_GROUP = "autoGroup";
    /**
     * The constant's value differs from its name. The stored attribute is the older managed-group
     * flag, which parseIdpProvider also consults as a fallback when no auto-create policy can be
     * read.
     */
    private static final String MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION = "atLeastOneManagedGroupRequiredForJITCreation";
    private static final String AUTO_CREATE_USER_POLICY = "autoCreateUserPolicy";
    /**
     * Holds directory ids as comma-separated longs, written by commaSeparatedLongs.
     */
    private static final String MATCHED_USER_DIRECTORIES = "userDirectories";
    private static final String ALLOW_CREATE = "allowCreate";
    private static final String NAMEID_FORMAT = "nameIdFormat";
    private static final String CUSTOM_NAMEID_FORMAT = "customNameIdFormat";
    /**
     * Plugin-settings keys, not XML attributes. This value and the JSD login flag are also listed
     * in KEYS, but USERNAME_PASSWORD_LOGIN_LINK_ENABLED is not, so getSettings and restoreSettings
     * leave that one out.
     */
    private static final String REDIRECT_CUSTOM_PROGRESS_DELAY = "redirectCustomProgressDelay";
    private static final String USERNAME_PASSWORD_LOGIN_LINK_ENABLED = "usernamePasswordLoginLinkEnabled";

    private static final String LOGIN_ENABLED_FOR_JSD = "loginEnabledForJSD";

    private static final String REGEX_TUPLES = "regexTuples";
    private static final String KNOWN_AUTO_REDIRECT = "knownAutoRedirect";
    private static final String SESSION_IDENTIFICATION_VALIDATION_POLICY = "sessionIdentificationValidationPolicy";
    private static final String AUTO_REFRESH_METADATA_ENABLED = "autoRefreshMetadataEnabled";
    private static final String IDP_GROUPS_ATTRIBUTE = "idpGroupsAttribute";
    private static final String AUTHENTICATED_ANONYMOUS_BROWSING_ENABLED = "authenticatedAnonymousBrowsingEnabled";
    private final static Logger log = LoggerFactory.getLogger(IdpConfManager.class);
    private static final String OIDC_CLIENT_ID = "oidcClientId";
    private static final String OIDC_CLIENT_SECRET = "oidcClientSecret";
    private static final String OIDC_CLIENT_SECRET_EXPIRY = "oidcClientSecretExpiry";
    private static final String OIDC_DISCOVERY_URL = "oidcDiscoveryUrl";
    private static final String OIDC_SCOPES = "oidcScopes";
    private static final String OIDC_ISSUER_ALLOWLIST = "oidcIssuerAllowList";
    /**
     * Source of the home directory under which every saml file of this class is placed.
     */
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;

    /**
     * Global plugin settings holding the state id, the key password and the flags that the getters
     * and setters below manage.
     */
    private final PluginSettings settings;
    private final PluginLicenseManager pluginLicenseManager;
    private final OidcLibWrapper oidcLibWrapper;
    /**
     * Cached snapshot of providers and drafts. The constructor sets it, so it is never null
     * afterwards, and currentState swaps it with compareAndSet when the stored state id moves on.
     */
    private final AtomicReference<ProviderState> state = new AtomicReference<>();
    /**
     * One generator shared by key generation, keystore access and key-password creation.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * The order matters: settings must be assigned before readState, because readState looks up
     * the state id there, and OpenSAML is set up before any certificate or credential work. The
     * first snapshot is built here, so the cached state is never null.
     */
    @Inject
    public IdpConfManager(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            OidcLibWrapper oidcLibWrapper,
            HostAppFactory hostAppFactory
    )
    {
        this.hostApp = hostAppFactory.getInstance();
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.oidcLibWrapper = oidcLibWrapper;
        OpenSamlInit.init();
        this.settings = pluginSettingsFactory.createGlobalSettings();
        readState();
    }

    /**
     * Accepts only a non-null, non-blank id made of letters or digits, at most 20 characters long.
     * For example "idp42" passes, while "idp-42", "" and a 21-character id fail.
     */
    public static boolean isValidIdpId(String id) {
        return Option.of(id)
                .filter(StringUtils::isNotBlank)
                .filter(StringUtils::isAlphanumeric)
                .filter(idStr -> idStr.length() <= IDP_ID_MAX_LENGTH)
                .isDefined();
    }

    /**
     * Returns only the KEYS entries whose stored value is a String; unset keys are left out rather
     * than mapped to null.
     */
    public Map<String, String> getSettings()
    {
        Map<String, String> result = new HashMap<String, String>();
        for (IdpConfManager.KEYS keys : IdpConfManager.KEYS.values()) {
            Object value = this.settings.get(keys.key);
            if (value instanceof String) {
                result.put(keys.key, (String)value);
            }
        }
        return result;
    }

    /**
     * Clears every KEYS entry first, so a key that props lacks ends up unset instead of keeping
     * its old value. The new state id written afterwards replaces any id that props brought along,
     * and currentState then reloads providers and drafts to match.
     */
    public void restoreSettings(Properties props)
    {
        for (IdpConfManager.KEYS keys : IdpConfManager.KEYS.values()) {
            this.settings.remove(keys.key);
        }
        for (IdpConfManager.KEYS keys : IdpConfManager.KEYS.values()) {
            String value = props.getProperty(keys.key);
            if (value != null) {
                this.settings.put(keys.key, value);
            }
        }
        updateStateId();
        currentState();
    }

    /**
     * Rebuilds the snapshot from disk unconditionally, unlike currentState, which reloads only
     * when the state id has changed.
     */
    public void readState() {
        this.state.set(readState(currentStateId()));
    }

    /**
     * Null until the first write has stored an id; ProviderState.isCurrent treats null as a valid
     * state.
     */
    private String currentStateId() {
        return (String) this.settings.get(IdpConfManager.KEYS.SAML_STATE_ID.key);
    }

    /**
     * A new random UUID makes every cached snapshot tagged with the old id stale, including those
     * of other readers of the same settings.
     */
    private void updateStateId() {
        String nextId = UUID.randomUUID().toString();
        this.settings.put(IdpConfManager.KEYS.SAML_STATE_ID.key, nextId);
    }

    /**
     * The id is read before the files are loaded. If a write lands during the load, the snapshot
     * keeps the older id, and the next currentState notices the mismatch and loads again.
     */
    private ProviderState readState(String stateId) {
        return new ProviderState(stateId, readIdpConfigurations(), readDrafts());
    }

    public Collection<IdpConfiguration> getIdentityProviders() {
        return currentState().getIdpConfigurations();
    }

    public Collection<JSONObject> getDrafts() {
        return currentState().getDrafts();
    }

    /**
     * Compares the cached snapshot's id with the stored one and reloads on a mismatch. If
     * compareAndSet fails, another thread has already installed a snapshot, and that one is
     * returned without a further check.
     */
    private ProviderState currentState() {
        ProviderState cachedState = this.state.get();
        String currentStateId = currentStateId();
        if (!cachedState.isCurrent(currentStateId)) {
            // update state, may be updated by another thread
            ProviderState nextState = readState(currentStateId);
            if (this.state.compareAndSet(cachedState, nextState)) {
                // update successful, return updated state
                return nextState;
            } else {
                // another thread updated the state in the meantime
                return this.state.get();
            }
        }
        return cachedState;
    }

    /**
     * A missing providers folder, or one that cannot be listed, gives an empty list. Only
     * subfolders that contain a provider.xml are read. A file that fails to parse, for example
     * because of an unknown enum name, is logged and skipped so the other providers still load.
     * The result is sorted by name.
     */
    private Collection<IdpConfiguration> readIdpConfigurations() {
        final File providersDir = getProvidersDirectory();
        if (!providersDir.exists()) {
            return Collections.emptyList();
        }
        final File [] providerDirs = providersDir.listFiles(file -> file.isDirectory() && getProviderXmlFile(file).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }
        List<IdpConfiguration> configurations = new ArrayList<>();
        for (File providerDir : providerDirs) {
            File providerXmlFile = getProviderXmlFile(providerDir);
            try {
                IdpConfiguration provider = parseIdpProvider(providerXmlFile);
                configurations.add(provider);
            } catch (Exception e) {
                log.error("Exception parsing provider xml file: " + providerXmlFile.getAbsolutePath(), e);
            }
        }
        configurations.sort(Comparator.comparing(IdpConfiguration::getName));
        return configurations;
    }

    /**
     * Lists subfolders of the drafts folder that hold a provider_draft.json, in the order the file
     * system returns them. A file that cannot be parsed, or that lacks commonWizardState, is
     * logged and skipped.
     */
    private Collection<JSONObject> readDrafts() {
        final File draftsDir = getDraftsDirectory();
        if (!draftsDir.exists()) {
            return Collections.emptyList();
        }
        final File [] providerDirs = draftsDir.listFiles(file -> file.isDirectory() && getDraftFile(file).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }
        List<JSONObject> drafts = new ArrayList<>();
        for (File providerDir : providerDirs) {
            File draftFile = getDraftFile(providerDir);
            try {
                InputStream is = new FileInputStream(draftFile);
                String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                JSONObject draft = new JSONObject(jsonText);
                // A draft is shown only while commonWizardState.submitStatus is non-empty and not
                // "submitted". For example "pending" is shown, while "" and "submitted" are
                // hidden.
                final boolean shouldShowDraft = Option.of(draft.getJSONObject("commonWizardState"))
                        .map(json -> json.optString("submitStatus"))
                        .filter(StringUtils::isNotEmpty)
                        .filter(status -> !status.equals("submitted"))
                        .isDefined();
                if (shouldShowDraft) {
                    drafts.add(draft);
                }
            } catch (Exception e) {
                log.error("Exception parsing draft json file: " + draftFile.getAbsolutePath(), e);
            }
        }
        return drafts;
    }

    /**
     * Fixed file name inside each provider folder; persistProviderDocument renames its temp file
     * to this path.
     */
    private File getProviderXmlFile(File providerDir) {
        return new File(providerDir, "provider.xml");
    }

    /**
     * Same name that addDraft writes inside a draft folder.
     */
    private File getDraftFile(File providerDir) {
        return new File(providerDir, "provider_draft.json");
    }

    /**
     * Builds a SamlIdpConfiguration or an OidcIdpConfiguration from one provider.xml. Most
     * attributes fall back to a default when empty, but a non-empty unknown enum name makes
     * valueOf throw, and readIdpConfigurations then skips this provider. The id comes from the
     * folder name, not from the XML.
     */
    private IdpConfiguration parseIdpProvider(File providerFile) {
        Document doc = SamlXmlParser.parseProviderDocument(providerFile);
        Element element = doc.getDocumentElement();

        String name = element.getAttribute(NAME);

        String idpURL = element.getAttribute(IDP_URL);

        // Missing or malformed JSON yields an empty map.
        Map<String, String> userProfileKeyMapping = JsonMapping.Read.stringMapFromJson(element.getAttribute(USER_PROFILE_KEY_MAPPING)).getOrElse(HashMap::new);

        // DOM getAttribute returns an empty string for a missing attribute, so the value here is
        // empty rather than null.
        String mfaAttribute = Option.of(element.getAttribute(MFA_ATTRIBUTE)).getOrElse("");

        // Boolean.parseBoolean is true only for "true" in any case; empty or other text gives
        // false.
        boolean mfaRequired = Option.of(element.getAttribute(MFA_REQUIRED))
                .toTry()
                .mapTry(Boolean::parseBoolean)
                .getOrElse(false);

        // A blank attribute keeps the REJECT default.
        String userNotFoundPolicyName = element.getAttribute(USER_NOT_FOUND_POLICY);
        IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;
        if (StringUtils.isNotBlank(userNotFoundPolicyName)) {
            userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.valueOf(userNotFoundPolicyName);
        }

        String userUpdatePolicyName = element.getAttribute(USER_UPDATE_POLICY);
        IdpConfiguration.UserUpdatePolicy userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.NONE;
        if (StringUtils.isNotBlank(userUpdatePolicyName)) {
            userUpdatePolicy = IdpConfiguration.UserUpdatePolicy.valueOf(userUpdatePolicyName);
        }

        String autoCreateUserPolicyName = element.getAttribute(AUTO_CREATE_USER_POLICY);
        // The stored text is first tried as an enum constant. If that fails, for example because
        // the attribute is empty, the older flag decides: "true" gives ANY_GROUP and anything else
        // gives ALWAYS.
        IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy = Try.of(() -> IdpConfiguration.AutoCreateUserPolicy.valueOf(autoCreateUserPolicyName))
                .getOrElse(() -> Try.of(() -> Boolean.parseBoolean(element.getAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION))
                        ? IdpConfiguration.AutoCreateUserPolicy.ANY_GROUP : IdpConfiguration.AutoCreateUserPolicy.ALWAYS
                ).getOrElse(IdpConfiguration.AutoCreateUserPolicy.ALWAYS));

        String userActivatePolicyName = element.getAttribute(USER_ACTIVATE_POLICY);
        IdpConfiguration.UserActivatePolicy userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;
        if (StringUtils.isNotBlank(userActivatePolicyName)) {
            userActivatePolicy = IdpConfiguration.UserActivatePolicy.valueOf(userActivatePolicyName);
        }

        String customUsernameAttributeName = element.getAttribute(CUSTOM_USERNAME_ATTRIBUTE_NAME);

        // Default groups and their rules; the rules come from JSON, and malformed JSON gives an
        // empty map.
        Set<String> defaultGroups = SamlXmlParser.parseSet(element.getAttribute(DEFAULT_GROUPS));
        Map<String, String> defaultGroupsRules = JsonMapping.Read.stringMapFromJson(element.getAttribute(DEFAULT_GROUPS_RULES)).getOrElse(new HashMap<>());

        LinkedHashSet<String> knownDomains = SamlXmlParser.parseSet(element.getAttribute(KNOWN_DOMAINS));
        // Only the exact lowercase text "true" turns this on.
        boolean autoUpdateKnownDomains = "true".equals(element.getAttribute(AUTO_UPDATE_KNOWN_DOMAINS));

        Set<String> redirectGroups = SamlXmlParser.parseSet(element.getAttribute(REDIRECT_GROUPS));

        String metadataURL = element.getAttribute(METADATA_URL);

        String tlsFingerprint = element.getAttribute(TLS_FINGERPRINT);

        // The id is taken from the folder name, so renaming a provider's folder changes its id.
        final String id = providerFile.getParentFile().getName();
        // Defaults to enabled; only the exact text "false" disables the provider.
        final boolean enabled = !"false".equals(element.getAttribute(ENABLED));
        final boolean singleLogoutEnabled = Boolean.parseBoolean(element.getAttribute(SINGLE_LOGOUT_ENABLED));
        final String singleLogoutserviceURL = element.getAttribute(SINGLE_LOGOUT_SERVICE_URL);
        final String singleLogoutReturnURL = element.getAttribute(SINGLE_LOGOUT_RETURN_URL);

        final boolean authenticatedAnonymousBrowsingEnabled = Boolean.parseBoolean(element.getAttribute(AUTHENTICATED_ANONYMOUS_BROWSING_ENABLED));

        // A blank attribute gives null, which persistProvider also produces by leaving the
        // attribute out when the policy is the default.
        final SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy = Optional
                .ofNullable(element.getAttribute(SESSION_IDENTIFICATION_VALIDATION_POLICY))
                .filter(StringUtils::isNotBlank)
                .map(SAMLSessionIdentification.ValidationPolicy::valueOf)
                .orElse(null);
        // An empty value becomes null, so persistProvider leaves the attribute out when saving it
        // again.
        String notificationEmails = element.getAttribute(TEST_NOTIFICATIONS_EMAIL);
        if (notificationEmails.isEmpty()) {
            notificationEmails = null;
        }
        // A blank value means ANY.
        String usernamePolicyName = element.getAttribute(USERNAME_POLICY);
        IdpConfiguration.UsernamePolicy usernamePolicy;
        if (StringUtils.isBlank(usernamePolicyName)) {
            usernamePolicy = IdpConfiguration.UsernamePolicy.ANY;
        } else {
            usernamePolicy = IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyName);
        }
        // A missing attribute comes back as "", and Boolean.valueOf("") is false.
        boolean encryptedAssertionsRequired = Optional.ofNullable(element.getAttribute(ENCRYPTED_ASSERTIONS_REQUIRED))
                .map(Boolean::valueOf).orElse(false);

        boolean usePostBinding = Optional.ofNullable(element.getAttribute(USE_POST_BINDING))
                .map(Boolean::valueOf).orElse(false);

        // getElementsByTagName finds certificate elements at any depth; each text content is
        // decoded from base64 to DER bytes.
        List<byte[]> certs = new ArrayList<>();
        NodeList certList = element.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < certList.getLength(); i++) {
            Element certE = (Element) certList.item(i);
            certs.add(Base64.decodeBase64(certE.getTextContent()));
        }
        boolean visible = "true".equals(element.getAttribute(VISIBLE));
        boolean hostedDomain = "true".equals(element.getAttribute(HOSTED_DOMAIN));
        // Defaults to sending the login hint unless the text is exactly "false"; visible and
        // hostedDomain default the other way.
        boolean sendLoginHint = !"false".equals(element.getAttribute(SEND_LOGIN_HINT));
        String userLookupVal = element.getAttribute(USER_LOOKUP_ATTRIBUTE);
        IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
        if (!userLookupVal.isEmpty()) {
            userLookupAttribute = IdpConfiguration.UserLookupAttribute.valueOf(userLookupVal);
        }
        String userLookupTransformVal = element.getAttribute(USER_LOOKUP_TRANSFORM);
        IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.NONE;
        if (!userLookupTransformVal.isEmpty()) {
            userLookupTransform = IdpConfiguration.UserLookupTransform.valueOf(userLookupTransformVal);
        }

        // Unlike the other enums, a blank or unknown kind does not reject the provider: Try
        // catches the valueOf failure and GENERIC is used.
        IdpConfiguration.Kind kind = Try.of(() -> element.getAttribute(KIND)).filter(StringUtils::isNotBlank)
                .mapTry(IdpConfiguration.Kind::valueOf)
                .getOrElse(IdpConfiguration.Kind.GENERIC);
        IdpConfiguration.SSOProtocol protocol = IdpConfiguration.SSOProtocol.SAML;
        String protocolAttr = element.getAttribute(PROTOCOL);
        if (!protocolAttr.isEmpty()) {
            protocol = IdpConfiguration.SSOProtocol.valueOf(protocolAttr);
        }
        // An empty attribute means ALL. The legacy MANUAL value is mapped on read: with known
        // domains such as "a.com" it becomes KNOWN_DOMAIN, and with none it becomes
        // USER_DIRECTORY.
        IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.ALL;
        String redirectPolicyVal = element.getAttribute(REDIRECT_POLICY);
        if (!redirectPolicyVal.isEmpty()) {
            redirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(redirectPolicyVal);

            // Support old manual configuration redirect policy
            if (redirectPolicy == IdpConfiguration.RedirectPolicy.MANUAL) {
                if (!knownDomains.isEmpty()) {
                    redirectPolicy = IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN;
                } else {
                    redirectPolicy = IdpConfiguration.RedirectPolicy.USER_DIRECTORY;
                }
            }
        }
        String customNameAttribute = element.getAttribute(CUSTOM_NAME_ATTRIBUTE);
        String customEmailAttribute = element.getAttribute(CUSTOM_EMAIL_ATTRIBUTE);
        // EXACT stays in place unless a policy is stored and a comparison is stored with it.
        SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.EXACT;
        String authnContextClassRef = element.getAttribute(AUTHN_CONTEXT_CLASS_REF);

        SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy;
        String requestedAuthnContextPolicyVal = element.getAttribute(REQUESTED_AUTHN_CONTEXT_POLICY);
        // With no stored policy, any stored class reference is overridden by the SAML
        // PasswordProtectedTransport context class and the policy becomes CUSTOM.
        if (requestedAuthnContextPolicyVal.isEmpty()) {
            requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.CUSTOM;
            authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

            // Azure AD defaults to not sending a requested authn context
            if (kind == IdpConfiguration.Kind.AZURE_AD) {
                requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.DO_NOT_SEND;
            }
        }
        else {
            requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.valueOf(requestedAuthnContextPolicyVal);
            final String requestedAuthnContextComparisonVal = element.getAttribute(REQUESTED_AUTHN_CONTEXT_COMPARISON);
            if (!requestedAuthnContextComparisonVal.isEmpty()) {
                requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.valueOf(requestedAuthnContextComparisonVal);
            }
            // A stored policy with an empty class reference also falls back to
            // PasswordProtectedTransport.
            if (authnContextClassRef.isEmpty()) {
                authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
            }
        }

        SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.DEFAULT;
        String issuerPolicyVal = element.getAttribute(ISSUER_POLICY);
        if (!issuerPolicyVal.isEmpty()) {
            issuerPolicy = SamlIdpConfiguration.IssuerPolicy.valueOf(issuerPolicyVal);
        }
        // An empty issuer becomes null, which persistProvider skips when writing.
        String issuer = element.getAttribute(ISSUER);
        if (issuer.isEmpty()) {
            issuer = null;
        }
        // Empty attributes mean TRUE for allow-create and DEFAULT for the NameID format.
        IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.TRUE;
        String allowCreateVal = element.getAttribute(ALLOW_CREATE);
        if (!allowCreateVal.isEmpty()) {
            allowCreate = IdpConfiguration.AllowCreate.valueOf(allowCreateVal);
        }
        IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.DEFAULT;
        String nameIdFormatVal = element.getAttribute(NAMEID_FORMAT);
        if (!nameIdFormatVal.isEmpty()) {
            nameIdFormat = IdpConfiguration.NameIdFormat.valueOf(nameIdFormatVal);
        }
        String customNameIdFormat = element.getAttribute(CUSTOM_NAMEID_FORMAT);

        // Boolean.valueOf compares with "true" ignoring case; a missing attribute reads as "" and
        // gives false.
        final boolean createAllIncomingGroups = Option.of(element.getAttribute(CREATE_ALL_INCOMING_GROUPS))
                .map(Boolean::valueOf)
                .getOrElse(false);

        final boolean removeNonIdpGroupsFromUser = Option.of(element.getAttribute(REMOVE_NON_IDP_GROUPS_FROM_USER))
                .map(Boolean::valueOf)
                .getOrElse(false);

        final boolean autoRefreshMetadataEnabled = Option.of(element.getAttribute(AUTO_REFRESH_METADATA_ENABLED))
                .map(Boolean::valueOf)
                .getOrElse(false);

        // Managed and auto groups come from child elements, and the values of the map returned by
        // parseGroups are copied in that map's iteration order.
        List<ManagedGroup> managedGroups = new ArrayList<>(
                SamlXmlParser.parseGroups(element.getElementsByTagName(MANAGED_GROUP)).values()
        );

        List<ManagedGroup> autoGroups = new ArrayList<>(
                SamlXmlParser.parseGroups(element.getElementsByTagName(AUTO_GROUP)).values()
        );

        // The same legacy attribute used as the auto-create fallback above, kept as its own field;
        // empty means false.
        boolean atLeastOneManagedGroupRequiredForJITCreation = false;
        String atLeastOneManagedGroupRequiredVal = element.getAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION);
        if (!atLeastOneManagedGroupRequiredVal.isEmpty()) {
            atLeastOneManagedGroupRequiredForJITCreation = Boolean.parseBoolean(atLeastOneManagedGroupRequiredVal);
        }

        // A TreeSet keeps directory ids sorted in ascending order.
        Set<Long> matchedUserDirectoryIds = new TreeSet<>(SamlXmlParser.parseLongSet(element.getAttribute(MATCHED_USER_DIRECTORIES)));

        // defaults to true unless explicitly disabled
        boolean knownAutoRedirect = !"false".equals(element.getAttribute(KNOWN_AUTO_REDIRECT));

        // Only the first regexTuples element is used, and its child nodes are parsed into pattern
        // and replacement pairs.
        NodeList regexTuplesNodeList = element.getElementsByTagName(REGEX_TUPLES);

        List<Pair<String, String>> regexTuples = new ArrayList<>();

        if (regexTuplesNodeList != null) {
            Node tuplesNode = element.getElementsByTagName(REGEX_TUPLES).item(0);

            if (tuplesNode != null) {
                NodeList tupleNodeList = tuplesNode.getChildNodes();
                regexTuples = SamlXmlParser.parseRegexTuples(tupleNodeList);
            }
        }

        // Set only when the attribute is all digits. For example "12" gives 12, while "-1" or
        // "abc" give empty, because isNumeric rejects the sign.
        final Optional<Long> jitDirectory;
        if (StringUtils.isNotBlank(element.getAttribute(JIT_DIRECTORY)) && StringUtils.isNumeric(element.getAttribute(JIT_DIRECTORY))) {
            jitDirectory = Optional.of(Long.valueOf(element.getAttribute(JIT_DIRECTORY)));
        } else {
            jitDirectory = Optional.empty();
        }

        String selectedUsernameAttributeInfo = element.getAttribute(SELECTED_USERNAME_ATTRIBUTE_INFO);

        // Split on commas without trimming, with empty pieces dropped. For example "a,,b" gives
        // {a, b}, "" gives an empty set, and "a, b" keeps " b" with its space; persistProvider
        // joins with a bare comma, so its own output reads back unchanged.
        Set<String> idpGroupsAttributes = new HashSet<>(Arrays.asList(element.getAttribute(IDP_GROUPS_ATTRIBUTE).split(",")));
        idpGroupsAttributes.removeIf(it -> StringUtils.equals(it, ""));

        // The OIDC branch. The expiry attribute must hold a long, because Long.parseLong throws on
        // an empty value, and the provider is then skipped by readIdpConfigurations.
        if (protocol == IdpConfiguration.SSOProtocol.OIDC) {
            final String clientId = element.getAttribute(OIDC_CLIENT_ID);
            final String clientSecret = element.getAttribute(OIDC_CLIENT_SECRET);
            final Long clientSecretExpiry = Long.parseLong(element.getAttribute(OIDC_CLIENT_SECRET_EXPIRY));
            final String discoveryUrl = element.getAttribute(OIDC_DISCOVERY_URL);
            // Whitespace is stripped before splitting because commaSeparated writes ", ".
            // StringUtils.split drops empty pieces, so "a.com, b.com" gives ["a.com", "b.com"].
            final String[] issuerAllowList = Try.of(() -> element.getAttribute(OIDC_ISSUER_ALLOWLIST))
                    .mapTry(StringUtils::deleteWhitespace)
                    .mapTry(allowListAsStr -> StringUtils.split(allowListAsStr, ","))
                    .getOrElse(new String[]{});

            // The default username attribute depends on the kind; a non-blank stored name
            // overrides it.
            IdpConfiguration.UsernameAttribute usernameAttribute = kind.getDefaultUsernameAttribute(IdpConfiguration.SSOProtocol.OIDC);
            String usernameAttributeValue = element.getAttribute(USERNAME_ATTRIBUTE);
            if (StringUtils.isNotBlank(usernameAttributeValue)) {
                usernameAttribute = IdpConfiguration.UsernameAttribute.valueOf(usernameAttributeValue);
            }

            boolean shouldDoUpdate = false;
            final Set<String> scopes;
            // Migrates a provider saved without a scopes attribute. Discovery supplies the scopes
            // the provider advertises, and the fixed upgrade list is cut down to those. For
            // example, advertised [openid, email, offline_access] gives {openid, email}. If the
            // provider advertises none, the full list is used, and if data creation or discovery
            // fails, the scopes stay empty.
            if (!element.hasAttribute(OIDC_SCOPES)) {
                // Migrations
                Set<String> migrationScopes = new HashSet<>();
                Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(io.vavr.collection.HashMap.of(
                        "discovery_url", discoveryUrl,
                        "workaround", kind
                ));
                if (maybeOidcData.isLeft()) {
                    log.error(ErrorUtils.createErrorMessage(
                            "KSSO-811AXICDRJ",
                            "Failed to run OIDC while parsing IdP: " + maybeOidcData.getLeft()
                    ));
                } else {
                    OidcData oidcData = maybeOidcData.get();
                    Either<String, OidcData> maybeDiscovery = oidcLibWrapper.discover(oidcData);
                    if (maybeDiscovery.isLeft()) {
                        log.error(ErrorUtils.createErrorMessage(
                                "KSSO-Z5BGY9CVOF",
                                "Failed to perform discovery while parsing IdP: " + maybeDiscovery.getLeft()
                        ));
                    } else {
                        oidcData = maybeDiscovery.get();

                        final io.vavr.collection.List<String> scopesSupported = oidcData.getScopesSupported();
                        final io.vavr.collection.HashSet<String> upgradeScopes = io.vavr.collection.HashSet.of("openid", "address", "email", "profile", "phone", "name", "groups", "read:user", "user:email");

                        if (scopesSupported.isEmpty()) {
                            migrationScopes = upgradeScopes.toJavaSet();
                        } else {
                            migrationScopes = upgradeScopes
                                    .filter(scopesSupported::contains)
                                    .toJavaSet();
                        }
                    }
                }

                scopes = migrationScopes;
                // Set even when discovery failed, so the scopes attribute is written and the
                // migration runs only once per provider.
                shouldDoUpdate = true;
            } else {
                scopes = SamlXmlParser.parseSet(element.getAttribute(OIDC_SCOPES));
            }
            OidcIdpConfiguration configuration = new OidcIdpConfiguration(
                    mfaRequired,
                    mfaAttribute,
                    defaultGroups,
                    defaultGroupsRules,
                    autoUpdateKnownDomains,
                    customEmailAttribute,
                    customNameAttribute,
                    customUsernameAttributeName,
                    enabled,
                    id,
                    jitDirectory,
                    kind,
                    knownDomains,
                    knownAutoRedirect,
                    createAllIncomingGroups,
                    removeNonIdpGroupsFromUser,
                    managedGroups,
                    autoGroups,
                    atLeastOneManagedGroupRequiredForJITCreation,
                    matchedUserDirectoryIds,
                    name,
                    notificationEmails,
                    redirectGroups,
                    redirectPolicy,
                    regexTuples,
                    singleLogoutEnabled,
                    singleLogoutReturnURL,
                    userActivatePolicy,
                    userLookupAttribute,
                    userLookupTransform,
                    usernameAttribute,
                    usernamePolicy,
                    userNotFoundPolicy,
                    userUpdatePolicy,
                    autoCreateUserPolicy,
                    visible,
                    hostedDomain,
                    selectedUsernameAttributeInfo,
                    idpGroupsAttributes,
                    userProfileKeyMapping,
                    sendLoginHint,
                    authenticatedAnonymousBrowsingEnabled,
                    clientId,
                    clientSecret,
                    clientSecretExpiry,
                    discoveryUrl,
                    scopes,
                    issuerAllowList
            );
            // Writing during a read saves provider.xml and changes the state id, so the snapshot
            // being built is already stale. The next currentState reloads it, and the file then
            // has a scopes attribute, so discovery does not run again.
            if (shouldDoUpdate) {
                this.updateIdpConfiguration(configuration);
            }
            return configuration;
        }

        // SAML branch, which is also taken for any protocol other than OIDC; the username
        // attribute defaults to the value for SAML.
        IdpConfiguration.UsernameAttribute usernameAttribute = kind.getDefaultUsernameAttribute(IdpConfiguration.SSOProtocol.SAML);
        String usernameAttributeValue = element.getAttribute(USERNAME_ATTRIBUTE);
        if (StringUtils.isNotBlank(usernameAttributeValue)) {
            usernameAttribute = IdpConfiguration.UsernameAttribute.valueOf(usernameAttributeValue);
        }

        return new SamlIdpConfiguration(
                mfaRequired,
                mfaAttribute,
                allowCreate,
                defaultGroups,
                defaultGroupsRules,
                autoUpdateKnownDomains,
                customEmailAttribute,
                customNameAttribute,
                customUsernameAttributeName,
                enabled,
                id,
                jitDirectory,
                kind,
                knownDomains,
                knownAutoRedirect,
                createAllIncomingGroups,
                removeNonIdpGroupsFromUser,
                managedGroups,
                autoGroups,
                atLeastOneManagedGroupRequiredForJITCreation,
                matchedUserDirectoryIds,
                name,
                notificationEmails,
                redirectGroups,
                redirectPolicy,
                regexTuples,
                singleLogoutEnabled,
                userActivatePolicy,
                userLookupAttribute,
                userLookupTransform,
                usernameAttribute,
                usernamePolicy,
                userNotFoundPolicy,
                userUpdatePolicy,
                autoCreateUserPolicy,
                visible,
                hostedDomain,
                selectedUsernameAttributeInfo,
                idpGroupsAttributes,
                userProfileKeyMapping,
                sendLoginHint,
                authenticatedAnonymousBrowsingEnabled,
                authnContextClassRef,
                customNameIdFormat,
                encryptedAssertionsRequired,
                usePostBinding,
                idpURL,
                issuer,
                issuerPolicy,
                metadataURL,
                nameIdFormat,
                sessionIdentificationValidationPolicy,
                certs,
                singleLogoutserviceURL,
                singleLogoutReturnURL,
                tlsFingerprint,
                requestedAuthnContextComparison,
                requestedAuthnContextPolicy,
                autoRefreshMetadataEnabled
        );
    }

    /**
     * The providers folder under saml; a provider's id is the name of its subfolder here.
     */
    public File getProvidersDirectory() {
        return new File(getSamlDirectory(), "providers");
    }

    public File getDraftsDirectory() {
        return new File(getSamlDirectory(), "drafts");
    }

    /**
     * Every file this class manages lives below this folder in the host home directory.
     */
    private File getSamlDirectory() {
        return new File(hostApp.getHomeDirectory(), "saml");
    }

    /**
     * Makes sure a usable active signing key exists before the provider is stored. The provider
     * name is passed on as the server name used for the certificate that a new key receives.
     */
    public void addIdpConfiguration(IdpConfiguration config)
    {
        String id = config.getId();
        ensureKeysExist(config.getName());

        File dir = getProviderDirectory(id);
        dir.mkdirs();

        persistProvider(config);
    }

    /**
     * Also creates the folder, so it works for a provider never saved before, but unlike
     * addIdpConfiguration it does not create a signing key.
     */
    public void updateIdpConfiguration(IdpConfiguration config) {
        File dir = getProviderDirectory(config.getId());
        dir.mkdirs();
        persistProvider(config);
    }

    /**
     * 32 random bytes, passed through Fingerprint.sha1Fingerprint, give the text used as the
     * keystore password.
     */
    String generateSamlPrivateKeyPassword()
    {
        byte [] passwordBytes = new byte[32];
        this.secureRandom.nextBytes(passwordBytes);
        return Fingerprint.sha1Fingerprint(passwordBytes);
    }

    /**
     * Falls back to 2 when the setting is unset or not an integer; a null value makes parseInt
     * throw, which is caught.
     */
    int getRedirectProgressDelay() {
        try {
            return Integer.parseInt((String)settings.get(REDIRECT_CUSTOM_PROGRESS_DELAY));
        }
        catch (Exception e) {
            return 2;
        }
    }

    /**
     * Text that is not an integer is stored as "2", so the getter then reads 2. For example "abc"
     * stores "2", and "5" stores "5".
     */
    void setRedirectProgressDelay(String delaySeconds) {
        int savedSeconds;
        try {
            savedSeconds = Integer.parseInt(delaySeconds);
        }
        catch (Exception e) {
            savedSeconds = 2;
        }

        settings.put(REDIRECT_CUSTOM_PROGRESS_DELAY, ""+savedSeconds);
    }

    /**
     * Defaults to false when unset.
     */
    boolean getUsernamePasswordLinkEnabled() {
        try {
            if (settings.get(USERNAME_PASSWORD_LOGIN_LINK_ENABLED) == null) {
                return false;
            }
            return Boolean.parseBoolean((String) settings.get(USERNAME_PASSWORD_LOGIN_LINK_ENABLED));
        }
        catch (Exception e) {
            return false;
        }
    }

    void setUsernamePasswordLinkEnabled(boolean value) {
        settings.put(USERNAME_PASSWORD_LOGIN_LINK_ENABLED, ""+value);
    }

    /**
     * Defaults to true; only a stored text other than "true" (ignoring case) turns it off.
     */
    boolean getLoginEnabledForJSD() {
        boolean returnValue = true;
        try {
            if (settings.get(LOGIN_ENABLED_FOR_JSD) != null) {
                returnValue = Boolean.parseBoolean((String) settings.get(LOGIN_ENABLED_FOR_JSD));
            }
        }
        catch (Exception e) {}
        return returnValue;
    }

    void setLoginEnabledForJSD(boolean value) {
        settings.put(LOGIN_ENABLED_FOR_JSD, ""+value);
    }

    /**
     * Null until a password has been stored; key generation and credential loading then run with a
     * null password.
     */
    String getSamlPrivateKeyPassword()
    {
        return (String) settings.get(IdpConfManager.KEYS.SAML_PRIVATE_KEY_PASSWORD.key);
    }

    void setSamlPrivateKeyPassword(String samlPrivateKeyPassword)
    {
        settings.put(IdpConfManager.KEYS.SAML_PRIVATE_KEY_PASSWORD.key, samlPrivateKeyPassword);
    }

    /**
     * Only when no usable active key exists is a key generated and made active at once, so an
     * existing active key is never replaced here.
     */
    void ensureKeysExist(String serverName)
    {
        if (!isActiveSigningKeyDefined()) {
            String id = generateKeyFile(serverName);

            promoteActiveCertificate(id);
        }
    }

     /**
      * Generates a key without promoting it, so it shows up in getStandbyCertificates until
      * promoteActiveCertificate is called with its id.
      */
     void addStandbyKey(String serverName)
     {
         generateKeyFile(serverName);
     }

    /**
     * Lists keystores whose file name does not start with the active fingerprint, and skips any
     * that fail to parse after logging them. The result is sorted by notBefore with the newest
     * first. With no active key defined, the list is empty.
     */
    List<X509Certificate> getStandbyCertificates() {
        if (isActiveSigningKeyDefined()) {
            String active = getActiveSigningKeyShaId();

            File[] files = getSigningKeysDirectory().listFiles(pathname -> pathname.getName().endsWith(".jks") && !pathname.getName().startsWith(active));
            if (files != null && files.length > 0) {
                List<X509Certificate> certs = new ArrayList<>();
                for (File file : files) {
                    try {
                        X509Certificate cert = parseCert(new SamlKeyGenerator(secureRandom)
                                .getSigningCertificate(file));
                        certs.add(cert);
                    } catch (Exception e) {
                        log.error("Exception parsing certificate file: " + file, e);
                    }
                }
                certs.sort((o1, o2) -> o2.getNotBefore().compareTo(o1.getNotBefore()));
                return certs;
            }
        }
        return Collections.emptyList();
    }


    /**
     * The id is written to a temp file first and then moved over the marker, so the marker is
     * replaced only once its new content has been fully written.
     */
    void promoteActiveCertificate(String id) {
        try {
            File activeSigningKeyFile = getActiveSigningKeyMarkerFile();
            File temp = new File(getSigningKeysDirectory(), ".temp");
            FileUtils.writeStringToFile(temp, id);

            renameFile(temp, activeSigningKeyFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Deletes by fingerprint id without checking the marker. Deleting the active id leaves the
     * marker naming a missing file, and isActiveSigningKeyDefined then returns false.
     */
    void deleteCertificate(String id) {
        new File(getSigningKeysDirectory(), id+".jks").delete();
    }

    /**
     * The keystore is protected with the stored password and holds a certificate under the alias
     * "myCert". Its SHA-256 fingerprint names the file and is returned, so that it can be written
     * to the marker.
     */
    private String generateKeyFile(String serverName)
     {
         try {
             SamlKeyGenerator samlKeyGenerator = new SamlKeyGenerator(this.secureRandom);

             KeyStore keyStore = samlKeyGenerator.generateKeyStore(serverName, getSamlPrivateKeyPassword());

             String sha256 = Fingerprint.sha256Fingerprint(keyStore.getCertificate("myCert").getEncoded());
             File keyFile = new File(getSigningKeysDirectory(), sha256 + ".jks");
             samlKeyGenerator.writeKeyStore(keyFile, keyStore);
             return sha256;
         } catch (CertificateEncodingException | KeyStoreException e) {
             throw new RuntimeException(e);
         }
     }

    /**
     * Reads the marker on every call; if the marker is missing, getActiveSigningKeyShaId throws a
     * RuntimeException.
     */
    private File getActiveSigningKeyFile()
    {
        return new File(getSigningKeysDirectory(), getActiveSigningKeyShaId()+".jks");
    }

    /**
     * All three must hold: the marker exists, the keystore it names exists, and the signing
     * certificate can be read from that keystore. A parse failure is logged and counts as no key.
     */
    public boolean isActiveSigningKeyDefined()
    {
        File markerFile = getActiveSigningKeyMarkerFile();
        if (!markerFile.exists()) {
            return false;
        }
        File activeSigningKeyFile = getActiveSigningKeyFile(getActiveSigningKeyShaId());
        if (!activeSigningKeyFile.exists()) {
            return false;
        }
        try {
            getSigningCert(); //Assert that we can parse key
            return true;
        } catch (Exception e) {
            log.error("Exception parsing signing key file: " + activeSigningKeyFile.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * trim removes any newline or spaces around the id, which would otherwise end up in the .jks
     * file name.
     */
    private String getActiveSigningKeyShaId() {
        try {
            return FileUtils.readFileToString(getActiveSigningKeyMarkerFile()).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getActiveSigningKeyMarkerFile() {
        return new File(getSigningKeysDirectory(), "activekey-sha256.txt");
    }

    private File getActiveSigningKeyFile(String sha256) {
        return new File(getSigningKeysDirectory(), sha256 + ".jks");
    }

     public File getSigningKeysDirectory()
     {
         return new File(getSamlDirectory(), "keys");
     }

    private File getProviderDirectory(String uid)
    {
        File providersDirectory = getProvidersDirectory();
        return new File(providersDirectory, uid);
    }

    /**
     * Builds a new document from the config alone, so attributes that the config does not supply
     * are not carried over from the old file. Common attributes are written first, then the ones
     * specific to the protocol through ifSaml or ifOidc, and the result goes through
     * persistProviderDocument.
     */
    private void persistProvider(IdpConfiguration config) {
        File providerDir = getProviderDirectory(config.getId());

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            Document document = documentBuilderFactory.newDocumentBuilder().newDocument();
            Element provider = document.createElement(PROVIDER_ELEM);

            provider.setAttribute(MFA_ATTRIBUTE, config.getMfaAttribute());
            provider.setAttribute(MFA_REQUIRED, Boolean.toString(config.mfaRequired()));
            provider.setAttribute(KIND, config.getKind().name());
            provider.setAttribute(PROTOCOL, config.getProtocol().toString());
            provider.setAttribute(NAME, config.getName());
            provider.setAttribute(USER_NOT_FOUND_POLICY, config.getUserNotFoundPolicy().name());
            provider.setAttribute(USER_UPDATE_POLICY, config.getUserUpdatePolicy().name());
            provider.setAttribute(USER_ACTIVATE_POLICY, config.getUserActivatePolicy().name());
            provider.setAttribute(USERNAME_ATTRIBUTE, config.getUsernameAttribute().name());
            // Writes the policy's key field, which parseIdpProvider reads back through valueOf.
            provider.setAttribute(AUTO_CREATE_USER_POLICY, config.getAutoCreateUserPolicy().key);
            provider.setAttribute(CUSTOM_USERNAME_ATTRIBUTE_NAME, config.getCustomUsernameAttributeName());
            provider.setAttribute(USERNAME_POLICY, config.getUsernamePolicy().name());
            provider.setAttribute(REDIRECT_POLICY, config.getRedirectPolicy().name());
            provider.setAttribute(MATCHED_USER_DIRECTORIES, commaSeparatedLongs(config.getMatchedUserDirectoryIds()));
            provider.setAttribute(DEFAULT_GROUPS, commaSeparated(config.getDefaultGroups()));
            provider.setAttribute(DEFAULT_GROUPS_RULES, JsonMapping.Write.mapAsJson(config.getDefaultGroupsRules()).map(JSONObject::toString).getOrElse(""));
            provider.setAttribute(KNOWN_DOMAINS, commaSeparated(config.getKnownDomains()));
            provider.setAttribute(AUTO_UPDATE_KNOWN_DOMAINS, Boolean.toString(config.isAutoUpdateKnownDomains()));
            provider.setAttribute(CREATE_ALL_INCOMING_GROUPS, Boolean.toString(config.isCreateAllIncomingGroups()));
            provider.setAttribute(REMOVE_NON_IDP_GROUPS_FROM_USER, Boolean.toString(config.isRemoveNonIdpGroupsFromUser()));
            provider.setAttribute(SINGLE_LOGOUT_ENABLED, String.valueOf(config.isSingleLogoutEnabled()));
            provider.setAttribute(REDIRECT_GROUPS, commaSeparated(config.getRedirectGroups()));
            provider.setAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION, Boolean.toString(config.isManagedGroupsRequiredForJITCreation()));
            provider.setAttribute(ENABLED, Boolean.toString(config.isEnabled()));
            provider.setAttribute(VISIBLE, Boolean.toString(config.isVisible()));
            provider.setAttribute(HOSTED_DOMAIN, Boolean.toString(config.isHostedDomain()));
            provider.setAttribute(USER_LOOKUP_ATTRIBUTE, config.getUserLookupAttribute().name());
            provider.setAttribute(USER_LOOKUP_TRANSFORM, config.getUserLookupTransform().name());
            provider.setAttribute(KNOWN_AUTO_REDIRECT, Boolean.toString(config.isKnownAutoRedirect()));
            provider.setAttribute(SEND_LOGIN_HINT, Boolean.toString(config.isSendLoginHint()));
            provider.setAttribute(AUTHENTICATED_ANONYMOUS_BROWSING_ENABLED, Boolean.toString(config.isAuthenticatedAnonymousBrowsingEnabled()));
            // Joined with a bare comma to match the split used when reading.
            provider.setAttribute(IDP_GROUPS_ATTRIBUTE, String.join(",", config.getIdpGroupsAttributes()));
            // An indent factor of 0 writes the JSON without line breaks; a failure writes an empty
            // attribute, which reads back as an empty map.
            provider.setAttribute(USER_PROFILE_KEY_MAPPING, JsonMapping.Write.mapAsJson(config.getUserProfileKeyMap()).mapTry(json -> json.toString(0)).getOrElse(""));

            addGroupElements(provider, MANAGED_GROUP, config.getManagedGroups());
            addGroupElements(provider, AUTO_GROUP, config.getAutoGroups());

            // Left out when empty, which reads back as empty because the attribute is then not
            // numeric.
            if (config.getJitDirectory().isPresent()) {
                provider.setAttribute(JIT_DIRECTORY, String.valueOf(config.getJitDirectory().get()));
            }

            // The element is new, so removing an attribute changes nothing; a null value leaves
            // the attribute absent, and it reads back as "".
            if (config.getCustomNameAttribute() != null) {
                provider.setAttribute(CUSTOM_NAME_ATTRIBUTE, config.getCustomNameAttribute());
            }
            else {
                provider.removeAttribute(CUSTOM_NAME_ATTRIBUTE);
            }

            if (config.getCustomEmailAttribute() != null) {
                provider.setAttribute(CUSTOM_EMAIL_ATTRIBUTE, config.getCustomEmailAttribute());
            }
            else {
                provider.removeAttribute(CUSTOM_EMAIL_ATTRIBUTE);
            }

            // A null value is left out, and an absent attribute reads back as null.
            if (config.getNotificationEmails() != null) {
                provider.setAttribute(TEST_NOTIFICATIONS_EMAIL, config.getNotificationEmails());
            }

            if (config.getSelectedUsernameAttributeInfo() != null) {
                provider.setAttribute(SELECTED_USERNAME_ATTRIBUTE_INFO, config.getSelectedUsernameAttributeInfo());
            }

            // May return null, in which case no regexTuples element is written and reading gives
            // an empty list.
            Element regexTupleListElement = SamlXmlParser.listOfTuplesToXml(document, REGEX_TUPLES, config.getUserTransformationRegexes());

            if (regexTupleListElement != null) {
                provider.appendChild(regexTupleListElement);
            }

            final String singleLogoutReturnURL = config.getSingleLogoutReturnURL();
            if (StringUtils.isNotBlank(singleLogoutReturnURL)) {
                provider.setAttribute(SINGLE_LOGOUT_RETURN_URL, singleLogoutReturnURL);
            }

            // SAML-only attributes. Optional ones such as the metadata URL, TLS fingerprint and
            // issuer are written only when present.
            config.ifSaml(samlConfig -> {
                provider.setAttribute(IDP_URL, samlConfig.getIdpURL());
                provider.setAttribute(ENCRYPTED_ASSERTIONS_REQUIRED, Boolean.toString(samlConfig.isEncryptedAssertionsRequired()));
                provider.setAttribute(USE_POST_BINDING, Boolean.toString(samlConfig.isUsePostBinding()));
                provider.setAttribute(REQUESTED_AUTHN_CONTEXT_POLICY, samlConfig.getRequestedAuthnContextPolicy().name());
                provider.setAttribute(REQUESTED_AUTHN_CONTEXT_COMPARISON, samlConfig.getRequestedAuthnContextComparison().name());
                provider.setAttribute(AUTHN_CONTEXT_CLASS_REF, samlConfig.getAuthnContextClassRef());
                provider.setAttribute(ISSUER_POLICY, samlConfig.getIssuerPolicy().name());
                provider.setAttribute(ALLOW_CREATE, samlConfig.getAllowCreate().name());
                provider.setAttribute(NAMEID_FORMAT, samlConfig.getNameIdFormat().name());
                provider.setAttribute(CUSTOM_NAMEID_FORMAT, samlConfig.getCustomNameIdFormat());
                provider.setAttribute(AUTO_REFRESH_METADATA_ENABLED, Boolean.toString(samlConfig.isAutoRefreshMetadataEnabled()));

                // On this new element nothing is removed, and addCertificate drops duplicate
                // certificates.
                replaceCertificates(provider, samlConfig.getSigningCerts());

                // Written only when set and different from the default, so a default policy reads
                // back as null.
                final SAMLSessionIdentification.ValidationPolicy siPolicy = samlConfig.getSessionIdentificationValidationPolicy();
                if (siPolicy != null) {
                    if (siPolicy != SAMLSessionIdentification.ValidationPolicy.getDefault()) {
                        provider.setAttribute(SESSION_IDENTIFICATION_VALIDATION_POLICY, siPolicy.name());
                    }
                }

                final String singleLogoutServiceURL = samlConfig.getSingleLogoutServiceURL();
                if (StringUtils.isNotBlank(singleLogoutServiceURL)) {
                    provider.setAttribute(SINGLE_LOGOUT_SERVICE_URL, singleLogoutServiceURL);
                }

                if (samlConfig.getMetadataUrl() != null) {
                    provider.setAttribute(METADATA_URL, samlConfig.getMetadataUrl());
                }

                if (samlConfig.getTlsFingerprint() != null) {
                    provider.setAttribute(TLS_FINGERPRINT, samlConfig.getTlsFingerprint());
                }
                if (samlConfig.getIssuer() != null) {
                    provider.setAttribute(ISSUER, samlConfig.getIssuer());
                }
            });


            // OIDC-only attributes. The expiry is written with Long.toString so that
            // parseIdpProvider's Long.parseLong can read it back.
            config.ifOidc(oidcConfig -> {
                provider.setAttribute(OIDC_CLIENT_ID, oidcConfig.getClientId());
                provider.setAttribute(OIDC_CLIENT_SECRET, oidcConfig.getClientSecret());
                provider.setAttribute(OIDC_CLIENT_SECRET_EXPIRY, oidcConfig.getClientSecretExpiry().toString());
                provider.setAttribute(OIDC_DISCOVERY_URL, oidcConfig.getDiscoveryUrl());
                provider.setAttribute(OIDC_SCOPES, commaSeparated(oidcConfig.getScope()));
                provider.setAttribute(OIDC_ISSUER_ALLOWLIST, commaSeparated(oidcConfig.getIssuerAllowList()));
            });

            document.appendChild(provider);

            persistProviderDocument(providerDir, document);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Elements are collected before removal because the NodeList from getElementsByTagName is
     * live; removing while walking it would shift later nodes and skip some.
     */
    private void replaceCertificates(Element provider, List<byte[]> signingCerts) {
        NodeList existing = provider.getElementsByTagName(CERTIFICATE);
        List<Element> toRemove = new LinkedList<>();
        for (int i = 0; i < existing.getLength(); i++) {
            toRemove.add((Element)existing.item(i));
        }

        for (Element element: toRemove) {
            provider.removeChild(element);
        }

        for (byte[] certBytes : signingCerts) {
            addCertificate(provider, certBytes);
        }
    }

    /**
     * A certificate whose base64 text equals one already present is ignored. For example, adding
     * the same bytes twice leaves one element.
     */
    private void addCertificate(Element provider, byte[] certBytes) {
        String base64 = Base64.encodeBase64String(certBytes);

        NodeList existingCerts = provider.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < existingCerts.getLength(); i++) {
            Element existingCertE = (Element) existingCerts.item(i);
            if (base64.equals(existingCertE.getTextContent())) {
                return;
            }
        }

        Element certE = provider.getOwnerDocument().createElement(CERTIFICATE);
        certE.setTextContent(base64);
        provider.appendChild(certE);
    }

    /**
     * True only when a session already exists (getSession(false) does not create one) and its
     * anonymous-browsing attribute holds the id of a configured provider.
     */
    public boolean isAuthenticatedAnonymousBrowsingSessionActive(HttpServletRequest request) {
        return Option.of(request)
                .flatMap(req -> Option.of(req.getSession(false)))
                .map(session -> findIdentityProviderById((String) session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID")).isDefined())
                .getOrElse(false);
    }

    /**
     * Writes to _provider.xml and then moves it over provider.xml, so the stored file changes only
     * once the new content is complete. The state id is bumped after the move, so a reload sees
     * the new file.
     */
    private void persistProviderDocument(File providerDir, Document document) {
        try {
            final File tempFile = new File(providerDir, "_provider.xml");

            Transformer transformer = XmlSecurity.secureTransformer();
            try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            renameFile(tempFile, getProviderXmlFile(tempFile.getParentFile()));
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * REPLACE_EXISTING lets the move overwrite the target; any IOException is rethrown unchecked.
     */
    private void renameFile(File sourceFile, File destFile) {
        try {
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins with ", " in the set's iteration order; an empty set gives "".
     */
    String commaSeparated(Set<String> groups)
    {
        StringBuilder sb = new StringBuilder();
        for (String g : groups) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(g);
        }
        return sb.toString();
    }

    /**
     * Goes through a set, so duplicates disappear and the array order is not kept; a null array
     * gives "".
     */
    String commaSeparated(String [] items)
    {
        return Option.of(items)
                .map(Arrays::stream)
                .map(stream -> stream.collect(Collectors.toSet()))
                .map(this::commaSeparated)
                .getOrElse("");
    }

    /**
     * Null both when no provider has the id and when the provider is disabled.
     */
    IdpConfiguration getEnabledIdentityProviderById(String id) {
        IdpConfiguration config = getIdentityProviderById(id);
        return config != null && config.isEnabled() ? config : null;
    }


    /**
     * Linear search over the current snapshot; it may reload from disk first, and it returns null
     * when nothing matches.
     */
    public IdpConfiguration getIdentityProviderById(String id)
    {
        for (IdpConfiguration configuration : getIdentityProviders()) {
            if (configuration.getId().equals(id)) {
                return configuration;
            }
        }

        return null;
    }

    /**
     * A null id matches nothing, and the result is none rather than null.
     */
    public Option<IdpConfiguration> findIdentityProviderById(String maybeId) {
        return Option.of(getIdentityProviders())
                .map(io.vavr.collection.List::ofAll)
                .flatMap(idpConfigurations -> idpConfigurations
                        .find(idpConfiguration -> Option.of(idpConfiguration.getId())
                                .exists(id -> Option.of(maybeId).contains(id))));
    }

    public Option<IdpConfiguration> findIdentityProviderByIdFromPath(HttpServletRequest request) {
        return findIdentityProviderById(getIdPIdFromPath(request));
    }

    public String getIdentityProvidersSubpathRoot() {
        return IDENTITY_PROVIDERS_URL_ROOT;
    }

    /**
     * Takes the text between "providers/" and the next slash in the internal path. For example
     * "/admin/providers/abc123/config" gives "abc123". A path without "providers" gives "". If no
     * slash follows the id, substringBetween returns null, which map keeps, so the result is null.
     */
    public String getIdPIdFromPath(HttpServletRequest request) {
        return Option.of(request)
                .map(HttpUrlUtils::getInternalPath)
                .filter(path -> path.contains(getIdentityProvidersSubpathRoot()))
                .map(path -> StringUtils.substringBetween(path, getIdentityProvidersSubpathRoot() + "/", "/"))
                .getOrElse("");
    }

    /**
     * The caller must pass the id of a SAML provider; any other configuration type raises a
     * RuntimeException.
     */
    public SamlIdpConfiguration getSamlIdpById(String id) {
        IdpConfiguration cfg = getIdentityProviderById(id);
        if (!(cfg instanceof SamlIdpConfiguration)) {
            throw new RuntimeException(id + " is not SAMLIdpConfiguration: " + cfg.getClass().getSimpleName());
        }
        return (SamlIdpConfiguration)cfg;
    }

    public OidcIdpConfiguration getOidcIdpById(String id) {
        IdpConfiguration cfg = getIdentityProviderById(id);
        if (!(cfg instanceof OidcIdpConfiguration)) {
            throw new RuntimeException(id + " is not OidcIdpConfiguration: " + cfg.getClass().getSimpleName());
        }
        return (OidcIdpConfiguration) cfg;
    }

    /**
     * False for an unknown id, a non-SAML provider or any exception, because Try absorbs the
     * failure.
     */
    boolean isEncryptedAssertionsRequiredForIdpOrDraft(String id) {
        return Try.of(() -> getIdentityProviderById(id))
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .map(SamlIdpConfiguration::isEncryptedAssertionsRequired)
                .getOrElse(false);
    }

    boolean isSingleLogoutEnabledForIdpOrDraft(String id) {
        final IdpConfiguration idpById = getIdentityProviderById(id);
        return Option.of(idpById)
                .map(IdpConfiguration::isSingleLogoutEnabled)
                .getOrElse(false);
    }

    /**
     * Reads the active keystore named by the marker and returns the signing certificate it holds.
     */
    byte[] getSigningCert()
    {
        File signingKeys = getActiveSigningKeyFile();
        return new SamlKeyGenerator(secureRandom).getSigningCertificate(signingKeys);
    }

    /**
     * Parses X.509 certificate bytes into an OpenSAML credential; a parse or stream error becomes
     * a RuntimeException.
     */
    Credential getIdpSigningCredential(byte[] buf)
    {
        try (InputStream in = new ByteArrayInputStream(buf)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            return new BasicX509Credential(certificate);
        }
        catch (CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the private key and certificate from the active keystore with the stored password.
     */
    public Credential getSpSigningCredential()
    {
        SamlKeyGenerator generator = new SamlKeyGenerator(this.secureRandom);
        return generator.getSpSigningCredentials(getActiveSigningKeyFile(), getSamlPrivateKeyPassword());
    }

    String getIdpConfigUrl(HttpServletRequest request)
    {
        return getPluginAdminBase(request) + "/" + getIdentityProvidersSubpathRoot();
    }

    /**
     * Fixed admin servlet path below the web application's context path.
     */
    private String getPluginAdminBase(HttpServletRequest request) {
        return request.getContextPath() + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    }

    private String getSAMLRequestCertPath(HttpServletRequest request)
    {
        return getPluginAdminBase(request) + "/certs/request/" + request.getServerName() + "-saml-request-cert.cer";
    }

    String getSAMLRequestCertUrl(HttpServletRequest request)
    {
        try {
            URI uri = new URI(request.getRequestURL().toString());

            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), getSAMLRequestCertPath(request), null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    String getProviderOverviewUrl(String spId, HttpServletRequest request)
    {
        return getIdpConfigUrl(request) + "/" + spId + "/overview";
    }

    String getProviderAdminUrl(String spId, HttpServletRequest request)
    {
        return getIdpConfigUrl(request) + "/" + spId + "/config";
    }

    public String getServiceProviderLoginUrl(HttpServletRequest req, String id)
    {
        return getServiceProviderUrl(req, id, "/login");
    }

    public String getServiceProviderLoginUrl(String id) {
        return getServiceProviderUrl(id, "/login");
    }

    String getServiceProviderTestUrl(HttpServletRequest req, String id)
    {
        return getIdpConfigUrl(req) + "/" + id + "/test";
    }

    public String getServiceProviderNonAdminTestUrl(HttpServletRequest req, String id) {
        return getServiceProviderUrl(req, id, "/usertest");
    }

    public String getServiceProviderNonAdminTestUrl(String id) {
        return getServiceProviderUrl(id, "/usertest");
    }

    public String getServiceProviderEvaluateTestUrl(HttpServletRequest req, String id)
    {
        return getIdpConfigUrl(req) + "/" + id + "/evaluate-test";
    }

    String getServiceProviderMetadataUrl(HttpServletRequest req, String id) {
        return getServiceProviderUrl(req, id, "/metadata.xml");
    }

    String getServiceProviderLogoutServiceUrl(HttpServletRequest req, String id) {
        return getServiceProviderUrl(req, id, "/logout");
    }

    /**
     * Rebuilds the URL from the request's scheme, host and port plus the context path, the
     * service-provider servlet path, the id and the suffix. For example id "abc" with "/login"
     * ends in /sp/abc/login, with the query dropped.
     */
    private String getServiceProviderUrl(HttpServletRequest req, String id, String path) {
        try {
            URI uri = new URI(req.getRequestURL().toString());

            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), req.getContextPath() + "/plugins/servlet/no.obredor.saml/sp/" + id + path, null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the configured absolute base URL instead of the request; a null base URL yields a path
     * that starts at the servlet root.
     */
    private String getServiceProviderUrl(String id, String path) {
        String serviceProviderPath = "/plugins/servlet/no.obredor.saml/sp/";

        String baseUrl = Option.of(this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getOrElse("");

        return baseUrl + serviceProviderPath + id + path;
    }


    /**
     * Throws unchecked when the bytes are not a certificate.
     */
    X509Certificate parseCert(byte[] signingCert)
    {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signingCert));
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches by kind, including disabled providers.
     */
    public List<IdpConfiguration> getProvidersByKind(IdpConfiguration.Kind identityProviderKind) {
        List<IdpConfiguration> matches = new ArrayList<IdpConfiguration>();
        for (IdpConfiguration provider : getIdentityProviders()) {
            if (provider.getKind() == identityProviderKind) {
                matches.add(provider);
            }
        }
        return matches;
    }

    /**
     * Only enabled providers are considered, unlike getProvidersByKind.
     */
    List<IdpConfiguration> getProvidersByVisibility(boolean visibility) {
        List<IdpConfiguration> matches = new ArrayList<IdpConfiguration>();
        for (IdpConfiguration configuration : getIdentityProviders()) {
            if (configuration.isEnabled() && configuration.isVisible() == visibility) {
                matches.add(configuration);
            }
        }
        return matches;
    }

    public List<IdpConfiguration> getProvidersByRedirectPolicy(IdpConfiguration.RedirectPolicy redirectPolicy) {
        List<IdpConfiguration> matches = new ArrayList<IdpConfiguration>();
        for (IdpConfiguration configuration : getIdentityProviders()) {
            if (configuration.isEnabled() && configuration.getRedirectPolicy() == redirectPolicy) {
                matches.add(configuration);
            }
        }
        return matches;
    }

    List<IdpConfiguration> getProvidersByRedirectPolicy(EnumSet<IdpConfiguration.RedirectPolicy> redirectPolicies) {
        List<IdpConfiguration> matches = new ArrayList<IdpConfiguration>();
        for (IdpConfiguration configuration : getIdentityProviders()) {
            if (configuration.isEnabled() && redirectPolicies.contains(configuration.getRedirectPolicy())) {
                matches.add(configuration);
            }
        }
        return matches;
    }

    /**
     * Deletes the whole provider folder, test records included, then bumps the state id so that
     * the provider drops out of the snapshot.
     */
    void removeIdentityProvider(String id)
    {
        File providerDirectory = getProviderDirectory(id);
        try {
            FileUtils.deleteDirectory(providerDirectory);
            updateStateId();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The request XML goes through a temp file that is then moved to request.xml. The request time
     * is stored as ISO text along with the remote address, and older test folders beyond the
     * newest ten are pruned afterwards.
     */
    public void recordTestStarted(String idpConfigurationId, String id, String xml, String remoteAddr) {
        File testDirectory = getTestDirectory(idpConfigurationId, id);
        testDirectory.mkdirs();
        try {
            File tmpFile = new File(testDirectory, "_request.xml");
            FileUtils.writeStringToFile(tmpFile, xml, StandardCharsets.UTF_8);
            File requestFile = getRecordedTestRequestFile(idpConfigurationId, id);
            renameFile(tmpFile, requestFile);

            Properties props = readTestProperties(testDirectory);
            props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
            props.setProperty("requestAddress", remoteAddr);
            writeTestProperties(testDirectory, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        deleteOldTests(idpConfigurationId, getTestDirectories(idpConfigurationId));
    }

    /**
     * Same as the variant above without storing request XML; the folder is created if needed, so
     * pruning sees it as the newest.
     */
    public void recordTestStarted(String idpConfigurationId, String id, String remoteAddr) {
        File testDirectory = getTestDirectory(idpConfigurationId, id);
        testDirectory.mkdirs();

        Properties props = readTestProperties(testDirectory);
        props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
        props.setProperty("requestAddress", remoteAddr);
        writeTestProperties(testDirectory, props);

        deleteOldTests(idpConfigurationId, getTestDirectories(idpConfigurationId));
    }

    /**
     * The folder is chosen by the AuthnRequest id, so the response joins the record of the
     * matching request. A null XML skips the response file but still updates the properties; the
     * response time comes from the validation result.
     */
    void recordTestResult(
            String idpConfigurationId,
            SamlResponseValidationResult result,
            SAMLResponseEvaluationResult evaluationResult,
            String xml,
            String remoteAddr
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, result.getAuthnRequestID());
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_response.xml");
        File responseFile = getRecordedTestResponseFile(idpConfigurationId, result.getAuthnRequestID());

        if (xml != null) {
            try {
                FileUtils.writeStringToFile(tmpFile, xml, StandardCharsets.UTF_8);
                renameFile(tmpFile, responseFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        Properties props = readTestProperties(testDirectory);
        updateResultProps(evaluationResult, props);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(result.getNow()));
        props.setProperty("responseAddress", remoteAddr);
        writeTestProperties(testDirectory, props);
    }

    /**
     * The test id is the OIDC state value, or a random UUID when state is absent.
     * FileUtils.writeStringToFile creates the test folder. A SecurityException is logged instead
     * of thrown, and pruning runs either way.
     */
    public void recordOidcTestStarted(
            String idpConfigurationId,
            String targetUrl,
            OidcData oidcData
    ) {
        final String testId = oidcData.get("state").getOrElse(UUID.randomUUID().toString());

        try {
            File testDirectory = getTestDirectory(idpConfigurationId, testId);
            File tmpFile = new File(testDirectory, "_oidcProcedureInit.json");
            final String json = oidcData.sanitizedStringRepresentation().getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            File requestFile = getRecordedTestStartedOIDCProcedureFile(idpConfigurationId, testId);
            renameFile(tmpFile, requestFile);

            Properties props = readTestProperties(testDirectory);
            props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
            Option.of(targetUrl).peek(url -> props.setProperty("targetUrl", url));
            writeTestProperties(testDirectory, props);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            log.warn(ErrorUtils.createErrorMessage(
                    "KSSO-51ZKNC8IWP",
                    "Failed saving OIDC test started: " + e
            ));
        }

        deleteOldTests(idpConfigurationId, getTestDirectories(idpConfigurationId));
    }

    /**
     * Stores the profile JSON as response.json through a temp file, then adds the evaluation
     * outcome and the response time.
     */
    public void recordOidcTestResult(
            String idpConfigurationId,
            String testId,
            OidcResponseEvaluationResult evaluationResult,
            JSONObject profileJson
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, testId);
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_response.json");
        File responseFile = getRecordedOidcTestResponseFile(idpConfigurationId, testId);

        try {
            FileUtils.writeStringToFile(tmpFile, profileJson.toString(), StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Properties props = readTestProperties(testDirectory);
        updateResultProps(evaluationResult, props);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
        writeTestProperties(testDirectory, props);
    }

    /**
     * Snapshots the OIDC data before the request, then records the error code, message and text
     * and the response code, each only when given.
     */
    public void recordTestOidcDataBeforeRequest(
            String idpConfigurationId,
            String testId,
            OidcData oidcData,
            ErrorUtils.KssoError kssoError,
            ResponseEvaluationCode code
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, testId);
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_oidcProcedureSetupBeforeRequest.json");
        File responseFile = getRecordedTestOidcProcedureFileBeforeRequest(idpConfigurationId, testId);

        try {
            final String json = oidcData.sanitizedStringRepresentation().getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Properties props = readTestProperties(testDirectory);
        Option.of(kssoError).peek(error -> {
            props.setProperty("errorCode", error.code);
            props.setProperty("errorMessage", error.message);
            props.setProperty("error", error.toString());
        });

        Option.of(code).peek(respCode -> props.setProperty("code", respCode.name()));

        writeTestProperties(testDirectory, props);
    }

    public void recordTestOidcProcedureBeforeRequest(
            String idpConfigurationId,
            String testId,
            OidcData oidcData,
            ResponseEvaluationCode code
    ) {
        recordTestOidcDataBeforeRequest(
                idpConfigurationId,
                testId,
                oidcData,
                null,
                code
        );
    }

    /**
     * Like the before-request variant, but the response time is always stamped.
     */
    public void recordTestOidcDataAfterResponse(
            String idpConfigurationId,
            String testId,
            OidcData oidcData,
            ErrorUtils.KssoError kssoError,
            ResponseEvaluationCode code
    ) {
        File testDirectory = getTestDirectory(idpConfigurationId, testId);
        testDirectory.mkdirs();

        File tmpFile = new File(testDirectory, "_oidcProcedureSetupAfterResponse.json");
        File responseFile = getRecordedTestOidcProcedureFileAfterResponse(idpConfigurationId, testId);

        try {
            final String json = oidcData.sanitizedStringRepresentation().getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Properties props = readTestProperties(testDirectory);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(DateTime.now()));

        Option.of(kssoError).peek(error -> {
            props.setProperty("errorCode", error.code);
            props.setProperty("errorMessage", error.message);
            props.setProperty("error", error.toString());
        });
        Option.of(code).peek(respCode -> props.setProperty("code", respCode.name()));
        writeTestProperties(testDirectory, props);
    }

    public void recordTestOidcProcedureAfterResponse(
            String idpConfigurationID,
            String testId,
            OidcData oidcData,
            ResponseEvaluationCode code
    ) {
        recordTestOidcDataAfterResponse(
                idpConfigurationID,
                testId,
                oidcData,
                null,
                code
        );
    }

    /**
     * Changes only the evaluation fields in an existing record, found by AuthnRequest id; no files
     * other than test.properties are touched.
     */
    void updateAndStoreTestresults(String idpConfigurationID, SamlResponseValidationResult result, SAMLResponseEvaluationResult evaluationResult)
    {
        File testDirectory = getTestDirectory(idpConfigurationID, result.getAuthnRequestID());
        Properties props = readTestProperties(testDirectory);
        updateResultProps(evaluationResult, props);
        writeTestProperties(testDirectory, props);
    }

    void updateAndStoreTestresults(String idpConfigurationID, String testRecordId, OidcResponseEvaluationResult evaluationResult)
    {
        File testDirectory = getTestDirectory(idpConfigurationID, testRecordId);
        Properties props = readTestProperties(testDirectory);
        updateResultProps(evaluationResult, props);
        writeTestProperties(testDirectory, props);
    }

    /**
     * A null result changes nothing. A null username removes any stored one, so no stale name
     * survives a re-evaluation, while a null full name leaves the old value in place.
     */
    private void updateResultProps(FederatedIdentityResponseEvaluationResult evaluationResult, Properties props) {
        if (evaluationResult != null) {
            ResponseEvaluationCode code = evaluationResult.getCode();
            props.setProperty("code", code.name());
            String username = evaluationResult.getUsername();
            if (username != null) {
                props.setProperty("username", username);
            }
            else {
                props.remove("username");
            }

            String fullname = evaluationResult.getFullname();
            if (fullname != null) {
                props.setProperty("fullname", fullname);
            }
        }
    }

    Properties getTestProperties(String idpConfigurationID, TestRecord testRecord)
    {
        return readTestProperties(getTestDirectory(idpConfigurationID, testRecord.getId()));
    }

    /**
     * A missing file gives empty properties, so callers can add to a record that does not exist
     * yet.
     */
    private Properties readTestProperties(File testDirectory)
    {
        File testPropertiesFile = getTestPropertiesFile(testDirectory);

        Properties p = new Properties();

        if (testPropertiesFile.exists()) {
            try (InputStream is = new FileInputStream(testPropertiesFile)) {
                p.load(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return p;
    }

    /**
     * Overwrites test.properties in place, without a temp file.
     */
    private void writeTestProperties(File testDirectory, Properties props)
    {
        try (OutputStream out = new FileOutputStream(getTestPropertiesFile(testDirectory))) {
            props.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getTestPropertiesFile(File testDirectory)
    {
        return new File(testDirectory, "test.properties");
    }

    /**
     * Expects folders sorted newest first and deletes everything past the first ten. For example,
     * 13 folders lose indexes 12, 11 and 10.
     */
    private void deleteOldTests(String idpConfigurationID, File[] testDirs)
    {
        final int MAX_TEST_RECORDS = 10;
        if (testDirs.length > MAX_TEST_RECORDS) {
            for (int i = testDirs.length-1; i >= MAX_TEST_RECORDS; i--) {
                deleteTestDirectory(idpConfigurationID, testDirs[i]);
            }
        }
    }

    /**
     * Sorted by modification time, newest first. The comparator maps the long difference to -1, 0
     * or 1 instead of casting it to int, which could overflow. A missing folder gives an empty
     * array.
     */
    private File[] getTestDirectories(String idpConfigurationID)
    {
        File directory = getTestsDirectory(idpConfigurationID);
        File [] testDirs = directory.listFiles(File::isDirectory);
        if (testDirs == null) {
            return new File[0];
        }
        Arrays.sort(testDirs, (o1, o2) -> {
                long diff = o2.lastModified() - o1.lastModified();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        );
        return testDirs;
    }

    private File getTestDirectory(String idpConfigurationID, String testName)
    {
        return new File(getTestsDirectory(idpConfigurationID), testName);
    }

    private File getTestsDirectory(String idpConfigurationID)
    {
        File providerDirectory = getProviderDirectory(idpConfigurationID);
        return new File(providerDirectory, "tests");
    }

    /**
     * Folders last modified more than three days ago (259,200,000 ms) are deleted while listing;
     * the rest are returned newest first.
     */
    List<TestRecord> getRecordedTests(String idpConfigurationID)
    {
        List<TestRecord> records = new ArrayList<>();
        for (File dir : getTestDirectories(idpConfigurationID)) {
            if (System.currentTimeMillis()-dir.lastModified() > 3 * DAY) {
                deleteTestDirectory(idpConfigurationID, dir);
            } else {
                records.add(readRecord(dir));
            }
        }

        return records;
    }

    private TestRecord readRecord(File dir)
    {
        Properties props = readTestProperties(dir);
        return new TestRecord(dir.getName(), new Date(dir.lastModified()), props);
    }

    private OidcTestRecord readOidcRecord(File dir)
    {
        Properties props = readTestProperties(dir);
        return new OidcTestRecord(dir.getName(), new Date(dir.lastModified()), props);
    }

    TestRecord getRecordedTest(String idpConfigurationID, String evaluateId) {
        return readRecord(getTestDirectory(idpConfigurationID, evaluateId));
    }

    OidcTestRecord getRecordedOIDCTest(String idpConfigurationID, String evaluateId)
    {
        return readOidcRecord(getTestDirectory(idpConfigurationID, evaluateId));
    }

    File getRecordedTestRequestFile(String idpConfigurationID, String id)
    {
        return new File(getTestDirectory(idpConfigurationID, id), "request.xml");
    }

    File getRecordedTestResponseFile(String idpConfigurationID, String id)
    {
        return new File(getTestDirectory(idpConfigurationID, id), "response.xml");
    }

    File getRecordedTestStartedOIDCProcedureFile(String idpConfigurationID, String id)
    {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureInit.json");
    }

    File getRecordedTestOidcProcedureFileBeforeRequest(String idpConfigurationID, String id)
    {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureSetupBeforeRequest.json");
    }

    File getRecordedOidcTestResponseFile(String idpConfigurationID, String id)
    {
        return new File(getTestDirectory(idpConfigurationID, id), "response.json");
    }

    File getRecordedTestOidcProcedureFileAfterResponse(String idpConfigurationID, String id)
    {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureSetupAfterResponse.json");
    }

    void deleteTestDirectory(String idpConfigurationID, String testId) {
        File testDirectory = getTestDirectory(idpConfigurationID, testId);
        deleteTestDirectory(idpConfigurationID, testDirectory);
    }

    /**
     * Deletes only when the folder's parent is exactly this provider's tests folder, comparing
     * paths as written. For example, an id of "../x" gives a parent of "tests/.." and nothing is
     * deleted.
     */
    private void deleteTestDirectory(String idpConfigurationID, File testDir) {
        if (getTestsDirectory(idpConfigurationID).equals(testDir.getParentFile())) { //Safeguard
            try {
                FileUtils.deleteDirectory(testDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 20 random letters and digits; when the id is taken, the method calls itself for another try.
     */
    public String nextId() {
        return Try.of(() -> RandomStringUtils.randomAlphanumeric(IDP_ID_MAX_LENGTH))
                .filter(this::idpIdNotTaken)
                .getOrElse(this::nextId);
    }

    private boolean idpIdNotTaken(String id) {
        return getIdentityProviderById(id) == null;

    }

    /**
     * Acts only when the old id belongs to a provider and the new id is valid and not taken. The
     * folder is copied, the old one is deleted, the state id is bumped and the snapshot reloaded.
     * A failure stops the later steps and is not reported to the caller.
     */
    public void updateId(String oldIdpId, String newIdpId) {
        File idpDir = new File(getSamlDirectory(), IDENTITY_PROVIDERS_URL_ROOT);

        Option.of(oldIdpId)
                .flatMap(oldId -> Option.of(getIdentityProviderById(oldId)))
                .map(IdpConfiguration::getId)
                .map(oldId -> new File(idpDir, oldId))
                .peek(oldIdpPath -> Option.of(newIdpId)
                        .filter(IdpConfManager::isValidIdpId)
                        .filter(this::idpIdNotTaken)
                        .map(newId -> new File(idpDir, newId))
                        .peek(newIdpPath -> Try.run(() -> FileUtils.copyDirectory(oldIdpPath, newIdpPath))
                                .andThenTry(() -> FileUtils.deleteDirectory(oldIdpPath))
                                .andThenTry(this::updateStateId)
                                .andThenTry((CheckedRunnable) this::readState)));
    }

    boolean isIdentityProvider(String id) {
        if (id == null) return false;
        for (IdpConfiguration idpConfiguration : getIdentityProviders()) {
            if (idpConfiguration.getId().equals(id))
                return true;
        }
        return false;
    }

    /**
     * Edits the stored XML directly instead of going through a configuration, adding the
     * certificate unless identical text is present; null or empty bytes do nothing.
     */
    void addIdpCert(String id, byte[] certBytes) {
        if (certBytes == null || certBytes.length == 0) {
            return;
        }

        Document document = SamlXmlParser.parseProviderDocument(getProviderXmlFile(getProviderDirectory(id)));
        Element element = document.getDocumentElement();
        addCertificate(element, certBytes);
        persistProviderDocument(getProviderDirectory(id), document);
    }

    /**
     * Each stored certificate is decoded and its SHA-1 fingerprint formatted with
     * formatSsha1Fingerprint; certificates whose text equals deleteFingerprint are removed before
     * the file is saved again.
     */
    public void deleteIdpCert(String id, String deleteFingerprint) {
        Document document = SamlXmlParser.parseProviderDocument(getProviderXmlFile(getProviderDirectory(id)));
        Element element = document.getDocumentElement();

        NodeList certificates = element.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < certificates.getLength(); i++) {
            Node certE = certificates.item(i);
            String textContent = certE.getTextContent();
            byte []certBytes = Base64.decodeBase64(textContent);
            String fingerprint = Fingerprint.formatSsha1Fingerprint(certBytes);
            if (deleteFingerprint.equals(fingerprint)) {
                element.removeChild(certE);
            }
        }
        persistProviderDocument(getProviderDirectory(id), document);
    }

    /**
     * False when no license is installed; otherwise the license's own validity decides.
     */
    public boolean isLicenseValid(){
        final com.atlassian.upm.api.util.Option<PluginLicense> optionalLicense = pluginLicenseManager.getLicense();

        if (!optionalLicense.isDefined())
            return false;

        PluginLicense pluginLicense = optionalLicense.get();

        return pluginLicense.isValid();
    }

    public int countActiveProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .size();
    }

    public boolean isAnyProvidersSaved() {
        return !getIdentityProviders().isEmpty();
    }

    /**
     * True when any KEYS entry has a stored value of any type.
     */
    public boolean isAnySettingsConfigured() {
        return io.vavr.collection.List.of(KEYS.values())
                .exists(key -> Option.of(settings.get(key.key)).isDefined());
    }

    /**
     * Enabled by default; only the exact stored text "false" disables it.
     */
    public boolean isSamlEnabled() {
        return !"false".equals(this.settings.get(IdpConfManager.KEYS.SAML_ENABLED.key));
    }

    void setSamlEnabled(boolean manualLoginLogEnabled) {
        settings.put(IdpConfManager.KEYS.SAML_ENABLED.key, Boolean.toString(manualLoginLogEnabled));
    }

    /**
     * Deletes the draft folder and bumps the state id so that the draft leaves the snapshot; the
     * id is checked against path escapes by getDraftDirectory.
     */
    public void removeDraft(String id) {
        try {
            final File draftDirectory = getDraftDirectory(id);
            FileUtils.deleteDirectory(draftDirectory);
            updateStateId();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The id comes from commonWizardState.idp_id, and org.json throws when either is missing. The
     * write creates the draft folder as needed, then the state id is bumped so that readDrafts
     * picks the draft up.
     */
    public void addDraft(JSONObject data) throws IOException {
        final String idp_id = Option.of(data.getJSONObject("commonWizardState").getString("idp_id"))
                .getOrElseThrow(() -> new IllegalArgumentException("idp_id invalid"));
        final File draftJsonFile = new File(getDraftDirectory(idp_id), "provider_draft.json");

        FileUtils.writeStringToFile(draftJsonFile, data.toString(), StandardCharsets.UTF_8);

        updateStateId();
    }

    /**
     * Appends ".draft" and requires the canonical path to stay inside the drafts folder. For
     * example an id of "../x" resolves next to the drafts folder, and an IllegalArgumentException
     * follows.
     */
    private File getDraftDirectory(String id) throws IOException {
        final File draftsDir = getDraftsDirectory();
        final File draftDir = new File(draftsDir, id + ".draft");
        if (!draftDir.getCanonicalFile().toPath().startsWith(draftsDir.getCanonicalFile().toPath())) {
            throw new IllegalArgumentException("idp_id invalid");
        }
        return draftDir;
    }

    /**
     * Reads the draft file inside the draft directory as a properties file; null when it does not exist.
     */
    Properties readDraft(String id)
    {
        File draft;
        try {
            draft = getDraftFile(getDraftDirectory(id));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!draft.exists())
            return null;

        Properties props = new Properties();

        // Read as UTF-8 through a reader, so non-ASCII text is not decoded as ISO-8859-1 as an
        // InputStream load would be.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(draft), StandardCharsets.UTF_8) ){
            props.load(in);
            return props;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joined with ", " in the set's order; parseIdpProvider reads this back through parseLongSet.
     */
    private String commaSeparatedLongs(Set<Long> longs)
    {
        StringBuilder sb = new StringBuilder();
        for (Long l : longs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(l);
        }
        return sb.toString();
    }

    /**
     * One child element per group, each carrying only the group name in its name attribute.
     */
    private void addGroupElements(Element provider, String key, Collection<ManagedGroup> managedGroups)
    {
        for (ManagedGroup managedGroup : managedGroups) {
            Element element = provider.getOwnerDocument().createElement(key);
            element.setAttribute("name", managedGroup.getName());
            provider.appendChild(element);
        }
    }

    /**
     * Nothing happens when both passwords are null or when they are equal. Every keystore is
     * opened with the current password before any is changed, so a failure on one file leaves all
     * of them untouched. Only when an active key is defined are keys re-encrypted.
     */
    void updateSigningKeyPassword(String currentPassword, String newPassword) {
        if (currentPassword == null && newPassword == null) {
            return;
        }

        if (currentPassword != null && currentPassword.equals(newPassword)) {
            return;
        }

        if (isActiveSigningKeyDefined()) {
            SamlKeyGenerator generator = new SamlKeyGenerator(this.secureRandom);
            File[] keystoreFiles = getSigningKeysDirectory().listFiles(pathname -> pathname.getName().endsWith(".jks"));
            if (keystoreFiles != null) {
                // Test that the password is correct for all keys before updating...
                for (File file : keystoreFiles) {
                    generator.getPrivateKey(file, currentPassword);
                }

                for (File file : keystoreFiles) {
                    generator.updatePassword(file, currentPassword, newPassword);
                }
            }
        }
    }

    /**
     * Exposes the plain-string KEYS settings and the effective redirect delay.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("settings", getSettings());
        json.put("redirectProgressDelay", getRedirectProgressDelay());
        return json;
    }

    /**
     * The plugin-settings keys covered by getSettings, restoreSettings and
     * isAnySettingsConfigured.
     */
    private enum KEYS {
        SAML_STATE_ID("samlStateId"),
        SAML_ENABLED("samlEnabled"),
        SAML_PRIVATE_KEY_PASSWORD("samlPrivateKeyPassword"),
        REDIRECT_CUSTOM_PROGRESS_DELAY("redirectCustomProgressDelay"),
        //default true if not defined
        LOGIN_ENABLED_FOR_JSD("loginEnabledForJSD");

        private final String key;

        KEYS(String key) {
            this.key = key;
        }
    }

    /**
     * Immutable snapshot tagging providers and drafts with the state id they were loaded under.
     */
    private static class ProviderState {

        private final String stateId;
        private final Collection<IdpConfiguration> idpConfigurations;
        private final Collection<JSONObject> drafts;

        ProviderState(String stateId, Collection<IdpConfiguration> idpConfigurations, Collection<JSONObject> drafts) {
            this.stateId = stateId;
            this.idpConfigurations = idpConfigurations;
            this.drafts = drafts;
        }

        Collection<IdpConfiguration> getIdpConfigurations() {
            return idpConfigurations;
        }

        Collection<JSONObject> getDrafts() {
            return drafts;
        }

        /**
         * Compares the given id with the snapshot's own; the null case needs its own check because
         * equals cannot be called on null.
         */
        boolean isCurrent(String stateId) {
            if (stateId == null) {
                // a null state id means no state has been stored yet
                return (this.stateId == null);
            }
            return stateId.equals(this.stateId);
        }
    }

    /**
     * getId keeps the path segment after the last "providers/" up to the last slash. For example
     * "/providers/abc/config" gives "abc", and "/providers/abc/x/y" gives "abc/x". A path that
     * does not match is returned unchanged, and a null request or path info gives "".
     */
    public static class IdpServletUtil {

        public static String getId(HttpServletRequest req) {
            return Option.of(req)
                    .map(HttpServletRequest::getPathInfo)
                    .map(pathInfo -> pathInfo.replaceAll("(.*" + IDENTITY_PROVIDERS_URL_ROOT + "/)(.+)(/.*)", "$2"))
                    .getOrElse("");
        }
    }
}
