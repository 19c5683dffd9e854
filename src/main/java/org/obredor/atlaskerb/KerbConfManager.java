/*
 * Holds the plugin's configuration and Kerberos state. Most values are strings in SAL
 * PluginSettings, and settings() picks the store on every call. A few switches are instead marker
 * files in the home directory given through setHomeDirectoryResolver. Marker-file checks, parsed
 * keytab entries and the IP restriction config are cached in oneMinuteCache, and JAAS Subjects are
 * cached per principal in subjectCache; both expire one minute after write, and setters that
 * change those sources invalidate them. Negotiate headers are decoded into Kerberos tokens, and
 * getSubject logs in with the keytab; version helpers convert legacy IP lists to version 5 keys,
 * and asJson gathers diagnostics.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obtetro.jsonmapping.JsonMapping;

import io.vavr.Tuple2;
import io.vavr.Value;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.apitokens.ApiTokenUtil;
import org.obredor.atlaskerb.jaas.JaasConfig;
import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;
import org.obredor.atlaskerb.upgrade.data.UpgradeConfigEntryResult;
import org.obredor.atlaskerb.utils.InternetAddressUtils;
import org.obredor.atlaskerb.utils.KssoStringUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.atlaskerb.utils.PageNameUtils;
import org.obredor.atlaskerb.utils.Version;
import org.simplericity.serberuhs.DecodedKerberosToken;
import org.simplericity.serberuhs.SpNego;
import org.simplericity.serberuhs.keytab.KeytabInfo;
import org.simplericity.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component built from injected SAL and UPM services. homeDirectoryResolver is not
 * injected, so setHomeDirectoryResolver must run before any marker-file or uploaded-keytab method,
 * which otherwise fail on a null resolver.
 */
@Component
public class KerbConfManager implements DebugInfo {

    /**
     * Cache key for the parsed keytab entries; flushKeytabCaches drops only this entry from
     * oneMinuteCache.
     */
    private static final String KEYTAB_INFO_KEY = "keytabInfo";

    /**
     * Namespace of the key-scoped store chosen in settings(); values already saved there are only
     * found under this exact string.
     */
    private static final String key = "atlaskerb";
    /**
     * Marker file names resolved against the home directory; the presence of the file, not its
     * text, turns the matching switch on.
     */
    private static final String disableLoginFileName = "disable_username_password_login.txt";
    private static final String enableCsrfOriginCheckFileName = "enable_csrf_origin_check.txt";

    /**
     * Matched by substring in isUserAgentEnabled and isUserAgentEnabledByDefaultList, so any
     * User-Agent containing one of these, for example one containing "Java/", counts as disabled;
     * getDisabledUserAgents appends the custom list after these.
     */
    public static final String[] defaultDisabledUserAgents = Arrays.asList("HttpClient", "Java/", "JIRA-", "JIRA/", "Bitbucket-", "Confluence-", "Confluence/", "FishEye-", "Bamboo-", "Axis/", "Monitoring Agent", "BB10", "BlackBerry", "AtlassianMobileApp", "AtlassianCompanion", "GoEdit").toArray(new String[0]);
    /**
     * Name of the marker file that restricts REST endpoints to API tokens; it is also quoted in
     * the locked REST error messages so the reader knows which file to remove.
     */
    public final String restApiRestrictedFilename = "restrict_rest_api_to_api_tokens.txt";
    /**
     * Marker lines appended after blank lines to the marker files and later found with
     * String.contains, so they must not occur inside the explanatory texts written with them.
     */
    final String isTraditionalLoginEnabledJSDContent = "isTraditionalLoginEnabledJSD=true";
    final String isBasicAuthDisabledContent = "isBasicAuthDisabled=true";
    final String completeLockdownContent = "completeLockdown=true";


    /**
     * Explanatory text written first into each marker file; readers ignore it and only look for
     * the marker lines.
     */
    final String traditionalLoginDisabledFileContent = "The existence of this file disables traditional username / password login. If you need to enable traditional login, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";

    final String csrfOriginCheckFileContent = "The existence of this file enables CSRF origin checks and it is recommended to keep it due to security concerns. If you need to disable CSRF origin checks, simply delete this file. No server restart is required. It takes up to one minute for the change to have effect.";
    final String restApiRestrictedToApiTokenFileContent = "The existence of this file disables certain REST endpoints to only work with API token authentication. This may affect login mechanisms or other Atlassian functionality if not configured carefully. If you need to restore the original functionality, delete this file. No server restart is required. It may take up to one minute for the change to take effect.";


    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationProperties applicationProperties;
    private final PluginAccessor pluginAccessor;
    private final PluginMetadataManager pluginMetadataManager;

    private final PluginLicenseManager licenseManager;
    /**
     * Counters created with this manager and exposed through getStats; asJson reports them.
     */
    private final Stats stats;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Persisted setting names. The constant is only a Java handle and the key string is what is
     * stored, so changing a key string orphans values already saved. getSettings, restoreSettings,
     * resetConfiguration, isAnySettingsConfigured and asJson iterate all constants, so a new key
     * is included in backup, reset and diagnostics without further changes.
     */
    public enum KEYS {
        ADDITIONAL_USER_SUFFIX("additionalUserSuffix"),
        REGEX_LOOKUP("regexLookup"),
        REGEX_REPLACEMENT("regexReplacement"),
        REGEX_LOOKUP_ENABLED("regexLookupEnabled"),
        CROWD_AUTO_ADD_GROUPS("crowdAutoAddGroups"),
        GLOBAL_IP_BLOCKEDLIST("ipblacklist"), //Old blockedlist
        GLOBAL_IP_UNBLOCKEDLIST("ipwhitelist"), //Old unblockedlist
        /**
         * Version 5 lists live under separate keys; convertOldIpRestrictionsToVersion5 reads the
         * legacy key of a pair and writes the converted text here, leaving the legacy value in
         * place.
         */
        GLOBAL_v5_IP_BLOCKEDLIST("version5ipBlockedlist"),
        GLOBAL_v5_IP_UNBLOCKEDLIST("version5ipUnblockedlist"),
        GLOBAL_IP_RESTRICTION_TYPE("iprestrictiontype"),
        REST_IP_BLOCKEDLIST("restipblacklist"), //Old blockedlist
        REST_IP_UNBLOCKEDLIST("restipwhitelist"), //Old unblockedlist
        REST_v5_IP_BLOCKEDLIST("version5restIpBlockedlist"),
        REST_v5_IP_UNBLOCKEDLIST("version5restIpUnblockedlist"),
        REST_IP_RESTRICTION_TYPE("restiprestrictiontype"),
        CUSTOM_DISABLED_USER_AGENTS("customDisabledUserAgents"),
        KEYTAB_FILE("keytabFile"),
        PREEMPTIVE_AUTH_EXCLUDED_PATHS("preemptiveAuthExcludedPaths"),
        REST_EXCLUDED_PATHS("RestExcludedPaths"),
        VALID_USER_GROUPS("ValidUserGroups"),
        PREFERRED_PROXY_HEADER("preferredproxyheader"),
        PRINCIPAL("principal"),
        REQUIRED_GROUP("requiredGroup"),
        BITBUCKET_SCM_URLS_DEFAULT("bitbucketScmUrlsDefault"),
        BITBUCKET_SCM_URLS_ENABLED("bitbucketScmUrlsEnabled"),
        BITBUCKET_KERBEROS_SCM_URLS_ENABLED("bitbucketKerberosScmUrlsEnabled"),
        FAILURE_COLLECTION("failurecollection"),
        KERBEROS_ENABLED("kerberosEnabled"),
        KEYTAB_UPLOADED("uploaded"),
        MANUAL_LOGIN_LOG_ENABLED("manualLoginLogEnabled"),
        PREEMPTIVE_AUTH_ENABLED("preemptiveAuthEnabled"),
        SEND_TO_LOGIN_ENABLED("sendToLoginEnabled"),
        JIRA_REST_AUTH_ENABLED("jiraRestAuthEnabled"),
        KERBEROS_JSM_ENABLED("jiraKerberosJsmEnabled"),
        KERBEROS_KNOWLEDGEBASE_ENABLED("jiraKerberosKnowledgeBaseEnabled"),
        REST_AUTH_ENABLED("restAuthEnabled"),
        USERNAME_ATTR_LOOKUP_ENABLED("userNameAttributeLookupEnabled"),
        USER_PRINCIPAL_ATTR_LOOKUP_ENABLED("userPrincipalNameLookupEnabled"),
        WEBDAV_ENABLED("webdavEnabled"),
        SHOW_WELCOME_MESSAGE("showWelcomeMessage"),
        ERROR_PAGE_MESSAGE("errorPageMessage"),
        TRADITIONALLOGINDISABLEDMESSAGE("traditionalLoginDisabledMessage"),
        SAML_LOGIN_USERNAME_PLACEHOLDER("samlLoginUsernamePlaceholder"),
        USERNAME_FIELD_TEXT("usernameFieldText"),
        NEXT_BUTTON_TEXT("nextButtonText"),
        IDP_LIST_TITLE_TEXT("idpListTitleText"),
        HEADER_USERNAME_IP_UNBLOCKEDLIST("headerUsernameIpWhitelist"), //Old
        HEADER_USERNAME_v5_IP_UNBLOCKEDLIST("version5headerUsernameIpWhitelist"),
        HEADER_USERNAME_ATTRIBUTE("headerUsernameAttribute"),
        HEADERAUTH_USE_X_FORWARDED_FOR("headerauthUseXForwardedFor"),
        HEADER_EMAIL_ATTRIBUTE("headerEmailAttribute"),
        REMEMBERME_COOKIE_ENABLED("remembermeCookieEnabled"),
        API_TOKENS_ENABLED("apiTokensEnabled"),
        USER_API_TOKEN_ENABLED("userApiTokenEnabled"),
        API_TOKEN_USER_PERMISSION("apiTokenUserPermission"),
        API_TOKEN_ALLOWED_USER_GROUPS("apiTokenAllowedUserGroups"),
        API_TOKEN_IP_BLOCKEDLIST("apiTokenIpBlacklist"), //Old blockedlist
        API_TOKEN_IP_UNBLOCKEDLIST("apiTokenIpWhitelist"), //Old unblockedlist
        API_TOKEN_v5_IP_BLOCKEDLIST("version5ApiTokenIpBlockedList"),
        API_TOKEN_v5_IP_UNBLOCKEDLIST("version5ApiTokenIpUnblockedList"),
        API_TOKEN_IP_RESTRICTION_TYPE("apiTokenIpRestrictionType"),
        API_TOKEN_USER_MAX_TIME_RESTRICTION("apiTokensUserMaxTimeRestriction"),
        SSO_ENABLED_FOR_USER_AVATAR("SSOEnabledForUserAvatar"),
        /**
         * Plugin version last recorded in settings, compared with the running build version by the
         * upgrade checks.
         */
        KSSO_VERSION("kssoVersion"),
        LOCKED_REST_API_ERROR_PAGE_MESSAGE("lockedRestApiErrorPageMessage"),
        USER_DETAILS_IN_COMMENTS_ENABLED("userdetailsInComments"),
        ALLOW_TRADITIONAL_LOGIN_GROUPS("allowTraditionalLoginGroups"),
        DISALLOW_TRADITIONAL_LOGIN_GROUPS("disallowTraditionalLoginGroups"),
        ALLOW_KERBEROS_LOGIN_GROUPS("allowKerberosLoginGroups"),
        DISALLOW_KERBEROS_LOGIN_GROUPS("disallowKerberosLoginGroups"),
        API_TOKEN_ACCESS_URLS("apiTokenAccessUrls"),
        FORCED_SSO_URLS("forcedSsoUrls"),
        /**
         * Holds the JSON array written by saveUpgradeFailures and read by getUpgradeFailures.
         */
        UPGRADE_FAILURES("upgradeFailures");

