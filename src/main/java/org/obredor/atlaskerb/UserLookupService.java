/*
 * Resolves a Kerberos principal name or a plain username to a host-application user by walking the
 * active user directories in the order the directory service returns them. lookupUser builds
 * candidate names per directory through findLookupNames and determineLookupNames, tries each one
 * through resolveUserInDirectory, and only after every directory misses falls back to case and
 * realm variants looked up through the CrowdService. resolveUserInDirectory can sync users from
 * remote or delegated directories and create delegated users, so a lookup can change directory
 * data. The class also filters directories by login attributes, checks product access, searches
 * accounts for identity-provider flows and reports directory details as JSON. Active Directory
 * probe results are shared across calls in a concurrent map.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.prometheus.client.Summary;

import java.security.Principal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.obredor.atlaskerb.diagnostics.metrics.KSSOPluginMetrics;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.security.LdapSecurity;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component that also exposes its directory list through DebugInfo.asJson for diagnostics.
 */
@Component
public class UserLookupService implements DebugInfo {

    /**
     * Directory attribute key whose value must be exactly the string "true" for
     * getDirectoriesAllowingTraditionalLogin to list that directory; any other value, or no value,
     * excludes it.
     */
    protected static final String KSSO_TRADITIONAL_LOGIN_ALLOWED = "ksso.traditional.login.allowed";
    /**
     * Directory attribute key whose value must be exactly the string "true" for
     * getDirectoriesAllowingKerberosLogin to list that directory.
     */
    protected static final String KSSO_KERBEROS_LOGIN_ALLOWED = "ksso.kerberos.login.allowed";

    private static final Logger log = LoggerFactory.getLogger(UserLookupService.class);

    private final UserManager userManager;

    private final KerbConfManager kerbConfManager;

    private final IdpConfManager idpConfManager;

    private final AtlDirectoryManager directoryManager;

    private final HostApp hostApp;

    /**
     * Holds Active Directory probe results for GenericLDAP directories, keyed by directory id plus
     * the updated-date milliseconds. Editing a directory changes its key, so it is probed again,
     * and entries are never removed. A concurrent map lets parallel requests read and write it
     * without external locking.
     */
    private final Map<String, Boolean> activeDirectoryCache = new ConcurrentHashMap<>();

    @Inject
    public UserLookupService(@ComponentImport UserManager userManager,
                             KerbConfManager kerbConfManager,
                             HostAppFactory hostAppFactory,
                             AtlDirectoryManager directoryManager,
                             IdpConfManager idpConfManager) {


        this.userManager = userManager;
        this.kerbConfManager = kerbConfManager;
        this.directoryManager = directoryManager;
        // The host app is taken once from the factory, so every later call in this class uses that
        // same instance.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
    }


    /**
     * Resolve the user identified by the userPrincipalName on all active directories.
     * <p>
     * If possible, we'll try to resolve the userPrincipalName through the fallback directories (string transformations)
     *
     * @param userPrincipalName       the userPrincipal name to resolve
     * @param addDefaultGroups        whether to add default group memberships when creating the users
     * @return a principal entry that may be empty if the user cannot be resolved
     */
    public PrincipalEntry lookupUser(String userPrincipalName, boolean addDefaultGroups) {

        // Directories are tried in list order, so the first directory that returns a usable entry
        // wins even when a later directory also holds the user.
        for (Directory directory : getActiveUserDirectories()) {

            // Candidate names depend on the directory: Active Directory directories get
            // realm-checked names, while other directories get case and realm variants.
            Set<String> lookupNames = findLookupNames(userPrincipalName, directory);
            for (String username : lookupNames) {

                //
                // keep looking while the user is missing or inactive in this directory
                //
                final PrincipalEntry principalEntry = resolveUserInDirectory(directory, username, addDefaultGroups);
                // Any state other than NOT_FOUND or INACTIVE ends the search. An inactive match is
                // dropped, so an active account with the same name in a later directory takes
                // precedence. If only inactive matches exist, the fallback below may still report
                // INACTIVE.
                if (principalEntry.getUserState() != PrincipalEntry.UserState.NOT_FOUND && principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE) {
                    return principalEntry;
                }
            }
        }
        // The fallback runs only after every directory and every candidate name failed. It goes
        // through the CrowdService rather than a single directory, so it does no sync,
        // default-group assignment or delegated creation.
        final Set<String> fallbackNames = getAccountNamesForLookup(userPrincipalName);
        log.debug("Looking up fallback users on UPNs: {}", fallbackNames);

        return resolveUser(fallbackNames);
    }