        public final String key;

        KEYS(String key) { this.key = key; }
    }

    /**
     * Restriction modes are stored by enum name; the alias keeps values saved under the older
     * spelling readable.
     */
    public enum IpRestrictionType {
        UNRESTRICTED("UNRESTRICTED"),
        UNBLOCKEDLIST("WHITELIST"),
        BLOCKEDLIST("BLACKLIST");


        private final String alias;
        IpRestrictionType(String alias){
            this.alias = alias;
        }

        /**
         * Matches the enum name or the alias, so "WHITELIST" and "UNBLOCKEDLIST" both give
         * UNBLOCKEDLIST. A null or unknown value matches nothing and throws
         * IllegalArgumentException.
         */
        public static IpRestrictionType getValueByNameOrAlias(String name){
            return Arrays.stream(IpRestrictionType.values())
                    .filter(m -> m.name().equals(name) || m.alias.equals(name))
                    .findAny()
                    .orElseThrow(IllegalArgumentException::new);
        }

        /**
         * Label for display; the default branch cannot be reached with the three constants but
         * gives the switch a result on every path.
         */
        public String stringValue() {
            switch (this) {
                case UNBLOCKEDLIST:
                    return "Unblocked list";
                case BLOCKEDLIST:
                    return "Blocked list";
                case UNRESTRICTED:
                    return "Unrestricted";
                default:
                    throw new IllegalArgumentException("Bad type");
            }
        }

    }