    @NotNull
    private PrincipalEntry resolveUser(Set<String> lookupNames) {
        // Searches through the host app's CrowdService; getUser returns null when no user matches
        // a name.
        final CrowdService crowdService = hostApp.getCrowdService();

        for (String username : lookupNames) {
            final User user = crowdService.getUser(username);
            if (user != null) {
                log.debug("Resolved user {}", username);
                // The first name that matches ends the loop even when that account is inactive, so
                // later variants are never tried.
                final PrincipalEntry.UserState state = user.isActive() ? PrincipalEntry.UserState.FOUND : PrincipalEntry.UserState.INACTIVE;
                // The principal is resolved through the SAL UserManager with the candidate name
                // rather than with user.getName().
                return new PrincipalEntry(userManager.resolve(username), state);
            }
        }
        log.debug("No users resolved");
        // An empty principal with NOT_FOUND signals that no candidate name matched.
        return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
    }

    /**
     * @param directory Directory instance to lookup the user in
     * @param username the Kerberos UPN
     * @param addDefaultGroups whether to add default group memberships when creating the users
     * @return a PrincipalEntry whose state tells whether the user was found, inactive or not found
     */
    public PrincipalEntry resolveUserInDirectory(Directory directory, String username, boolean addDefaultGroups) {
        // The timer covers the whole lookup, including sync, group updates and delegated creation,
        // and is closed in the finally block on every exit path.
        Summary.Timer timer = KSSOPluginMetrics.resolveUserInDirectoryLatency.startTimer();
        try {
            // findUserByName throws UserNotFoundException on a miss instead of returning null, and
            // that exception drives the creation branch below.
            com.atlassian.crowd.model.user.User user = hostApp.getDirectoryManager().findUserByName(directory.getId(), username);
            log.debug(String.format("Found user.name '%s', user.firstname: '%s', user.lastname: '%s' in directory '%s' with username '%s'",
                    user.getName(),
                    user.getFirstName(),
                    user.getLastName(),
                    directory.getName(),
                    username));
            //
            // right here we update users from LDAP depending on how we are configured
            if (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR) {
                // Crowd and connector directories let the host app decide whether to refresh the
                // user from the remote directory. It is told whether the account was created
                // within the last minute.
                hostApp.optionallyUpdateUserFromRemoteDirectory(user.getName(), directory, isNewlyCreatedUser(user));
                if (directory.getType() == DirectoryType.CROWD) {
                    // Crowd groups are added only for CROWD directories, not for connectors.
                    hostApp.optionallyAddCrowdGroups(user);
                }
            } else if (directory.getType() == DirectoryType.DELEGATING && !isJITDirectory(directory.getId())) {
                // Delegating directories are refreshed only when no identity provider uses them as
                // an active JIT target, so JIT-managed users are left to that provider.
                hostApp.optionallyUpdateDelegatedUser(directory, user);
            }

            // Only active users get a FOUND entry and default groups. Inactive users still get a
            // resolved principal so that callers can tell who was blocked.
            if (user.isActive()) {
                final PrincipalEntry principalEntry = new PrincipalEntry(
                        userManager.resolve(username),
                        PrincipalEntry.UserState.FOUND
                );

                // Default groups need all three conditions: the caller asked for them, the
                // principal resolved, and the directory attribute is exactly "true".
                if (addDefaultGroups && principalEntry.getPrincipal().isPresent() && "true".equals(directory.getAttributes().get("ksso.default.groups.enabled"))) {
                    hostApp.setDefaultGroups(principalEntry.getPrincipal().get(), directory);
                }
                return principalEntry;
            } else {
                return new PrincipalEntry(
                        userManager.resolve(username),
                        PrincipalEntry.UserState.INACTIVE
                );
            }

        } catch (UserNotFoundException unf) {

            // On a miss, only non-JIT delegating directories can auto-create the user.
            // Boolean.parseBoolean is case-insensitive and returns false for a missing attribute.
            if (directory.getType() == DirectoryType.DELEGATING && !isJITDirectory(directory.getId())) {

                boolean createUser = Boolean.parseBoolean(directory.getAttributes().get("crowd.delegated.directory.auto.create.user"));
                if (createUser) {
                    // If creation reports false, control falls through to the NOT_FOUND result
                    // below.
                    if (hostApp.createDelegatedUser(directory, username)) {
                        try {
                            // The new account is resolved right after creation; an
                            // IllegalStateException during resolution is reported as NOT_FOUND
                            // instead of propagating.
                            return new PrincipalEntry(
                                    userManager.resolve(username),
                                    PrincipalEntry.UserState.FOUND
                            );
                        } catch (IllegalStateException e) {
                            log.debug("Could not find user in delegated directory: " + username);
                            return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
                        }
                    }
                }
            }


            return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
        }
        catch (DirectoryNotFoundException | OperationFailedException e) {
            // Directory failures are logged and reported as NOT_FOUND, so lookupUser and the other
            // loops move on to the next directory instead of failing.
            log.error("Unable to find user", e);
            return new PrincipalEntry(null, PrincipalEntry.UserState.NOT_FOUND);
        }
        catch (InactiveAccountException e) {
            // A directory that rejects an inactive account with an exception still yields a
            // resolved principal in the INACTIVE state.
            return new PrincipalEntry(userManager.resolve(username), PrincipalEntry.UserState.INACTIVE);
        }
        finally {
          timer.close();
        }

    }

    /**
     * Tries to resolve a user name in all active directories, then falls back to name variants of the username.
     * @param username the Kerberos UPN
     * @param addDefaultGroups whether to add default group memberships when creating the users
     * @return a PrincipalEntry whose state tells whether the user was found, inactive or not found
     */
    public PrincipalEntry resolveUserInDirectories(String username, boolean addDefaultGroups) {
        // Unlike lookupUser, the username is used verbatim in each directory, with no candidate
        // names. The search also stops at INACTIVE, because only NOT_FOUND continues the loop.
        for (Directory directory : getActiveUserDirectories()) {
            final PrincipalEntry principalEntry = resolveUserInDirectory(directory, username, addDefaultGroups);
            if (principalEntry.getUserState() != PrincipalEntry.UserState.NOT_FOUND) {
                return principalEntry;
            }
        }

        // The fallback runs only when every active directory returned NOT_FOUND.
        final Set<String> fallbackNames = getAccountNamesForLookup(username);
        log.debug("Looking up fallback users: {}", fallbackNames);

        return resolveUser(fallbackNames);
    }

    /*
     * Determines if the user is newly created instead of being updated lazily.
     *
     *  This checks that the crowd user's createdDate is less than a minute ago
     *  which will, hopefully, generally won't encompass the base user synchronization
     *  performed by crowd but is still "new".
     */
    private boolean isNewlyCreatedUser(com.atlassian.crowd.model.user.User user) {

        // assume process other than crowd is creating the user
        boolean newlyCreatedUser = true;

        // Users without timestamps stay flagged as new, because the default above is true.
        if (user instanceof TimestampedUser) {
            TimestampedUser tUser = (TimestampedUser) user;
            // Worked numbers: an account created 30 seconds ago is not before now minus 60
            // seconds, so it counts as new; one created 2 minutes ago does not. isBefore is
            // strict, so exactly 60 seconds still counts as new.
            final Instant creationInstant = tUser.getCreatedDate().toInstant();           // createdDate

            // if user is older than 1 minute
            if (creationInstant.isBefore(Instant.now().minusSeconds(60))) {
                newlyCreatedUser = false;
            }
        } else {
            log.debug("User {} not instance of TimestampedUser ({}); cannot determine if newly created", user.getName(), user.getClass());
        }

        return newlyCreatedUser;
    }