    /**
     * Both caches expire entries one minute after they are written, which bounds how long a marker
     * file or keytab changed outside these setters can go unnoticed.
     */
    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                           @ComponentImport ApplicationProperties applicationProperties,
                           @ComponentImport PluginLicenseManager licenseManager,
                           @ComponentImport PluginAccessor pluginAccessor,
                           @ComponentImport PluginMetadataManager pluginMetadataManager)
    {
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        stats = new Stats();
        this.pluginAccessor = pluginAccessor;
        this.pluginMetadataManager = pluginMetadataManager;
        oneMinuteCache = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build();
        subjectCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    }

    /**
     * Shared cache of mixed values keyed by string: marker-file booleans, the keytab entry list
     * and the IpRestrictionConfig. Readers cast on the way out, so each key must keep holding one
     * type.
     */
    private final Cache<String, Object> oneMinuteCache;
    /**
     * Logged-in JAAS Subjects keyed by service principal. Guava stores nothing when the loader
     * throws, so a failed login is retried on the next call.
     */
    private final Cache<String, Subject> subjectCache;



    /**
     * Accepts only "Negotiate " followed by at least one character, a length of 11 or more for the
     * 10-character prefix; anything else yields null rather than an exception. The Base64 text is
     * decoded, SpNego strips the SPNEGO wrapper, and the inner Kerberos token is parsed; errors
     * from those steps propagate to the caller.
     */
    public static DecodedKerberosToken decodeKerberosToken(String tokenString) throws Exception {
        if(tokenString != null && tokenString.startsWith("Negotiate ") && tokenString.length() >= "Negotiate ".length()+1) {
            final byte[] token = org.apache.commons.codec.binary.Base64.decodeBase64(
                    StandardCharsets.UTF_8.encode(tokenString.substring("Negotiate ".length())).array());
            final byte[] kerberosToken = new SpNego().getKerberosToken(token);

            return DecodedKerberosToken.fromToken(kerberosToken);
        } else {
            return null;
        }
    }

    /**
     * Settings are read as Object; this turns a stored value into a string while keeping an unset
     * value as null.
     */
    private static String nullsafe(Object param) {
        return param == null ? null : param.toString();
    }

    /**
     * Absolute host base URL followed by the plugin servlet path; used to build links in upgrade
     * results.
     */
    public String getPluginRootUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)+"/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    }

    /**
     * Reads the bundled build properties from the classpath; an IOException while reading is
     * swallowed and the properties loaded so far are returned.
     */
    public static Properties getBuildInfo() {
        Properties buildInfo = new Properties();
        try (InputStream is = KerbConfManager.class.getResourceAsStream("/build-info.properties")) {
            buildInfo.load(is);
        } catch (IOException e) {
            // Ignore
        }
        return buildInfo;
    }

    public boolean isLicenseDefined() {
        return licenseManager.getLicense().isDefined();
    }

    public Stats getStats() {
        return stats;
    }



    /**
     * Returns the Subject for the token's principal, logging in at most once per principal per
     * minute through subjectCache. The keytab entries are loaded first because
     * getPrincipalForSubject needs their count to choose between the token principal and a stored
     * one. A null token yields null.
     */
    public Subject getSubject(DecodedKerberosToken decodedKerberosToken)  {
        if(decodedKerberosToken == null) {
            return null;
        }

        Keytab keytab = new Keytab(getKeytabInfos());
        String tokenPrincipal = getPrincipalForSubject(decodedKerberosToken, keytab);

        try {
            // Guava runs the loader once for concurrent callers on the same key; a LoginException
            // from the loader arrives as ExecutionException and is rethrown unchecked below.
            return subjectCache.get(tokenPrincipal, () -> {

                // JAAS loads login module classes through the thread context class loader, so the
                // login runs with ComponentLocator's loader set as context loader.
                return ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> {

                    JaasConfig config = new JaasConfig(getKeytabFile(), tokenPrincipal);


                    // The handler supplies nothing and only logs the callbacks it is asked for, so
                    // the login has to succeed from the keytab file and principal given to
                    // JaasConfig.
                    CallbackHandler cbh = callbacks -> log.info("{} callbacks: {}", callbacks.length, callbacks);


                    // The Subject argument is null, so LoginContext creates a new Subject that
                    // login() fills.
                    LoginContext ctx = new LoginContext("atlaskerb", null, cbh, config);

                    ctx.login();

                    return ctx.getSubject();
                });
            });
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed to obtain Subject", e);
        }
    }

    /**
     * Reads the Authorization header and passes it on only when it starts with "Negotiate"; a
     * missing header or another scheme such as Basic gives null. This check has no trailing space,
     * so "NegotiateX" gets past it and is then turned into null by the static decoder.
     */
    public DecodedKerberosToken decodeKerberosToken(HttpServletRequest request) throws Exception {
        String atz = request.getHeader("Authorization");

        if(atz == null) {
            return null;
        }

        if(!atz.startsWith("Negotiate")) {
            return null;
        }

        return decodeKerberosToken(atz);

    }

    private String getPrincipalForSubject(DecodedKerberosToken decodedKerberosToken, Keytab keytab) {
        String tokenPrincipal = decodedKerberosToken.getService()+"/"+decodedKerberosToken.getHost()+"@"+decodedKerberosToken.getRealm();
        final String oldConfiguredPrincipal = (String) settings().get(KEYS.PRINCIPAL.key);

        if(oldConfiguredPrincipal != null && keytab.getEntries().size() == 1) {
            if(!oldConfiguredPrincipal.equals(tokenPrincipal)) {
                return oldConfiguredPrincipal;
            }
        }
        return tokenPrincipal;
    }

    /**
     * Drops the parsed keytab list and every Subject, so the next getSubject rereads the keytab
     * and logs in again. Other oneMinuteCache entries stay.
     */
    public synchronized void flushKeytabCaches() {
        oneMinuteCache.invalidate(KEYTAB_INFO_KEY);
        subjectCache.invalidateAll();
    }


    /**
     * Whether or not we should attempt to look up users by userNameAttribute
     * @return defaults to false if not set
     */
    public boolean isUserNameAttributeLookupEnabled() {
        // True if either the current key or the older principal-name key holds "true"; the setter
        // removes the older key so only one source remains.
        Object userNameAttributeLookupEnabled = settings().get(KEYS.USERNAME_ATTR_LOOKUP_ENABLED.key);
        return "true".equals(userNameAttributeLookupEnabled) || "true".equals(settings().get(KEYS.USER_PRINCIPAL_ATTR_LOOKUP_ENABLED.key));
    }

    public void setUserNameAttributeLookupEnabled(boolean userNameAttributeLookupEnabled) {
        settings().put(KEYS.USERNAME_ATTR_LOOKUP_ENABLED.key,Boolean.toString(userNameAttributeLookupEnabled));
        settings().remove(KEYS.USER_PRINCIPAL_ATTR_LOOKUP_ENABLED.key);
    }

    /**
     * Is kerberos enabled. Defaults to true
     * @return kerberos enabled
     */
    public boolean isKerberosEnabled() {
        // Only the exact string "false" disables Kerberos; an unset key or any other value counts
        // as enabled.
        return !"false".equals(settings().get(KEYS.KERBEROS_ENABLED.key));
    }

    public void setKerberosEnabled(boolean kerberosEnabled) {
        settings().put(KEYS.KERBEROS_ENABLED.key,Boolean.toString(kerberosEnabled));
    }

    /**
     * Show welcome message. Defaults to true
     * @return show welcome message
     */
    public boolean showWelcomeMessage() {
        // Same default-on rule: anything but "false", including no value, shows the message.
        return !"false".equals(settings().get(KEYS.SHOW_WELCOME_MESSAGE.key));
    }

    public void setShowWelcomeMessage(boolean showWelcomeMessage) {
        settings().put(KEYS.SHOW_WELCOME_MESSAGE.key,Boolean.toString(showWelcomeMessage));
    }


    /**
     * Write manual login entries to log?
     * @return should we log manual login entries?
     */
    public boolean isManualLoginLogEnabled() {
        // Default-off flags like this one are true only for the exact string "true", so an unset
        // key reads as false.
        return "true".equals(settings().get(KEYS.MANUAL_LOGIN_LOG_ENABLED.key));
    }

    public void setManualLoginLogEnabled(boolean manualLoginLogEnabled) {
        settings().put(KEYS.MANUAL_LOGIN_LOG_ENABLED.key,Boolean.toString(manualLoginLogEnabled));
    }


    /**
     * @return is preemptiveauth configured
     */
    public boolean isPreemptiveAuthEnabled() {
        return "true".equals(settings().get(KEYS.PREEMPTIVE_AUTH_ENABLED.key));
    }

    public void setPreemptiveAuthEnabled(boolean preemptiveAuthConfigured) {
        settings().put(KEYS.PREEMPTIVE_AUTH_ENABLED.key, Boolean.toString(preemptiveAuthConfigured));
    }

    public boolean isSendToLoginEnabled() {
        return "true".equals(settings().get(KEYS.SEND_TO_LOGIN_ENABLED.key));
    }

    public void setSendToLoginEnabled(boolean sendToLoginEnabledConfigured) {
        settings().put(KEYS.SEND_TO_LOGIN_ENABLED.key, Boolean.toString(sendToLoginEnabledConfigured));
    }


    /**
     * Presence of the login marker file, cached for up to one minute. Deleting the file by hand
     * takes effect once the cached value expires, while setTraditionalLoginDisabled invalidates it
     * at once. Only checked exceptions from the loader reach the catch; there login stays enabled.
     */
    public boolean isTraditionalLoginDisabled() {
        try {
            return (boolean) oneMinuteCache.get("isTraditionalLoginDisabled", () -> {
                File disableLoginFile = new File(homeDirectoryResolver.getHomeDirectory(), disableLoginFileName);
                return disableLoginFile.exists() && disableLoginFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking username password disable status", e.getCause());
            return false;
        }

    }


    /**
     * True when the login marker file exists without the JSD-enabled line, so this switch only
     * matters while traditional login is disabled. For example, a file written with
     * traditionalLoginDisabledJSD false holds that line and gives false. Unlike its neighbours, a
     * read error here returns true.
     */
    public boolean isTraditionalLoginDisabledJSD() {
        try {
            return (boolean) oneMinuteCache.get("isTraditionalLoginDisabledJSD", () -> {
                File file = new File(homeDirectoryResolver.getHomeDirectory(), disableLoginFileName);
                if (file.exists() && file.isFile()) {
                    String fileContents = FileUtils.readFileToString(file);
                    return !fileContents.contains(isTraditionalLoginEnabledJSDContent);
                } else {
                    return false;
                }
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isTraditionalLoginDisabled status", e.getCause());
            return true;
        }
    }

    /**
     * Presence of the CSRF marker file, cached for up to one minute; without the file the check is
     * off, and an error also leaves it off.
     */
    public boolean isCsrfOriginCheckEnabled() {
        try {
            return (boolean) oneMinuteCache.get("isCsrfOriginCheckDisabled", () -> {
                File enableCsrfOriginCheckFile = new File(homeDirectoryResolver.getHomeDirectory(), enableCsrfOriginCheckFileName);
                return enableCsrfOriginCheckFile.exists() && enableCsrfOriginCheckFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking CSRF origin check status", e.getCause());
            return false;
        }

    }



    /**
     * True only when the login marker file exists and contains the basic-auth line, which
     * setTraditionalLoginDisabled writes when basicAuthDisabled is set.
     */
    public boolean isBasicAuthDisabled() {
        try {
            return (boolean) oneMinuteCache.get("isBasicAuthDisabled", () -> {
                File file = new File(homeDirectoryResolver.getHomeDirectory(), disableLoginFileName);
                if (file.exists() && file.isFile()) {
                    String fileContents = FileUtils.readFileToString(file);
                    return fileContents.contains(isBasicAuthDisabledContent);
                } else {
                    return false;
                }
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isBasicAuthDisabled status", e.getCause());
            return false;
        }
    }

    /**
     * Writes or deletes the login marker file that the three readers above consult. The two extra
     * flags only shape the text when disabling; when enabling, the file is deleted and they are
     * ignored. Example: (true, true, false) writes the explanation, then
     * "isBasicAuthDisabled=true" and "isTraditionalLoginEnabledJSD=true" after blank lines, so
     * isTraditionalLoginDisabled and isBasicAuthDisabled read true and
     * isTraditionalLoginDisabledJSD reads false.
     */
    public void setTraditionalLoginDisabled(boolean traditionalLoginDisabled, boolean basicAuthDisabled, boolean traditionalLoginDisabledJSD) {
        try {
            File file = new File(homeDirectoryResolver.getHomeDirectory(), disableLoginFileName);
            if (traditionalLoginDisabled) {
                String content = traditionalLoginDisabledFileContent;
                if (basicAuthDisabled) {
                    content += "\n\n"+isBasicAuthDisabledContent;
                }
                if (!traditionalLoginDisabledJSD) {
                    content += "\n\n"+isTraditionalLoginEnabledJSDContent;
                }
                file.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(file, content.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(Paths.get(file.getPath()));
            }
            // Clears the whole cache so every marker-file reader sees the new file at once, not
            // after expiry. Errors below are logged and not rethrown.
            oneMinuteCache.invalidateAll();
        } catch (IOException e) {
            String action = traditionalLoginDisabled ? "create" : "delete";
            log.error("Unable to " + action + " file: " + disableLoginFileName, e);
        } catch (Exception e) {
            String action = traditionalLoginDisabled ? "create" : "delete";
            log.error("Something failed when trying to" + action + " file: " + disableLoginFileName, e);
        }
    }

    /**
     * Same write-or-delete pattern for the CSRF marker file, but returns true on success and false
     * when an exception was logged, so the caller can report the outcome.
     */
    public boolean setCsrfOriginCheckEnabled(boolean csrfOriginCheckEnabled) {
        try {
            File file = new File(homeDirectoryResolver.getHomeDirectory(), enableCsrfOriginCheckFileName);
            if (csrfOriginCheckEnabled) {
                file.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(file, csrfOriginCheckFileContent.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(Paths.get(file.getPath()));
            }
            oneMinuteCache.invalidateAll();
            return true;
        } catch (IOException e) {
            String action = csrfOriginCheckEnabled ? "create" : "delete";
            log.error("Unable to " + action + " file: " + enableCsrfOriginCheckFileName, e);
        } catch (Exception e) {
            String action = csrfOriginCheckEnabled ? "create" : "delete";
            log.error("Something failed when trying to" + action + " file: " + enableCsrfOriginCheckFileName, e);
        }
        return false;
    }

    /**
     * Writes or deletes the REST restriction marker; completeLockdown appends its line so
     * isRestApiCompleteLockdown can tell a full lockdown from the plain restriction. Disabling
     * deletes the file and clears both states together.
     */
    public void setRestApiRestrictedToApiTokens(boolean restApiRestricted, boolean completeLockdown) {
        try {
            File file = new File(homeDirectoryResolver.getHomeDirectory(), restApiRestrictedFilename);
            if (restApiRestricted) {
                String content = restApiRestrictedToApiTokenFileContent;
                if (completeLockdown) {
                    content += "\n\n"+completeLockdownContent;
                }
                file.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(file, content.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.deleteIfExists(Paths.get(file.getPath()));
            }
            oneMinuteCache.invalidateAll();
        } catch (IOException e) {
            String action = restApiRestricted ? "create" : "delete";
            log.error("Unable to " + action + " file: " + restApiRestrictedFilename, e);
        } catch (Exception e) {
            String action = restApiRestricted ? "create" : "delete";
            log.error("Something failed when trying to" + action + " file: " + restApiRestrictedFilename, e);
        }
    }

    /**
     * Forces a reread of marker files, the IP restriction config and keytab entries; Subjects in
     * subjectCache are not affected.
     */
    public void flushOneMinuteCache() {
        oneMinuteCache.invalidateAll();
    }

    /**
     * Presence of the REST restriction marker, cached for one minute; a read error leaves the
     * restriction off.
     */
    public boolean isRestApiRestrictedToApiTokens() {
        try {
            return (boolean) oneMinuteCache.get("isRestApiRestrictedToApiTokens", () -> {
                File restApiRestrictedFile = new File(homeDirectoryResolver.getHomeDirectory(), restApiRestrictedFilename);
                return restApiRestrictedFile.exists() && restApiRestrictedFile.isFile();
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isRestApiRestrictedToTokens status", e.getCause());
            return false;
        }
    }

    /**
     * True only while the REST marker exists and contains the complete-lockdown line.
     */
    public boolean isRestApiCompleteLockdown() {
        try {
            return (boolean) oneMinuteCache.get("isRestApiCompleteLockdown", () -> {
                File restApiRestrictedFile = new File(homeDirectoryResolver.getHomeDirectory(), restApiRestrictedFilename);
                if (restApiRestrictedFile.exists() && restApiRestrictedFile.isFile()) {
                    String fileContents = FileUtils.readFileToString(restApiRestrictedFile);
                    return fileContents.contains(completeLockdownContent);
                } else {
                    return false;
                }
            });
        } catch (ExecutionException e) {
            log.error("Unexpected error checking isRestApiCompleteLockdown status", e.getCause());
            return false;
        }
    }

    @Nullable
    public String getLockedRestApiErrorPageMessage() {
        // Null when no custom message is stored.
        return (String) settings().get(KEYS.LOCKED_REST_API_ERROR_PAGE_MESSAGE.key);
    }

    /**
     * A null message is ignored and any stored text kept; an empty string is stored as given.
     */
    public void setLockedRestApiErrorPageMessage(String message) {
        Option.of(message).peek(msg -> settings().put(KEYS.LOCKED_REST_API_ERROR_PAGE_MESSAGE.key, msg));
    }

    /**
     * Template shown with a literal placeholder for the URL; only the marker file name is filled
     * in.
     */
    public String getTemplateLockedRestApiErrorPageMessage() {
        return String.format("REST URL <requested REST URL> has been blocked for non-API token access by your Administrator in Obredor SSO. To open this endpoint, either do so under Rest API access in Obredor SSO, or remove the file %s on the server", restApiRestrictedFilename);
    }

    /**
     * Fills in the requested URI, or a generic placeholder when it is null, and the marker file
     * name.
     */
    public String getDefaultLockedRestApiErrorPageMessage(String maybeRequestUri) {
        final String requestedUri = Option.of(maybeRequestUri).getOrElse("<REST API endpoint>");
        return String.format("The REST URL %s has been blocked for non-API token access by your Administrator in Obredor SSO. To open this endpoint, either do so under Rest API access in Obredor SSO, or remove the file '%s' on the server", requestedUri, restApiRestrictedFilename);
    }

    /**
     * Gives an empty string instead of failing when no resolver or home directory is available.
     */
    public String getKerberosHomeDirectoryPath() {
        if (homeDirectoryResolver != null && homeDirectoryResolver.getHomeDirectory() != null) {
            return homeDirectoryResolver.getHomeDirectory().getPath();
        } else {
            return "";
        }
    }

    /**
     * A stored message overrides the built-in default; only null falls back, so an empty stored
     * string is returned as it is.
     */
    public String getErrorPageMessage() {
        if (settings().get(KEYS.ERROR_PAGE_MESSAGE.key) != null) {
            return (String) settings().get(KEYS.ERROR_PAGE_MESSAGE.key);
        }

        return getDefaultErrorPageMessage();
    }
    public void setErrorPageMessage(String message) {
        settings().put(KEYS.ERROR_PAGE_MESSAGE.key, message);
    }

    /**
     * Contains two %s placeholders that the caller fills with String.format.
     */
    public String getTraditionalLoginDisabledDefaultMessage() {
        return "<html><body><h2 style=\"padding-top:20px\">Username / password login is disabled by your administrator.</h2> \n\n<br><br>Return to the <a href=\"%s%s\">login page</a> and try again.</body></html>";
    }

    public String getTraditionalLoginDisabledMessage() {
        if (settings().get(KEYS.TRADITIONALLOGINDISABLEDMESSAGE.key) != null) {
            return (String) settings().get(KEYS.TRADITIONALLOGINDISABLEDMESSAGE.key);
        }

        return getTraditionalLoginDisabledDefaultMessage();
    }
    public void setTraditionalLoginDisabledMessage(String message) {
        settings().put(KEYS.TRADITIONALLOGINDISABLEDMESSAGE.key, message);
    }

    /**
     * The text getters here share one rule: a non-null stored value wins, otherwise the matching
     * getDefault method supplies the text.
     */
    public String getSamlLoginUsernamePlaceholder() {
        if (settings().get(KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key) != null) {
            return (String) settings().get(KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key);
        }
        return getDefaultSamlLoginUsernamePlaceholder();
    }

    public void setSamlLoginUsernamePlaceholder(String placeholder) {
        settings().put(KEYS.SAML_LOGIN_USERNAME_PLACEHOLDER.key, placeholder);
    }

    public String getUsernameFieldText() {
        if (settings().get(KEYS.USERNAME_FIELD_TEXT.key) != null) {
            return (String) settings().get(KEYS.USERNAME_FIELD_TEXT.key);
        }
        return getDefaultUsernameFieldText();
    }

    public void setUsernameFieldText(String usernameFieldText) {
        settings().put(KEYS.USERNAME_FIELD_TEXT.key, usernameFieldText);
    }

    public String getDefaultUsernameFieldText() {
        return "Username";
    }

    public String getNextButtonText() {
        if (settings().get(KEYS.NEXT_BUTTON_TEXT.key) != null) {
            return (String) settings().get(KEYS.NEXT_BUTTON_TEXT.key);
        }
        return getDefaultNextButtonText();
    }

    public void setNextButtonText(String nextButtonText) {
        settings().put(KEYS.NEXT_BUTTON_TEXT.key, nextButtonText);
    }

    public String getDefaultNextButtonText() {
        return "Next";
    }

    public String getIdpListTitleText() {
        if (settings().get(KEYS.IDP_LIST_TITLE_TEXT.key) != null) {
            return (String) settings().get(KEYS.IDP_LIST_TITLE_TEXT.key);
        }
        return getDefaultIdpListTitleText();
    }

    public void setIdpListTitleText(String idpListTitleText) {
        settings().put(KEYS.IDP_LIST_TITLE_TEXT.key, idpListTitleText);
    }

    public String getDefaultIdpListTitleText() {
        return "Log in with";
    }

    public String getDefaultSamlLoginUsernamePlaceholder() {
        return "user.name@example.com";
    }

    public String getDefaultErrorPageMessage() {
        return "This can occur for a variety of reasons, but most likely you just need to try logging in again. If this fails, please try closing your browser completely before trying again. If the issue persists, please contact your administrator.";
    }

    // Reads the version 5 setting, the one setHeaderUsernameIpUnblockedList writes
    public String[] getHeaderUsernameIpUnblockedList() {
        return ListParseUtils.parseArrayFromNewlines((String) settings().get(KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST.key));
    }

    /**
     * An empty string is stored as null so the setting reads as unset; whitespace-only input is
     * kept. The cache is cleared so cached values derived from settings are rebuilt on the next
     * read.
     */
    public void setHeaderUsernameIpUnblockedList(String unblockedlist) {
        if (unblockedlist != null && unblockedlist.isEmpty()) {
            unblockedlist = null;
        }
        settings().put(KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST.key, unblockedlist);
        oneMinuteCache.invalidateAll();
    }

    /**
     * Raw stored text, unlike the parsed array from getHeaderUsernameIpUnblockedList.
     */
    public String getHeaderUsernameIpUnblockedListAsString() {
        return (String) settings().get(KEYS.HEADER_USERNAME_v5_IP_UNBLOCKEDLIST.key);
    }

    public String getHeaderUsernameAttribute() {
        return (String) settings().get(KEYS.HEADER_USERNAME_ATTRIBUTE.key);
    }

    public void setHeaderUsernameAttribute(String username) {
        if (username != null && username.isEmpty()) {
            username = null;
        }
        settings().put(KEYS.HEADER_USERNAME_ATTRIBUTE.key, username);
        oneMinuteCache.invalidateAll();
    }

    public String getHeaderEmailAttribute() {
        return (String) settings().get(KEYS.HEADER_EMAIL_ATTRIBUTE.key);
    }

    public void setHeaderEmailAttribute(String email) {
        if (email != null && email.isEmpty()) {
            email = null;
        }
        settings().put(KEYS.HEADER_EMAIL_ATTRIBUTE.key, email);
        oneMinuteCache.invalidateAll();
    }

    public boolean isHeaderauthUseXForwardedFor() {
        Object isHeaderauthUseXForwardedFor = settings().get(KEYS.HEADERAUTH_USE_X_FORWARDED_FOR.key);
        return "true".equals(isHeaderauthUseXForwardedFor) ;
    }

    public void setHeaderauthUseXForwardedFor(boolean headerauthUseXForwardedFor) {
        settings().put(KEYS.HEADERAUTH_USE_X_FORWARDED_FOR.key,Boolean.toString(headerauthUseXForwardedFor));
    }

    /**
     * Read-modify-write of the comma-separated set: the parsed set is changed and written back
     * whole, which relies on parseSetFromCommaSeparated returning a mutable set. Adding a path
     * already present or removing a missing one just rewrites the same content.
     */
    public void addPreemptiveAuthExcludedPaths(String url) {
        Set<String> urls = getPreemptiveAuthExcludedPaths();
        urls.add(url);
        settings().put(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public void removePreemptiveAuthExcludedPaths(String url) {
        Set<String> urls = getPreemptiveAuthExcludedPaths();
        urls.remove(url);
        settings().put(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    public Set<String> getPreemptiveAuthExcludedPaths() {
        final String preemptiveAuthExcludedPaths = (String) settings().get(KEYS.PREEMPTIVE_AUTH_EXCLUDED_PATHS.key);
        return ListParseUtils.parseSetFromCommaSeparated(preemptiveAuthExcludedPaths);
    }

    /**
     * Splits without trimming and keeps stored order, dropping duplicates; "/a,/b" gives /a and
     * /b. A null or blank value gives an immutable empty set.
     */
    public Set<String> getRestExcludedPaths() {
        String excludedPaths = (String) settings().get(KEYS.REST_EXCLUDED_PATHS.key);

        if (excludedPaths == null || excludedPaths.trim().isEmpty()) {
            return Collections.emptySet();
        } else {
            return new LinkedHashSet<>(Arrays.asList(excludedPaths.split(",")));
        }
    }

    /**
     * Puts a slash in front of each path that lacks one and joins with commas, so {"rest/api",
     * "/x"} becomes "/rest/api,/x". An empty set stores an empty string, which
     * getRestExcludedPaths reads back as an empty set.
     */
    public void setRestExcludedPaths(Set<String> excludedPaths) {
        StringBuilder sb = new StringBuilder();

        for (String path : excludedPaths) {
            if (!StringUtils.startsWith(path, "/")) {
                path = "/" + path;
            }

            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(path);
        }

        settings().put(KEYS.REST_EXCLUDED_PATHS.key, sb.toString());
    }

    /**
     * Are Bitbucket SCM URLs enabled?
     * @return Returns true if enabled
     */
    public boolean isBitbucketScmUrlsEnabled() {
        Object bitbucketScmUrlsEnabled = settings().get(KEYS.BITBUCKET_SCM_URLS_ENABLED.key);
        return "true".equals(bitbucketScmUrlsEnabled);
    }

    public void setBitbucketScmUrlsEnabled(boolean bitbucketScmUrlsEnabled) {
        settings().put(KEYS.BITBUCKET_SCM_URLS_ENABLED.key,Boolean.toString(bitbucketScmUrlsEnabled));
    }

    /**
     * Have we configured any setting for bitbucketScmUrls?
     * @return true if we have stored any config for this setting
     */
    public boolean isBitbucketScmUrlsUsed() {
        // Separates never-set from explicitly off: any stored value, including "false", counts as
        // used.
        Object bitbucketScmUrlsEnabled = settings().get(KEYS.BITBUCKET_SCM_URLS_ENABLED.key);
        return bitbucketScmUrlsEnabled != null;
    }

    public boolean isBitbucketKerberosScmUrlsDefault() {
        // Defaults to false
        return "true".equals(settings().get(KEYS.BITBUCKET_SCM_URLS_DEFAULT.key));
    }

    public void setBitbucketKerberosScmUrlsDefault(boolean bitbucketKerberosScmUrlsDefault) {
        settings().put(KEYS.BITBUCKET_SCM_URLS_DEFAULT.key,Boolean.toString(bitbucketKerberosScmUrlsDefault));
    }

    /**
     * Is REST Authentication enabled
     * @return true if enabled
     */
    public boolean isRestAuthEnabled() {
        // True if either the older key or the current key holds "true"; setRestAuthEnabled writes
        // the current key and removes the older one so a stale value cannot keep it on.
        Object jiraRestAuthEnabled = settings().get(KEYS.JIRA_REST_AUTH_ENABLED.key);
        Object restAuthEnabled = settings().get(KEYS.REST_AUTH_ENABLED.key);
        return "true".equals(jiraRestAuthEnabled) || "true".equals(restAuthEnabled);
    }

    public void setRestAuthEnabled(boolean restAuthEnabled) {
        settings().put(KEYS.REST_AUTH_ENABLED.key,Boolean.toString(restAuthEnabled));
        // Remove previous setting
        settings().remove(KEYS.JIRA_REST_AUTH_ENABLED.key);
    }

    /**
     * Are Bitbucket Kerberos SCM URLs enabled?
     * @return Returns true if enabled
     */
    public boolean isBitbucketKerberosScmUrlsEnabled() {
        Object bitbucketScmUrlsEnabled = settings().get(KEYS.BITBUCKET_KERBEROS_SCM_URLS_ENABLED.key);
        return "true".equals(bitbucketScmUrlsEnabled);
    }

    public void setBitbucketKerberosScmUrlsEnabled(boolean bitbucketKerberosScmUrlsEnabled) {
        settings().put(KEYS.BITBUCKET_KERBEROS_SCM_URLS_ENABLED.key,Boolean.toString(bitbucketKerberosScmUrlsEnabled));
    }


    public boolean isWebdavEnabled() {
        return "true".equals(settings().get(KEYS.WEBDAV_ENABLED.key));
    }

    public void setWebdavEnabled(boolean webdavEnabled) {
        settings().put(KEYS.WEBDAV_ENABLED.key,Boolean.toString(webdavEnabled));
    }

    public boolean isClientFailureCollectionEnabled() {
        return "true".equals(settings().get(KEYS.FAILURE_COLLECTION.key));
    }

    public void setClientFailureCollectionEnabled(boolean enabled) {
        settings().put(KEYS.FAILURE_COLLECTION.key,Boolean.toString(enabled));
    }

    /**
     * The resolver is read on each file access, so replacing it redirects later marker-file and
     * uploaded-keytab lookups.
     */
    public void setHomeDirectoryResolver(HomeDirectoryResolver homeDirectoryResolver) {
        this.homeDirectoryResolver = homeDirectoryResolver;
    }

    /**
     * True only when a keytab path resolves to an existing regular file; an unset path gives
     * false.
     */
    public boolean isKeytabConfigured() {
        File keytabFile = getKeytabFile();
        if (keytabFile == null) {
            return false;
        } else {
            return keytabFile.exists() && keytabFile.isFile();
        }
    }

    public boolean isKeytabUploaded() {
        return "true".equals(settings().get(KEYS.KEYTAB_UPLOADED.key));
    }

    /**
     * An uploaded keytab in the home directory takes precedence; otherwise the configured path is
     * used, or null when none is set.
     */
    public File getKeytabFile() {
        if (isKeytabUploaded()) {
            return getUploadedKeytabFile();
        } else {
            String keytabFile = nullsafe(settings().get(KEYS.KEYTAB_FILE.key));
            return keytabFile == null ? null : new File(keytabFile);
        }
    }

    /**
     * Switches to a keytab at a given path: records the absolute path, clears the uploaded flag,
     * drops any stored principal and flushes keytab caches so the next login uses the new file. A
     * null path throws NullPointerException before anything changes.
     */
    public void setKeytabFile(File path) {
        settings().put(KEYS.KEYTAB_FILE.key, path.getAbsolutePath());
        settings().put(KEYS.KEYTAB_UPLOADED.key,"false");
        settings().remove(KEYS.PRINCIPAL.key);
        flushKeytabCaches();

    }

    /**
     * Groups are one per line, each trimmed and collected into a sorted set, so "  admins \r\n
     * devs\nadmins" gives [admins, devs]. An empty line between names leaves an empty string in
     * the set. Blank or unset gives an immutable empty set.
     */
    public Set<String> getRequiredGroups() {
        String requiredGroups = (String) settings().get(KEYS.REQUIRED_GROUP.key);
        if (StringUtils.isBlank(requiredGroups)) {
            return Collections.emptySet();
        }

        String[] groups = requiredGroups.trim().split("\\n");
        // Trim each group name
        for (int i = 0; i < groups.length; i++) {
            groups[i] = groups[i].trim();
        }

        return new TreeSet<>(Arrays.asList(groups));
    }

    /**
     * Blank input removes the key so getRequiredGroups returns an empty set; otherwise the raw
     * text is stored and parsed on read.
     */
    public void setRequiredGroups(String requiredGroups) {
        if (StringUtils.isBlank(requiredGroups)){
            settings().remove(KEYS.REQUIRED_GROUP.key);
        } else {
            settings().put(KEYS.REQUIRED_GROUP.key, requiredGroups);
        }
    }

    public String getCrowdAutoAddGroups() {
        return (String) settings().get(KEYS.CROWD_AUTO_ADD_GROUPS.key);
    }

    public void setCrowdAutoAddGroups(String crowdAutoAddGroups) {
        settings().put(KEYS.CROWD_AUTO_ADD_GROUPS.key, crowdAutoAddGroups);
    }

    public String getAdditionalUserSuffix() {
        return (String) settings().get(KEYS.ADDITIONAL_USER_SUFFIX.key);
    }

    public void setAdditionalUserSuffix(String additionalUserSuffix) {
        settings().put(KEYS.ADDITIONAL_USER_SUFFIX.key, additionalUserSuffix);
    }

    public String getRegexLookup() {
        return (String) settings().get(KEYS.REGEX_LOOKUP.key);
    }

    public void setRegexLookup(String regexLookup) {
        settings().put(KEYS.REGEX_LOOKUP.key, regexLookup);
    }

    public String getRegexReplacement() {
        return (String) settings().get(KEYS.REGEX_REPLACEMENT.key);
    }

    public void setRegexReplacement(String regexReplacement) {
        settings().put(KEYS.REGEX_REPLACEMENT.key, regexReplacement);
    }

    public boolean isRegexLookupEnabled() {
        return "true".equals(settings().get(KEYS.REGEX_LOOKUP_ENABLED.key));
    }

    public void setRegexLookupEnabled(boolean enabled) {
        settings().put(KEYS.REGEX_LOOKUP_ENABLED.key, Boolean.toString(enabled));
    }





    /**
     * Parses the keytab at most once per minute and shares the list. A missing file gives an empty
     * list, since Guava caches cannot hold null. A checked exception while reading is rethrown as
     * RuntimeException, so callers such as getSubject fail instead of seeing an empty list.
     */
    public List<KeytabInfo> getKeytabInfos() {
        try {
            return (List<KeytabInfo>) oneMinuteCache.get(KEYTAB_INFO_KEY, () -> {
                File file = getKeytabFile();
                if(file != null && file.exists() && file.isFile()) {
                    try(FileInputStream is = new FileInputStream(file)) {
                        return new KeytabParser().parse(is);
                    }
                } else {
                    return Collections.emptyList();
                }
            });
        } catch (ExecutionException e) {
            throw new RuntimeException("Failed reading keytab info", e);
        }
    }

    /**
     * Snapshot of every KEYS value held as a String; unset keys and other types are left out.
     * restoreSettings takes the same key names.
     */
    public Map<String, String> getSettings() {
        PluginSettings settings = settings();

        Map<String, String> result = new HashMap<>();
        for (KEYS keys : KEYS.values()) {
            Object value = settings.get(keys.key);
            if (value instanceof String) {
                result.put(keys.key, (String)value);
            }

        }

        return result;
    }

    /**
     * Replaces the whole configuration: every known key is removed, then only keys present in
     * props are written, so a key absent from props ends up unset. Other property names are
     * ignored. No cache is flushed here, so cached IP restriction or keytab data keeps its old
     * values until it expires or flushCaches runs.
     */
    public void restoreSettings(Properties props) {
        PluginSettings settings = settings();

        for (KEYS keys : KEYS.values()) {
            settings.remove(keys.key);
        }


        for (KEYS keys : KEYS.values()) {
            String value = props.getProperty(keys.key);
            if (value != null) {
                settings.put(keys.key, value);
            }
        }


    }

    public synchronized void flushCaches() {
        oneMinuteCache.invalidateAll();
        flushKeytabCaches();
    }

    /**
     * Chooses the store on every call. When the lower-cased display name contains "jira" or
     * "confluence", the store for the "atlaskerb" key is used only if it already holds a keytab
     * setting; otherwise the global store is used. The choice therefore depends on what that
     * scoped store holds at the time of the call.
     */
    PluginSettings settings() {
        String dn = applicationProperties.getDisplayName().toLowerCase(Locale.ROOT);
        if (dn.contains("jira") || dn.contains("confluence")) {

            PluginSettings settingsForKey = pluginSettingsFactory.createSettingsForKey(key);
            if (settingsForKeyHasProperties(settingsForKey)) {
                return settingsForKey;
            }
        }
        return pluginSettingsFactory.createGlobalSettings();
    }

    /**
     * The scoped store counts as in use only when one of the two keytab keys is set there; other
     * values are not considered.
     */
    public static boolean settingsForKeyHasProperties(PluginSettings settingsForKey) {
        return (settingsForKey.get(KEYS.KEYTAB_UPLOADED.key) != null)
                || (settingsForKey.get(KEYS.KEYTAB_FILE.key) != null);
    }

    /**
     * Null until setHomeDirectoryResolver is called.
     */
    private HomeDirectoryResolver homeDirectoryResolver;

    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public String getRemoteIpAddress(HttpServletRequest req) {
        String remoteAddr = req.getRemoteAddr();
        String preferredProxyHeader = getPreferredProxyHeader();
        String forwardedFor = preferredProxyHeader == null ? null : req.getHeader(preferredProxyHeader);

        if (forwardedFor != null && !forwardedFor.equals(remoteAddr)) {
            String[] forwardedIps = forwardedFor.split(",");
            for (int i = forwardedIps.length - 1; i >= 0; i--) {
                String forwardedIp = forwardedIps[i].trim();
                if (!forwardedIp.isEmpty()) {
                    return forwardedIp;
                }
            }
        }

        return remoteAddr;
    }

    /**
     * Defaults followed by the custom agents from the cached IpRestrictionConfig;
     * ArrayUtils.addAll returns a copy of the defaults when the custom array is null.
     */
    public String[] getDisabledUserAgents() {
        IpRestrictionConfig restrictionCfg = getIpRestrictionConfig();
        return ArrayUtils.addAll(defaultDisabledUserAgents, restrictionCfg.getCustomDisabledUserAgents());
    }

    /**
     * Built from the current settings at most once per minute under the class name; the
     * restriction and user-agent setters invalidate the cache so a new config is built on the next
     * call. Checked exceptions from construction are rethrown unchecked.
     */
    public IpRestrictionConfig getIpRestrictionConfig() {
        try {
            return (IpRestrictionConfig) oneMinuteCache.get(IpRestrictionConfig.class.getName(), () -> new IpRestrictionConfig(settings()));
        } catch (ExecutionException e) {
            throw new RuntimeException("Couldn't read restriction configuration", e);
        }
    }

    /**
     * True when the running build has major version 5 or later and the saved version is below 5 or
     * unknown. Running 5.2.0 with saved 4.8.1, or with nothing saved, gives true; saved 5.0.0
     * gives false, and an unknown running version gives false.
     */
    public boolean hasVersionWithOldIpRestrictions() {
        return getRunningKssoVersion().flatMap(Version::getMajor).map(major -> major >= 5).getOrElse(false) &&
                getSavedKssoVersion().flatMap(Version::getMajor).map(major -> major < 5).getOrElse(true);
    }

    /**
     * Runs only when a legacy list is stored and the version check says the config predates
     * version 5. Each legacy and new key pair with non-blank legacy text is converted and written
     * on its own, so one failing pair does not stop the others.
     */
    public io.vavr.collection.List<UpgradeConfigEntryResult> convertOldIpRestrictionsToVersion5() {
        if (hasSavedOldIpRestrictions() && hasVersionWithOldIpRestrictions()) {
            log.info("Converting old IP restrictions to new format introduced in K-SSO Enterprise version 5");

            io.vavr.collection.List<UpgradeConfigEntryResult> results = KssoUpgradeManager.ipRestrictionKeysToUpgrade()
                    .filter(oldKeyAndNewKey -> StringUtils.isNotBlank((String) settings().get(oldKeyAndNewKey._1.key)))
                    .map(this::convertAndSaveRestrictions);

            // saveUpgradeFailures filters again, so this filter changes nothing there; an empty
            // result replaces earlier failures with an empty array.
            saveUpgradeFailures(results.filter(UpgradeConfigEntryResult::isFailure));

            // forAll is true for an empty list, so a run that converted nothing also flushes; with
            // any failure the cache is left to expire.
            if (results.forAll(UpgradeConfigEntryResult::isSuccess)) {
                flushOneMinuteCache();
            }
            return results;

        } else {
            log.info("No conversion needed for Obredor SSO IP restrictions. Skipping conversion.");
            return io.vavr.collection.List.empty();
        }
    }

    @NotNull
    private UpgradeConfigEntryResult convertAndSaveRestrictions(Tuple2<KEYS, KEYS> oldKeyAndNewKey) {
        io.vavr.collection.List<Either<String, String>> convertedRestrictions = InternetAddressUtils.Versioning
                .convertOldIpRestrictionFormatToVersion5Format((String) settings().get(oldKeyAndNewKey._1.key));

        if (convertedRestrictions.isEmpty()) {
            return new UpgradeConfigEntryResult(
                    KssoUpgradeManager.ResultCode.SUCCESS,
                    "No data for conversion found.",
                    oldKeyAndNewKey._1,
                    getPluginRootUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2).getOrNull(),
                    PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2).getOrNull()
            );
        } else if (isIpRestrictionConversionSuccessful(convertedRestrictions)){
            // Reached only when every element is Right, so Either::get cannot throw here; the
            // values are joined one per line.
            String convertedIpRestrictions = ListParseUtils.listToStringWithNewlines(convertedRestrictions.map(Either::get));

            log.info("Converted " + oldKeyAndNewKey._1.name());

            settings().put(oldKeyAndNewKey._2.key, convertedIpRestrictions);

            return new UpgradeConfigEntryResult(
                    KssoUpgradeManager.ResultCode.SUCCESS,
                    "Conversion succeeded for " + oldKeyAndNewKey._1.key,
                    oldKeyAndNewKey._1,
                    getPluginRootUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2).getOrNull(),
                    PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2).getOrNull()
            );
        } else {
            log.error("Conversion failed for " + oldKeyAndNewKey._1.name());
            // Each element becomes its converted value or, for a Left, its error message, giving
            // one entry per line for the stored failure.
            io.vavr.collection.List<String> failedConversions = convertedRestrictions.map(either -> either.getOrElse(either::getLeft));
            log.error("Failed conversion: " + ListParseUtils.listToSeparatedString(failedConversions, KssoStringUtils.StringLiteral.COMMA));

            // A blocked list that could not be converted is replaced by a pattern matching every
            // address, so a partly converted list never takes effect; unblocked lists are left
            // untouched.
            blockEveryPatternInBlockedList(oldKeyAndNewKey._1, oldKeyAndNewKey._2);

            return new UpgradeConfigEntryResult(
                    KssoUpgradeManager.ResultCode.FAILURE,
                    "Conversion failed for " + oldKeyAndNewKey._1.key,
                    oldKeyAndNewKey._1,
                    getPluginRootUrl() + "/" + PageNameUtils.getConfigPageRelativeUrl(oldKeyAndNewKey._2).getOrNull(),
                    PageNameUtils.getConfigPageTitle(oldKeyAndNewKey._2).getOrNull(),
                    ListParseUtils.listToStringWithNewlines(failedConversions)
            );
        }
    }

    private void blockEveryPatternInBlockedList(KEYS oldConfigKey, KEYS newConfigKey) {
        // "^.*$" matches any string; the platform line separator follows it.
        final String blockEveryIpAddressPattern = "^.*$" + System.lineSeparator();
        List<KEYS> blockedListConfigKeys = Arrays.asList(
                KEYS.REST_IP_BLOCKEDLIST,
                KEYS.GLOBAL_IP_BLOCKEDLIST,
                KEYS.API_TOKEN_IP_BLOCKEDLIST
        );
        // Only the three legacy blocked-list keys get the block-all entry.
        if (blockedListConfigKeys.contains(oldConfigKey)) {
            settings().put(newConfigKey.key, blockEveryIpAddressPattern);
        }
    }

    /**
     * Success needs a non-empty list in which every element is Right and each converted value
     * passes isValidPermissionList; one Left anywhere fails the whole key.
     */
    private boolean isIpRestrictionConversionSuccessful(io.vavr.collection.List<Either<String, String>> convertedGlobalIpBlockedListEither) {
        return !convertedGlobalIpBlockedListEither.isEmpty() &&
                convertedGlobalIpBlockedListEither.forAll(Either::isRight) &&
                convertedGlobalIpBlockedListEither
                        .filter(Either::isRight)
                        .map(Either::get).forAll(InternetAddressUtils::isValidPermissionList);
    }

    /**
     * Removes the first stored failure recorded for the given legacy key. When none remain, the
     * running version is saved, which makes hasVersionWithOldIpRestrictions false on a version 5
     * build and so stops further conversion runs.
     */
    public void removeUpgradeFailureAfterFix(KEYS oldConfigurationKey) {
        io.vavr.collection.List<UpgradeConfigEntryResult> resultsReduced = getUpgradeFailures()
                .removeFirst(result -> result.getOldConfigurationKey() == oldConfigurationKey);

        saveUpgradeFailures(resultsReduced);
        if (!hasUpgradeFailures()) {
            updateKssoVersionInConfig();
        }
    }

    /**
     * Serialises the failures to a JSON array and stores it, replacing the previous value; an
     * empty list stores "[]". If any entry fails to serialise, only the first error is logged and
     * the stored value stays as it was.
     */
    private void saveUpgradeFailures(io.vavr.collection.List<UpgradeConfigEntryResult> failedResults) {
        io.vavr.collection.List<Try<JSONObject>> maybeJsonList = failedResults
                .filter(UpgradeConfigEntryResult::isFailure)
                .map(JsonMapping.Write::objectAsJson);

        if (maybeJsonList.forAll(Try::isSuccess)) {
            JSONArray resultsToSave = new JSONArray(maybeJsonList.map(Try::get).toJavaList());
            settings().put(KEYS.UPGRADE_FAILURES.key, resultsToSave.toString());
        } else {
            maybeJsonList.find(Try::isFailure).map(Try::getCause)
                    .peek(throwable -> log.error("Encountered an error while saving the upgrade results: ", throwable));
        }
    }

    /**
     * First failure for the given key, returning its stored data with error messages, or null if
     * there is none.
     */
    public static String dataWithErrorMessages(io.vavr.collection.List<UpgradeConfigEntryResult> upgradeFailures, KEYS restIpBlockedlist) {
        return upgradeFailures.find(upgradeConfigEntryResult -> upgradeConfigEntryResult.getOldConfigurationKey() == restIpBlockedlist)
                .map(UpgradeConfigEntryResult::getDataWithErrorMessages)
                .getOrNull();
    }

    /**
     * Same lookup, then splits the stored data into lines, keeps only the lines that are not valid
     * permissions and joins them into one comma-separated string; null when the key has no
     * failure.
     */
    public static String onlyErrorMessagesCommaSeparated(io.vavr.collection.List<UpgradeConfigEntryResult> upgradeFailures, KEYS key) {
        return upgradeFailures.find(upgradeConfigEntryResult ->
                        upgradeConfigEntryResult.getOldConfigurationKey() == key)
                .map(UpgradeConfigEntryResult::getDataWithErrorMessages)
                .map(ListParseUtils::parseListFromNewlines)
                .map(KerbConfManager::onlyErrorMessagesCommaSeparated)
                .getOrNull();
    }

    /**
     * Null input gives null; otherwise only the invalid entries are kept and joined by
     * ListParseUtils.
     */
    public static String onlyErrorMessagesCommaSeparated(io.vavr.collection.List<String> permissions) {
        return Option.of(permissions)
                .map(p -> p.filter(InternetAddressUtils::isNotValidPermission))
                .map(ListParseUtils::iterableToCommaSeparatedAndSpacedString)
                .getOrNull();
    }
    /**
     * Reads the stored JSON array back into results, giving an empty list when the value is
     * missing, blank or not a valid array. Entries that are not objects become empty Options and
     * are dropped, and objects that fail to map are logged and dropped, so one bad entry does not
     * hide the rest.
     */
    public io.vavr.collection.List<UpgradeConfigEntryResult> getUpgradeFailures() {
        return Option.of((String) settings().get(KEYS.UPGRADE_FAILURES.key))
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(source -> {
                    final JSONArray jsonArray = new JSONArray(source);
                    final List<JSONObject> jsonObjects = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // optJSONObject returns null instead of throwing for non-object entries;
                        // those are filtered out below.
                        jsonObjects.add(jsonArray.optJSONObject(i));
                    }

                    return io.vavr.collection.List.ofAll(jsonObjects)
                            .map(Option::of)
                            .map(Value::toTry)
                            .map(maybeJson -> maybeJson.flatMap(json -> JsonMapping.Read.valueFromJson(json, UpgradeConfigEntryResult.class)
                                    .onFailure(error ->
                                            log.error("JSON error while reading config upgrade result: ", error))
                            ))
                            .filter(Try::isSuccess)
                            .map(Try::get);

                })
                .getOrElse(io.vavr.collection.List.empty());
    }

    /**
     * @return if any errors are present after converting IP addresses
     */
    public boolean hasUpgradeFailures() {
        return getUpgradeFailures().size() > 0;
    }

    public PluginSettingsFactory getPluginSettingsFactory() {
        return pluginSettingsFactory;
    }

    public String getPreferredProxyHeader() {
        return (String) settings().get(KEYS.PREFERRED_PROXY_HEADER.key);
    }

    public void setPreferredProxyHeader(String preferredProxyHeader) {
        settings().put(KEYS.PREFERRED_PROXY_HEADER.key, preferredProxyHeader);
    }

    /**
     * The IP list setters write the version 5 keys, store an empty string as null and invalidate
     * the whole cache so the next getIpRestrictionConfig sees the change.
     */
    public void setGlobalIpUnblockedList(String unblockedlist) {
        if (unblockedlist != null && unblockedlist.isEmpty()) {
            unblockedlist = null;
        }
        settings().put(KEYS.GLOBAL_v5_IP_UNBLOCKEDLIST.key, unblockedlist);
        oneMinuteCache.invalidateAll();
    }

    public void setGlobalIpBlockedList(String blockedlist) {
        if (blockedlist != null && blockedlist.isEmpty()) {
            blockedlist = null;

        }

        settings().put(KEYS.GLOBAL_v5_IP_BLOCKEDLIST.key, blockedlist);
        oneMinuteCache.invalidateAll();
    }


    /**
     * Stored by enum name, which getValueByNameOrAlias reads back; a null type throws before
     * anything is written.
     */
    public void setGlobalIpRestrictionType(IpRestrictionType ipRestrictionType) {
        settings().put(KEYS.GLOBAL_IP_RESTRICTION_TYPE.key, ipRestrictionType.name());
        oneMinuteCache.invalidateAll();
    }


    public void setRestIpUnblockedList(String ipUnblockedlist) {
        if (ipUnblockedlist != null && ipUnblockedlist.isEmpty())
            ipUnblockedlist = null;

        settings().put(KEYS.REST_v5_IP_UNBLOCKEDLIST.key, ipUnblockedlist);
        oneMinuteCache.invalidateAll();
    }

    public void setRestIpBlockedlist(String blockedlist) {
        if (blockedlist != null && blockedlist.isEmpty()) {
            blockedlist = null;
        }
        settings().put(KEYS.REST_v5_IP_BLOCKEDLIST.key, blockedlist);
        oneMinuteCache.invalidateAll();
    }

    public void setRestIpRestrictionType(IpRestrictionType type) {
        settings().put(KEYS.REST_IP_RESTRICTION_TYPE.key, type.name());
        oneMinuteCache.invalidateAll();
    }


    /**
     * Custom agents are stored one per line; a null or empty array stores the null result of
     * StringUtils.join.
     */
    public void setCustomDisabledUserAgents(String[] userAgents) {
        if (userAgents != null && userAgents.length == 0) {
            userAgents = null;
        }

        settings().put(KEYS.CUSTOM_DISABLED_USER_AGENTS.key, StringUtils.join(userAgents, "\n"));
        oneMinuteCache.invalidateAll();
    }

    public boolean isRemembermeCookieEnabled() {
        return "true".equals(settings().get(KEYS.REMEMBERME_COOKIE_ENABLED.key));
    }

    public void setRemembermeCookieEnabled(boolean value) {
        settings().put(KEYS.REMEMBERME_COOKIE_ENABLED.key, Boolean.toString(value));
    }

    public boolean isApiTokensEnabled() {
        return "true".equals(settings().get(KEYS.API_TOKENS_ENABLED.key));
    }

    public void setApiTokensEnabled(boolean value) {
        settings().put(KEYS.API_TOKENS_ENABLED.key, Boolean.toString(value));
    }

    /**
     * A stored name maps through valueOf, which throws IllegalArgumentException for an unknown
     * name. With nothing stored, the older boolean key set to "true" gives ALL_USERS, and
     * otherwise NO_USERS.
     */
    public ApiTokenUtil.TokenUserPermission getApiTokenUserPermission() {
        String tokenUserPermission = (String) settings().get(KEYS.API_TOKEN_USER_PERMISSION.key);
        if (tokenUserPermission != null) {
            return ApiTokenUtil.TokenUserPermission.valueOf(tokenUserPermission);
        } else {
            ApiTokenUtil.TokenUserPermission allUsers = checkOldConfigUserPermission();
            if (allUsers != null) return allUsers;
            return ApiTokenUtil.TokenUserPermission.NO_USERS;
        }
    }

    public void setApiTokenUserPermission(ApiTokenUtil.TokenUserPermission value) {
        settings().put(KEYS.API_TOKEN_USER_PERMISSION.key, value.name());
    }

    /**
     * If no new value of TokenUserPermission is saved, see if an old value exists.
     * Settings KEYS.USER_API_TOKEN_ENABLED was changed to KEYS.API_TOKEN_USER_PERMISSION, and if USER_API_TOKEN_ENABLED is set to true, we can assume that ALL_USERS is the correct permission.
     * @return TokenUserPermission based on older configuration or null if none was found
     */
    @Nullable
    private ApiTokenUtil.TokenUserPermission checkOldConfigUserPermission() {
        String oldConfigTokenUserPermission = (String) settings().get(KEYS.USER_API_TOKEN_ENABLED.key);

        if (oldConfigTokenUserPermission != null && "true".equals(settings().get(KEYS.USER_API_TOKEN_ENABLED.key))) {
            return ApiTokenUtil.TokenUserPermission.ALL_USERS;
        }

        return null;
    }

    public List<String> getApiTokenAllowedUserGroups() {
        String commaSeparatedAllowedGroups = (String) settings().get(KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key);
        return ListParseUtils.parseListFromCommaSeparated(commaSeparatedAllowedGroups);
    }


    /**
     * Blank input removes the key, so no empty group list is stored.
     */
    public void setApiTokenAllowedUserGroups(String commaSeparatedAllowedGroups) {
        if (StringUtils.isBlank(commaSeparatedAllowedGroups)) {
            settings().remove(KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key);
        } else {
            settings().put(KEYS.API_TOKEN_ALLOWED_USER_GROUPS.key, commaSeparatedAllowedGroups);
        }
    }

    /**
     * Unlike the other list setters, whitespace-only input becomes null here and surrounding
     * whitespace is trimmed from the stored list.
     */
    public void setApiTokenIpUnblockedList(String unblockedlist) {
        settings().put(KEYS.API_TOKEN_v5_IP_UNBLOCKEDLIST.key, StringUtils.trimToNull(unblockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void setApiTokenIpBlockedList(String blockedlist) {
        settings().put(KEYS.API_TOKEN_v5_IP_BLOCKEDLIST.key, StringUtils.trimToNull(blockedlist));
        oneMinuteCache.invalidateAll();
    }

    public void setApiTokenIpRestrictionType(IpRestrictionType ipRestrictionType) {
        settings().put(KEYS.API_TOKEN_IP_RESTRICTION_TYPE.key, ipRestrictionType.name());
        oneMinuteCache.invalidateAll();
    }

    /**
     * Returns -1 when the value is unset or tryParseTokenTimeLimit cannot parse it.
     */
    public long getApiTokensUserMaxTimeRestriction() {
        Try<Long> maybeRestriction = ApiTokenUtil.Validation.tryParseTokenTimeLimit((String) settings().get(KEYS.API_TOKEN_USER_MAX_TIME_RESTRICTION.key));
        return maybeRestriction.getOrElse(-1L);
    }

    /**
     * Input that fails to parse is ignored and the previous limit kept; a valid value is stored in
     * its parsed numeric form.
     */
    public void setApiTokensUserMaxTimeRestriction(String maxAllowedTime) {
        Try<Long> maxAllowed = ApiTokenUtil.Validation.tryParseTokenTimeLimit(maxAllowedTime);

        if (maxAllowed.isSuccess()) {
            settings().put(KEYS.API_TOKEN_USER_MAX_TIME_RESTRICTION.key, maxAllowed.get().toString());
        }
    }

    public boolean isSSOEnabledForUserAvatar() {
        return "true".equals(settings().get(KEYS.SSO_ENABLED_FOR_USER_AVATAR.key));
    }

    public void setSSOEnabledForUserAvatar(boolean isSSOEnabledForUserAvatar) {
        settings().put(KEYS.SSO_ENABLED_FOR_USER_AVATAR.key, Boolean.toString(isSSOEnabledForUserAvatar));
    }

    /**
     * Checks against the defaults plus the custom agents.
     */
    public boolean isUserAgentEnabled(String userAgent) {
        return isUserAgentEnabled(userAgent, this.getDisabledUserAgents());
    }

    /**
     * Checks only the custom list from the cached IpRestrictionConfig, ignoring the defaults.
     */
    public boolean isUserAgentEnabledByCustomList(String userAgent) {
        IpRestrictionConfig restrictionCfg = getIpRestrictionConfig();
        restrictionCfg.getCustomDisabledUserAgents();
        return isUserAgentEnabled(userAgent, restrictionCfg.getCustomDisabledUserAgents());
    }

    public boolean isUserAgentEnabledByDefaultList(String userAgent) {
        return isUserAgentEnabled(userAgent, defaultDisabledUserAgents);
    }


    /**
     * Case-sensitive substring match: "Apache-HttpClient/4.5" contains "HttpClient" and is
     * disabled. A null agent counts as disabled, while a null list disables nothing.
     */
    private boolean isUserAgentEnabled(String userAgent, String[] listOfDisabledUserAgentNames) {
        if(userAgent == null) {
            return false;
        }

        if (listOfDisabledUserAgentNames != null) {
            for(String disabledUserAgent : listOfDisabledUserAgentNames) {
                if (userAgent.contains(disabledUserAgent)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The file is written before any setting changes, so an IOException leaves the previous keytab
     * configuration in place. After the write, the uploaded flag replaces any configured path and
     * stored principal, and keytab caches are flushed.
     */
    public synchronized void setKeytabContent(byte[] bytes) {
        File keytabFile = getUploadedKeytabFile();
        // mkdirs returns true only when it created the directory, so the debug line appears only
        // for a new directory.
        if(keytabFile.getParentFile().mkdirs()) {
            log.debug("Created new file for keytab content");
        }

        try {
            FileUtils.writeByteArrayToFile(keytabFile, bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        PluginSettings settings = settings();
        settings.put(KEYS.KEYTAB_UPLOADED.key, "true");
        settings.remove(KEYS.KEYTAB_FILE.key);
        settings.remove(KEYS.PRINCIPAL.key);

        flushKeytabCaches();
    }

    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    /**
     * Removes every known key from the store settings() currently picks; marker files, the
     * uploaded keytab file and caches are left as they are.
     */
    public void resetConfiguration() {
        PluginSettings settings = settings();
        for (KEYS key : KEYS.values()) {
            settings.remove(key.key);
        }
    }


    /**
     * Fixed name in the home directory; setKeytabContent writes here and getKeytabFile reads here
     * while the uploaded flag is set.
     */
    private File getUploadedKeytabFile() {
        return new File(homeDirectoryResolver.getHomeDirectory(), "kerberos.keytab");
    }

    /**
     * Exact, case-sensitive display name check, unlike settings(); then true as soon as one plugin
     * key starts with the service desk prefix.
     */
    public boolean isJsdInstalled() {
        if("JIRA".equals(applicationProperties.getDisplayName())) {
            for(Plugin plugin : pluginAccessor.getPlugins()) {
                String key = plugin.getKey();
                if(key != null && key.startsWith("com.atlassian.servicedesk")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Default-on: an unset key counts as enabled, and only a stored value other than "true" turns
     * it off.
     */
    public boolean isKerberosJsmEnabled() {
        Object kerberosJsmEnabled = settings().get(KEYS.KERBEROS_JSM_ENABLED.key);
        return "true".equals(kerberosJsmEnabled) || kerberosJsmEnabled == null;
    }

    public void setKerberosJsmEnabled(boolean kerberosJsmEnabled) {
        settings().put(KEYS.KERBEROS_JSM_ENABLED.key, Boolean.toString(kerberosJsmEnabled));
    }

    public boolean isKerberosKnowledgeBaseEnabled() {
        Object kerberosKnowledgeBaseEnabled = settings().get(KEYS.KERBEROS_KNOWLEDGEBASE_ENABLED.key);
        return "true".equals(kerberosKnowledgeBaseEnabled) || kerberosKnowledgeBaseEnabled == null;
    }

    public void setKerberosKnowledgeBaseEnabled(boolean kerberosKnowledgeBaseEnabled) {
        settings().put(KEYS.KERBEROS_KNOWLEDGEBASE_ENABLED.key, Boolean.toString(kerberosKnowledgeBaseEnabled));
    }

    /**
     * Version last saved in settings, empty when none has been saved.
     */
    public Option<Version> getSavedKssoVersion() {
        return Option.of((String) settings().get(KEYS.KSSO_VERSION.key)).map(Version::new);
    }

    /**
     * Version of the running build, read from build.version in the bundled properties.
     */
    public static Option<Version> getRunningKssoVersion() {
        return Option.of(getBuildInfo())
                .map(buildInfo -> buildInfo.getProperty("build.version"))
                .map(Version::new);
    }

    public void setKssoVersion(String version) {
        settings().put(KEYS.KSSO_VERSION.key, version);
    }

    /**
     * The versions count as equal when both are present and equal, or both missing. A change is
     * breaking when the saved version is missing or below major 5, or isBreakingCsrfCheck holds.
     * Saved 5.4.0 with running 5.6.0 differ, and 5.4.0 is below 5.5.2, so the result is true;
     * saved 5.6.0 with running 5.7.0 gives false.
     */
    public boolean isBreakingChangesInNewVersion() {
        final Option<Version> maybeRunningVersion = getRunningKssoVersion();
        final Option<Version> maybeSavedKssoVersion = getSavedKssoVersion();

        final boolean versionsAreEqual = maybeRunningVersion.exists(version -> maybeSavedKssoVersion.exists(version::equals))
                || maybeRunningVersion.isEmpty() && maybeSavedKssoVersion.isEmpty();
        final boolean versionInConfigBeforeVersion5orNotSaved = maybeSavedKssoVersion
                .flatMap(Version::getMajor)
                .map(major -> major < 5)
                .getOrElse(true); // also return true if no version saved
        return !versionsAreEqual && (versionInConfigBeforeVersion5orNotSaved || isBreakingCsrfCheck());
    }

    /**
     * True when the saved version compares below 5.5.2 or none is saved.
     */
    public boolean isBreakingCsrfCheck() {
        Version versionWithNewCsrfCheck = new Version("5.5.2");
        return getSavedKssoVersion().map(version -> version.compareTo(versionWithNewCsrfCheck) < 0).getOrElse(true);
    }

    /**
     * Does nothing when the running version is unknown.
     */
    public void updateKssoVersionInConfig() {
        getRunningKssoVersion()
                .peek(version -> setKssoVersion(version.stringValue));
    }

    /**
     * Any non-blank list among the seven legacy keys counts, including the header username list.
     */
    public boolean hasSavedOldIpRestrictions() {
        return StringUtils.isNotBlank((String) settings().get(KEYS.GLOBAL_IP_BLOCKEDLIST.key)) ||
                StringUtils.isNotBlank((String) settings().get(KEYS.GLOBAL_IP_UNBLOCKEDLIST.key)) ||
                StringUtils.isNotBlank((String) settings().get(KEYS.REST_IP_BLOCKEDLIST.key)) ||
                StringUtils.isNotBlank((String) settings().get(KEYS.REST_IP_UNBLOCKEDLIST.key)) ||
                StringUtils.isNotBlank((String) settings().get(KEYS.API_TOKEN_IP_BLOCKEDLIST.key)) ||
                StringUtils.isNotBlank((String) settings().get(KEYS.API_TOKEN_IP_UNBLOCKEDLIST.key)) ||
                StringUtils.isNotBlank((String) settings().get(KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST.key));
    }
    /**
     * True when any known key has a non-null value, whatever it is.
     */
    public boolean isAnySettingsConfigured() {
        return io.vavr.collection.List.of(KEYS.values()).exists(key -> Option.of(settings().get(key.key)).isDefined());
    }

    /**
     * Missing versions are passed as Version.empty(); the breaking check runs only if
     * KssoUpgradeManager reports old API tokens for the version pair.
     */
    public boolean isKssoVersionChangedBreakingApiTokens() {
        boolean oneOfTheVersionsHasOldApiTokens = KssoUpgradeManager.versionBeforeUpgradeHasOldApiTokens(getSavedKssoVersion().getOrElse(Version.empty()), getRunningKssoVersion().getOrElse(Version.empty()));
        if (!oneOfTheVersionsHasOldApiTokens) return false;
        return isBreakingChangesInNewVersion();
    }

    public boolean isUserdetailsInCommentsEnabled() {
        Object userDetailsInCommentsEnabled = settings().get(KEYS.USER_DETAILS_IN_COMMENTS_ENABLED.key);
        return "true".equals(userDetailsInCommentsEnabled);
    }

    public void setUserdetailsInCommentsEnabled(boolean userdetailsInComments) {
        settings().put(KEYS.USER_DETAILS_IN_COMMENTS_ENABLED.key,Boolean.toString(userdetailsInComments));
    }

    /**
     * The group and URL lists below share one scheme: a comma-separated string parsed into a set,
     * edited in memory and written back whole.
     */
    public Set<String> getAllowTraditionalLoginGroups() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings().get(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key));
    }

    public void setAllowTraditionalLoginGroups(Set<String> groups) {
        settings().put(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }
    public void addAllowTraditionalLoginGroups(String group) {
        Set<String> groups = this.getAllowTraditionalLoginGroups();
        groups.add(group);
        settings().put(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public void removeAllowTraditionalLoginGroups(String group) {
        Set<String> groups = this.getAllowTraditionalLoginGroups();
        groups.remove(group);
        settings().put(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    /**
     * Returns the groups as they were, then removes the key, so later reads give an empty set.
     */
    public Set<String> emptyAllowTraditionalLoginGroups() {
        Set<String> groups = this.getAllowTraditionalLoginGroups();
        settings().remove(KEYS.ALLOW_TRADITIONAL_LOGIN_GROUPS.key);
        return groups;
    }

    public Set<String> getAllowKerberosLoginGroups() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings().get(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key));
    }

    public void setAllowKerberosLoginGroups(Set<String> groups) {
        settings().put(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }
    public void addAllowKerberosLoginGroups(String group) {
        Set<String> groups = this.getAllowKerberosLoginGroups();
        groups.add(group);
        settings().put(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public void removeAllowKerberosLoginGroups(String group) {
        Set<String> groups = this.getAllowKerberosLoginGroups();
        groups.remove(group);
        settings().put(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public Set<String> emptyAllowKerberosLoginGroups() {
        Set<String> groups = this.getAllowKerberosLoginGroups();
        settings().remove(KEYS.ALLOW_KERBEROS_LOGIN_GROUPS.key);
        return groups;
    }

    public Set<String> getDisallowTraditionalLoginGroups() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings().get(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key));
    }
    public Set<String> getDisallowKerberosLoginGroups() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings().get(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key));
    }
    public void addDisallowKerberosLoginGroups(String group) {
        Set<String> groups = this.getDisallowKerberosLoginGroups();
        groups.add(group);
        settings().put(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }
    public void setDisallowKerberosLoginGroups(Set<String> groups) {
        settings().put(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }
    public void removeDisallowKerberosLoginGroups(String group) {
        Set<String> groups = this.getDisallowKerberosLoginGroups();
        groups.remove(group);
        settings().put(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public Set<String> emptyDisallowKerberosLoginGroups() {
        Set<String> urls = this.getDisallowKerberosLoginGroups();
        settings().remove(KEYS.DISALLOW_KERBEROS_LOGIN_GROUPS.key);
        return urls;
    }

    public void setDisallowTraditionalLoginGroups(Set<String> groups) {
        settings().put(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }
    public void addDisallowTraditionalLoginGroups(String group) {
        Set<String> groups = this.getDisallowTraditionalLoginGroups();
        groups.add(group);
        settings().put(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public void removeDisallowTraditionalLoginGroups(String group) {
        Set<String> groups = this.getDisallowTraditionalLoginGroups();
        groups.remove(group);
        settings().put(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key, ListParseUtils.iterableToCommaSeparatedString(groups));
    }

    public Set<String> emptyDisallowTraditionalLoginGroups() {
        Set<String> urls = this.getDisallowTraditionalLoginGroups();
        settings().remove(KEYS.DISALLOW_TRADITIONAL_LOGIN_GROUPS.key);
        return urls;
    }

    public Set<String> getApiTokenAccessUrls() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings().get(KEYS.API_TOKEN_ACCESS_URLS.key));
    }
    public void addApiTokenAccessUrls(String url) {
        Set<String> urls = this.getApiTokenAccessUrls();
        urls.add(url);
        settings().put(KEYS.API_TOKEN_ACCESS_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }
    /**
     * Removes the URL as given and, per the note below, its replacement-character form; replaceAll
     * changes every '?', so a URL with two question marks maps to one form with both replaced.
     */
    public void removeApiTokenAccessUrls(String url) {
        Set<String> urls = this.getApiTokenAccessUrls();
        urls.remove(url);
        // Also remove the variant where '?' is stored as the replacement character
        url = url.replaceAll("\\?", "\uFFFD");
        urls.remove(url);
        settings().put(KEYS.API_TOKEN_ACCESS_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }



    public Set<String> getForcedSsoUrls() {
        return ListParseUtils.parseSetFromCommaSeparated((String) settings().get(KEYS.FORCED_SSO_URLS.key));
    }
    public void addForcedSsoUrls(String url) {
        Set<String> urls = this.getForcedSsoUrls();
        urls.add(url);
        settings().put(KEYS.FORCED_SSO_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }
    public void removeForcedSsoUrls(String url) {
        Set<String> urls = this.getForcedSsoUrls();
        urls.remove(url);
        settings().put(KEYS.FORCED_SSO_URLS.key, ListParseUtils.iterableToCommaSeparatedString(urls));
    }

    /**
     * Diagnostic snapshot in four parts: user-installed plugins from vendors outside the listed
     * names, license flags, authentication counters, and every KEYS value under its constant name.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();

        // isUserInstalled drops bundled plugins and the vendor filter drops plugins from the
        // listed vendors; each remaining plugin becomes an object with key, name, version, vendor
        // and state.
        JSONArray installedPlugins = new JSONArray(pluginAccessor.getPlugins()
                .stream()
                .filter(pluginMetadataManager::isUserInstalled)
                .filter(plugin -> !io.vavr.collection.List.of("Atlassian", "Atlassian Community", "Atlassian Software Systems", "Atlassian Software Systems Pty Ltd", "OSGi Alliance", "The Apache Software Foundation")
                    .contains(plugin.getPluginInformation().getVendorName()))
                .map(plugin -> new JSONObject(io.vavr.collection.HashMap.of(
                                "key", plugin.getKey(),
                                "name", plugin.getName(),
                                "version", plugin.getPluginInformation().getVersion(),
                                "vendor", plugin.getPluginInformation().getVendorName(),
                                "pluginState", plugin.getPluginState()
                        ).toJavaMap()
                )).collect(Collectors.toList()));

        JSONObject licenseJson = new JSONObject();
        // Each license field falls back to false, an empty string or 0 when no license is present,
        // so an unlicensed instance still reports these keys.
        licenseJson.put("isActive", licenseManager.getLicense().map(PluginLicense::isActive).getOrElse(false));
        licenseJson.put("isAutoRenewal", licenseManager.getLicense().map(PluginLicense::isAutoRenewal).getOrElse(false));
        licenseJson.put("isEmbeddedWithinHostLicense", licenseManager.getLicense().map(PluginLicense::isEmbeddedWithinHostLicense).getOrElse(false));
        licenseJson.put("isEnterprise", licenseManager.getLicense().map(PluginLicense::isEnterprise).getOrElse(false));
        licenseJson.put("isEvaluation", licenseManager.getLicense().map(PluginLicense::isEvaluation).getOrElse(false));
        licenseJson.put("isMaintenanceExpired", licenseManager.getLicense().map(PluginLicense::isMaintenanceExpired).getOrElse(false));
        licenseJson.put("isSubscription", licenseManager.getLicense().map(PluginLicense::isSubscription).getOrElse(false));
        licenseJson.put("isUnlimitedEdition", licenseManager.getLicense().map(PluginLicense::isUnlimitedEdition).getOrElse(false));
        licenseJson.put("isValid", licenseManager.getLicense().map(PluginLicense::isValid).getOrElse(false));
        licenseJson.put("isUnlimitedNumberOfUsers", licenseManager.getLicense().map(PluginLicense::isUnlimitedNumberOfUsers).getOrElse(false));
        licenseJson.put("error", licenseManager.getLicense().flatMap(PluginLicense::getError).map(error -> ((Enum) error).name()).getOrElse(""));
        licenseJson.put("organization", licenseManager.getLicense().map(PluginLicense::getOrganization).map(Organization::getName).getOrElse(""));
        licenseJson.put("partner", licenseManager.getLicense().flatMap(PluginLicense::getPartner).map(Organization::getName).getOrElse(""));
        licenseJson.put("maxNumberOfUsers", licenseManager.getLicense().flatMap(PluginLicense::getMaximumNumberOfUsers).getOrElse(0));

        JSONObject statsJson = new JSONObject();
        // ISO 8601 time with milliseconds and a zone offset such as +02:00; a new formatter is
        // made per call, and SimpleDateFormat instances are not thread-safe to share.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        statsJson.put("attempts", stats.getAttempts());
        statsJson.put("authFailed", stats.getAuthFailed());
        statsJson.put("failedDecodingToken", stats.getFailedDecodingToken());
        statsJson.put("failedParsingToken", stats.getFailedParsingToken());
        statsJson.put("kerberosLockout", stats.getKerberosLockout());
        statsJson.put("lacksPermission", stats.getLacksPermission());
        statsJson.put("lacksRequiredGroup", stats.getLacksRequiredGroup());
        statsJson.put("missingUsers", stats.getMissingUsers());
        statsJson.put("since", dateFormat.format(stats.getSince().getTime()));
        statsJson.put("successes", stats.getSuccesses());
        statsJson.put("wrongTokenBasic", stats.getWrongTokenBasic());
        statsJson.put("wrongTokenNotKerberos", stats.getWrongTokenNotKerberos());
        statsJson.put("wrongTokenNotNegotiate", stats.getWrongTokenNotNegotiate());
        statsJson.put("wrongTokenNtlm", stats.getWrongTokenNtlm());

        JSONObject settingsJson = new JSONObject();
        // org.json removes a key when it is put with a null value, so unset settings are absent. A
        // failure part way is logged at debug and keeps the settings written so far.
        Try.run(() -> io.vavr.collection.List.of(KEYS.values())
                .forEach(settingKey -> settingsJson.put(settingKey.name(), settings().get(settingKey.key))))
                .onFailure(throwable -> log.debug("Could not provide settings for json: ", throwable));

        json.put("stats", statsJson);
        json.put("license", licenseJson);
        json.put("installedPlugins", installedPlugins);
        json.put("settings", settingsJson);
        return json;
    }
}