    public Set<String> findLookupNames(String userPrincipalName, Directory directory) {
        // The three settings are read from configuration on each call, so a configuration change
        // applies to the next lookup.
        return determineLookupNames(userPrincipalName, directory, kerbConfManager.getRegexLookup(), kerbConfManager.getRegexReplacement(), kerbConfManager.getAdditionalUserSuffix());
    }

    Set<String> determineLookupNames(String userPrincipalName, Directory directory, String regexLookup, String regexReplacement, String additionalUserSuffix) {
        // Insertion order puts the regex result first, and duplicates added later are dropped.
        Set<String> lookupNames = new LinkedHashSet<>();
        // A blank regex result is skipped, so the set may hold only directory-specific names or
        // nothing at all.
        String transformedPrincipalName = UserMappingUtils.regexTransformPairToResult(userPrincipalName, regexLookup, regexReplacement).getResult();
        if (StringUtils.isNotBlank(transformedPrincipalName)) {
            lookupNames.add(transformedPrincipalName);
        }
        // Active Directory adds at most one name and only when the realm matches this directory.
        // Other directories add all the case and realm variants.
        if (isMicrosoftActiveDirectory(directory)) {
            // Check if the UPN "@realm" matches the user directory.
            if (isUpnRealmMatchesDirectory(userPrincipalName, directory)) {
                String userPart = userPrincipalName.substring(0, userPrincipalName.lastIndexOf("@"));
                if (userPart.contains("@")) {
                    String userName = new UserNameLookup(directory.getAttributes(), hostApp).lookupUserNameFromUserPrincipalName(userPart);
                    if (StringUtils.isNotBlank(userName)) {
                        lookupNames.add(userName);
                    }
                } else if (isNonStandardUsernameDirectory(directory)) {
                    String userName = new UserNameLookup(directory.getAttributes(), hostApp).lookupUserNameFromSamAccountNameAtRealm(userPrincipalName);
                    log.debug(String.format("Looked up username '%s' from AD user directory '%s' using sAMAccountName '%s'", userName, directory.getName(), userPart));
                    if (StringUtils.isNotBlank(userName)) {
                        lookupNames.add(userName);
                    }
                } else {
                    lookupNames.add(userPrincipalName.substring(0, userPrincipalName.indexOf("@")));
                }
            }
        } else {
            // Non-AD directories get the suffix passed in, which findLookupNames reads from
            // configuration.
            Set<String> usernames = getAccountNamesForLookup(userPrincipalName, additionalUserSuffix);
            lookupNames.addAll(usernames);
            log.debug(String.format("getAccountNamesForLookup was called for directory %s", directory.getName()));
        }
        return lookupNames;
    }

    /*
     *  Check if the UPN "@realm" matches the user directory.
     */
    static boolean isUpnRealmMatchesDirectory(String userPrincipalName, Directory directory) {
        final Map<String, String> attributes = directory.getAttributes();
        final String baseDn = attributes.get("ldap.basedn");
        final String userDn = attributes.get("ldap.user.dn");

        // Without a base DN there is nothing to compare the realm with, so the directory never
        // matches.
        if (StringUtils.isBlank(baseDn)) {
            return false;
        }

        // Example: user DN "ou=Users" and base DN "dc=corp,dc=example,dc=com" give the search base
        // "ou=Users,dc=corp,dc=example,dc=com".
        String searchBase = baseDn;
        if (StringUtils.isNotBlank(userDn)) {
            searchBase = userDn + "," + baseDn;
        }
        log.debug(String.format("Performing isUpnRealmMatchesDirectory basedn: '%s', userDn '%s', searchBase: '%s' and userPrincipalName: '%s'",
            baseDn,
            userDn,
            searchBase,
            userPrincipalName));
        SanitizedLogStatement sanitizedLogStatementBaseDn = SanitizedLogStatement.of(baseDn);

        // The realm is the text after the last '@' of the sanitized UPN. If sanitization fails,
        // the failure is logged at debug level with the base DN and the realm is empty.
        final String realm = LdapSecurity.sanitizeLdapInjection(userPrincipalName)
                .mapTry(sanitizedUPN -> sanitizedUPN.substring(sanitizedUPN.lastIndexOf("@") + 1))
                .onFailure(throwable -> sanitizedLogStatementBaseDn.andThenLog(DN -> log.debug("Invalid ldap query with BaseDN {} ", DN, throwable)))
                .getOrElse("");
        return isRealmMatchesLdapName(realm, baseDn, searchBase);
    }

    static boolean isRealmMatchesLdapName(String realm, String baseDn, String searchBase) {
        try {

            final String normalizedBaseDn = toNormalizedDomainName(new LdapName(baseDn));
            final String normalizedSearchBase = toNormalizedDomainName(new LdapName(searchBase));
            // A match occurs when the search base's domain ends with the realm or the realm ends
            // with the base DN's domain. With base "dc=corp,dc=example,dc=com", realm
            // "EXAMPLE.COM" matches the first test and "EU.CORP.EXAMPLE.COM" matches the second.
            return StringUtils.endsWithIgnoreCase(normalizedSearchBase, realm) || StringUtils.endsWithIgnoreCase(realm, normalizedBaseDn);
        } catch (InvalidNameException e) {
            // A malformed DN means the match cannot be decided, so it is reported as no match.
            log.debug("Invalid searchBase {} and baseDn {}. Will be unable to determine match for realm {}", searchBase, baseDn, realm);
            return false;
        }
    }

    /**
     * LdapName lists RDNs from the rightmost one, and only dc components are kept. For
     * "ou=Users,dc=corp,dc=example,dc=com" the reduce builds "COM", then "EXAMPLE.COM", then
     * "CORP.EXAMPLE.COM".
     */
    private static String toNormalizedDomainName(LdapName ldapName) {
        return ldapName.getRdns().stream()
                .filter(rdn -> StringUtils.equalsIgnoreCase("dc", rdn.getType()))
                .map(rdn -> (String) rdn.getValue())
                .map(StringUtils::upperCase)
                .reduce("", (a, b) -> StringUtils.isBlank(a) ? b : b + "." + a);
    }

    /*
     * When using other LDAP-based directories that aren't Microsoft Active Directory
     * we need to perform a larger search across the LDAP directory.
     *
     * Other known options for generating names:
     *  - extract the principal from the UPN and search across the whole directory
     *  - take userPrincipalName without realm, i.e., from 'username@REALM' return 'username'
     *
     */
    Set<String> getAccountNamesForLookup(String userPrincipalName, String additionalUserSuffix) {
        Set<String> usernames = new LinkedHashSet<>();
        // substringBefore returns the whole input when there is no '@', so for "jdoe" the UPN
        // variants collapse onto the username variants.
        String username = StringUtils.substringBefore(userPrincipalName, "@");

        // add username without realm + lowercase + uppercase variants
        usernames.addAll(Arrays.asList(username, username.toLowerCase(), username.toUpperCase()));

        // in case the kerberos realm doesn't match the UPN + lowercase + uppercase variants
        usernames.addAll(Arrays.asList(userPrincipalName, userPrincipalName.toLowerCase(), userPrincipalName.toUpperCase()));

        // try the additional userSuffix realm if one was specified + lowercase + uppercase variants
        if (additionalUserSuffix != null) {
            // The suffix realm is paired with the bare username, not with the original realm.
            String additional = username + "@" + additionalUserSuffix;
            usernames.add(additional);
            usernames.add(additional.toLowerCase());
            usernames.add(additional.toUpperCase());
        }

        return usernames;
    }

    /**
     * Builds the same list as the two-argument overload but reads the suffix from configuration,
     * so both must keep the same order for lookups to stay consistent.
     */
    Set<String> getAccountNamesForLookup(String userPrincipalName) {
        Set<String> usernames = new LinkedHashSet<>();
        String username = StringUtils.substringBefore(userPrincipalName, "@");

        // add username without realm + lowercase + uppercase variants
        usernames.addAll(Arrays.asList(username, username.toLowerCase(), username.toUpperCase()));

        // in case the kerberos realm doesn't match the UPN + lowercase + uppercase variants
        usernames.addAll(Arrays.asList(userPrincipalName, userPrincipalName.toLowerCase(), userPrincipalName.toUpperCase()));

        // A null suffix skips the suffix variants.
        String additionalSuffix = kerbConfManager.getAdditionalUserSuffix();

        // try the additional userSuffix realm if one was specified + lowercase + uppercase variants
        if (additionalSuffix != null) {
            String additional = username + "@" + additionalSuffix;
            usernames.add(additional);
            usernames.add(additional.toLowerCase());
            usernames.add(additional.toUpperCase());
        }

        return usernames;
    }

    /**
     * A fresh list is built on each call in the directory service's order, and that order decides
     * precedence in every lookup of this class.
     */
    public List<Directory> getActiveUserDirectories() {
        final List<Directory> dirs = new ArrayList<>();
        for (Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            if (directory.isActive()) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    /**
     * Active directories whose Kerberos-login attribute is exactly "true".
     */
    public List<Directory> getDirectoriesAllowingKerberosLogin() {
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : getActiveUserDirectories()) {
            if ("true".equals(directory.getAttributes().get(KSSO_KERBEROS_LOGIN_ALLOWED))) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    /**
     * Active directories whose traditional-login attribute is exactly "true".
     */
    public List<Directory> getDirectoriesAllowingTraditionalLogin() {
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : getActiveUserDirectories()) {
            if ("true".equals(directory.getAttributes().get(KSSO_TRADITIONAL_LOGIN_ALLOWED))) {
                dirs.add(directory);
            }
        }
        return dirs;
    }

    private boolean isNonStandardUsernameDirectory(Directory directory) {
        final String usernameAttribute = directory.getAttributes().get("ldap.user.username");
        // The attribute is compared case-insensitively, and a missing username attribute counts as
        // standard sAMAccountName.
        return isMicrosoftActiveDirectory(directory) && usernameAttribute != null && !"sAMAccountName".equalsIgnoreCase(usernameAttribute);
    }

    private boolean isMicrosoftActiveDirectory(Directory directory) {
        // Only delegating and connector directories can be treated as Active Directory.
        if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR)
            return false;
        // This returns true for an explicit MicrosoftActiveDirectory implementation and also for
        // any directory whose delegated-type attribute names it. Any other non-GenericLDAP
        // directory returns false, and GenericLDAP is probed below.
        if (isDirectoryType(directory, "com.atlassian.crowd.directory.MicrosoftActiveDirectory")) {
            return true;
        }
        if (!isDirectoryType(directory, "com.atlassian.crowd.directory.GenericLDAP")) {
            return false;
        }

        String key = getAdCacheKey(directory);
        Boolean cached = activeDirectoryCache.get(key);
        // A null cache value means no probe result yet, and it fails both checks.
        if (Boolean.TRUE.equals(cached)) {
            return true;
        }
        if (Boolean.FALSE.equals(cached)) {
            return false;
        }
        try {
            // Only a successful probe is cached. A NamingException returns false without caching,
            // so the next call probes again.
            final boolean isAD = directoryManager.getDomainDirectory(directory).isActiveDirectory();
            activeDirectoryCache.put(key, isAD);
            return isAD;
        } catch (NamingException e) {
            return false;
        }
    }

    private boolean isDirectoryType(Directory directory, String type) {
        // True when the implementation class equals the requested type, or when the delegated-type
        // attribute names MicrosoftActiveDirectory whatever type was requested. A null
        // implementation class always gives false.
        return directory.getImplementationClass() != null &&
                (
                        type.equals(directory.getImplementationClass()) ||
                                (directory.getAttributes() != null && "com.atlassian.crowd.directory.MicrosoftActiveDirectory".equals(directory.getAttributes().get("crowd.delegated.directory.type")))
                );
    }

    private static String getAdCacheKey(Directory directory) {
        // Combines id and last-update milliseconds, so any directory edit forces a fresh Active
        // Directory probe.
        return directory.getId().toString() + "-" + directory.getUpdatedDate().getTime();
    }

    public boolean isLdapDirectory(Directory directory) {

        // Connector and delegating directories both count as LDAP for attribute lookups and
        // diagnostics.
        return directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING;
    }

    boolean hasWritableCrowdDirectory() {
        for (Directory directory : getActiveUserDirectories()) {
            // A writable Crowd directory here means an internal directory that allows
            // UPDATE_GROUP.
            if (directory.getType() == DirectoryType.CROWD && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasActiveLDAPDirectories() {
        for (Directory directory : getActiveUserDirectories()) {
            if (isLdapDirectory(directory)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A directory counts as JIT when any identity provider names it as its JIT directory and has
     * at least one of the create, update or activate policies on. Such directories skip delegated
     * sync and auto-creation.
     */
    private boolean isJITDirectory(Long directoryId) {

        // every identity provider is checked
        for(IdpConfiguration idpConfig : idpConfManager.getIdentityProviders()) {
            final boolean isJITActive = idpConfig.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE
                    || idpConfig.getUserUpdatePolicy() == IdpConfiguration.UserUpdatePolicy.UPDATE
                    || idpConfig.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE;

            if (idpConfig.getJitDirectory().isPresent() && idpConfig.getJitDirectory().get().equals(directoryId) && isJITActive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Basic access check for Atlassian Products
     * @return true if the current user has access to the product, false if not (for example, they do not have a license)
     */
    public boolean hasUserAccess(HttpServletRequest request) {

        // some hostApps allow everyone
        if (!hostApp.shouldCheckUserAccess()) return true;

        // The name comes from the login request, not from an already authenticated session.
        String userName = hostApp.getLoginRequestUsername(request);

        // Verify the current user has some level of access to the hostApp (defined by the hostApp)
        final JiraHostApp.CanUseStatus canUseStatus = new JiraHostApp.CanUseStatus(userName).invoke();
        // Access is granted with any product role or with global admin permission alone.
        return canUseStatus.hasAnyRole() || canUseStatus.hasGlobalAdminPermission();
    }

    public List<UsernameSearchResult> searchUserAccount(String searchUsername, IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy, IdpConfiguration.UserLookupAttribute userLookupAttribute, boolean addDefaultGroups) {

        // Holds one entry per directory visited, in directory order, up to and including the first
        // resolved user.
        List<UsernameSearchResult> results = new ArrayList<>();

        for (Directory directory : getActiveUserDirectories()) {

            String userLookupName = searchUsername;

            // Attribute-based mapping applies only to LDAP directories, the REJECT policy and a
            // lookup attribute other than USERNAME. A null mapping records notFound and skips
            // resolveUserInDirectory for that directory.
            if (isLdapDirectory(directory) && userNotFoundPolicy == IdpConfiguration.UserNotFoundPolicy.REJECT && userLookupAttribute != IdpConfiguration.UserLookupAttribute.USERNAME) {

                String ldapUsername = new UserNameLookup(directory.getAttributes(), hostApp).lookupUserNameFromAttribute(userLookupAttribute.getAttributeName(), userLookupName);

                if (ldapUsername == null) {
                    results.add(UsernameSearchResult.notFound(directory));
                    continue;
                }

                userLookupName = ldapUsername;
            }


            // Resolution can sync, assign default groups or create a delegated user as a side
            // effect.
            final PrincipalEntry pe = resolveUserInDirectory(directory, userLookupName, addDefaultGroups);

            if (pe.getUserState() != PrincipalEntry.UserState.NOT_FOUND) {

                // FOUND with a principal stops the search with a profile-bearing entry. INACTIVE,
                // or FOUND without a principal, is recorded as inactive and the search continues.
                if (pe.getUserState() == PrincipalEntry.UserState.FOUND && pe.getPrincipal().isPresent()) {

                    String userAccountName = pe.getPrincipal().get().getName();

                    final UserProfile userProfile = userManager.getUserProfile(userAccountName);

                    results.add(UsernameSearchResult.resolved(directory, pe, userProfile));
                    break;
                } else {
                    results.add(UsernameSearchResult.inactive(directory, pe));
                }
            }
            else {
                results.add(UsernameSearchResult.notFound(directory));
            }
        }


        return results;
    }

    protected boolean isUserInAllowedDirectoryOrGroup(HttpServletRequest req, List<Directory> dirsAllowing, HostApp hostApp, Set<String> allowingLoginGroups, Set<String> disallowingLoginGroups, String username) {

        try {
            List<UsernameSearchResult> usernameSearchResult = null;

            if (username != null) {
                // The USERNAME attribute with REJECT means no attribute remapping, and false means
                // the check never assigns default groups.
                usernameSearchResult = searchUserAccount(username, IdpConfiguration.UserNotFoundPolicy.REJECT, IdpConfiguration.UserLookupAttribute.USERNAME, false);
            }


            if (usernameSearchResult != null) {
                UsernameSearchResult userFound = null;

                // The last entry that carries a user profile is kept.
                for (UsernameSearchResult userResult : usernameSearchResult) {
                    if (userResult != null && userResult.getUserProfile() != null) {
                        userFound = userResult;
                    }
                }
                if (userFound != null) {
                    final Directory usernameDirectory = userFound.getDirectory();

                    for (Directory dir : dirsAllowing) {
                        // Directory ids are compared with equals, as boxed Long values.
                        if (dir.getId().equals(usernameDirectory.getId())) {
                            return true;
                        }
                    }

                    // Group membership is checked with the name given by the caller, not the
                    // resolved account name.
                    for (String group : allowingLoginGroups) {
                        if (hostApp.isUserInGroup(username, group)) {
                            return true;
                        }
                    }

                    // Disallowing groups can only grant access when the set is non-empty and the
                    // user is in none of them. An empty set falls through to false.
                    if (disallowingLoginGroups.size() > 0) {
                        boolean allowUsernamePassword = true;

                        for (String group : disallowingLoginGroups) {
                            if (hostApp.isUserInGroup(username, group)) {
                                allowUsernamePassword = false;
                                break;
                            }
                        }
                        if (allowUsernamePassword) {
                            return true;
                        } //else fall through to return value of false
                    }
                }
            }

            return false;

        } catch (RuntimeException r) {
            log.error(ErrorUtils.createErrorMessage("KSSO-KILKDR1VEI", "Problem when searching for user in directory: " +r));
            return false;
        }
    }

    @Override
    public JSONObject asJson() {
        // A formatter is created on each call, giving ISO-8601 timestamps with an offset.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        final java.util.List<JSONObject> directories =
            io.vavr.collection.List.ofAll(getActiveUserDirectories())
                .map(directory -> {
                    final JSONObject directoryJson = new JSONObject();

                    directoryJson.put("isActive", directory.isActive());
                    directoryJson.put("isEmpty", directory.isEmpty());
                    directoryJson.put("name", directory.getName());
                    // The directory attributes are copied into the JSON without filtering.
                    directoryJson.put("attributes", new JSONObject(directory.getAttributes()));
                    directoryJson.put("directoryType", directory.getType().name());
                    directoryJson.put("description", directory.getDescription());
                    directoryJson.put("encryptionType", directory.getEncryptionType());
                    directoryJson.put("id", directory.getId());
                    // getTime() gives milliseconds, which DateFormat.format accepts as a Number.
                    directoryJson.put("updatedDate", dateFormat.format(directory.getUpdatedDate().getTime()));
                    directoryJson.put("createdDate", dateFormat.format(directory.getCreatedDate().getTime()));
                    // The two sync flags come from the host app rather than from the directory
                    // attributes.
                    directoryJson.put("isAlwaysSyncGroups", hostApp.isAlwaysSyncGroups(directory));
                    directoryJson.put("isSyncGroupsOnFirstCreated", hostApp.isSyncGroupsOnFirstCreated(directory));
                    return directoryJson;
                }).toJavaList();

        final JSONObject json = new JSONObject();
        json.put("directories", directories);
        return json;
    }
}
