/*
 * Finds a user's name in an LDAP directory by searching one attribute for a value and reading a
 * configured username attribute from the first matching entry. Connection settings are read from
 * the attributes map on every lookup, and the password goes through the host app for optional
 * decryption. If the URL, bind DN, password or base DN is missing, the result is null and no
 * connection is made. The entry points differ only in the search attribute and in whether a realm
 * is given. Every failure is logged and turned into null.
 */
package org.obredor.atlaskerb;

import io.vavr.control.Try;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.security.LdapSecurity;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNameLookup {
    private static final Logger log = LoggerFactory.getLogger(UserNameLookup.class);
    private final Map<String, String> attributes;
    private final HostApp hostApp;

    public UserNameLookup(Map<String, String> attributes, HostApp hostApp) {
        this.attributes = attributes;
        this.hostApp = hostApp;
    }

    String lookupUserNameFromSamAccountNameAtRealm(String principalName) {
        String username = principalName.substring(0, principalName.lastIndexOf("@"));
        String realm = principalName.substring(principalName.lastIndexOf("@") + 1);
        return lookupUserName("samAccountName", username, realm);
    }

    String lookupUserNameFromUserPrincipalName(String value) {
        return lookupUserName("userPrincipalName", value, null);
    }

    public String lookupUserNameFromAttribute(String attributeName, String value) {
        return lookupUserName(attributeName, value, null);
    }

    private String lookupUserName(String searchAttribute, String searchValue, String realm) {

        String ldapUrl = attributes.get("ldap.url");
        String ldapUserDn = attributes.get("ldap.userdn");
        String ldapPassword = hostApp.optionallyDecryptLdapPassword(attributes.get("ldap.password"));
        String ldapBaseDn = attributes.get("ldap.basedn");
        String ldapUserBaseDn = attributes.get("ldap.user.dn");
        String ldapUserNameAttribute = attributes.get("ldap.user.username");
        String ldapFollowReferral = attributes.get("ldap.referral");

        if (ldapUrl == null || ldapUserDn == null || ldapPassword == null || ldapBaseDn == null) {
            return null;
        }

        // A non-blank user DN is put in front of the base DN. Example: "ou=Users" with
        // "dc=corp,dc=example" gives "ou=Users,dc=corp,dc=example".
        String searchBase = ((ldapUserBaseDn == null || ldapUserBaseDn.trim().isEmpty()) ? ldapBaseDn : (ldapUserBaseDn + "," + ldapBaseDn));

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        env.put(Context.SECURITY_PRINCIPAL, ldapUserDn);
        env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        // Referrals are followed only when the setting is exactly "true".
        if ("true".equals(ldapFollowReferral)) {
            env.put(Context.REFERRAL, "follow");
        }

        final String logDetails = "searchAttribute='" + searchAttribute + "', searchValue='" + searchValue + "', domainDn='" + realm + "'";

        // Only the samAccountName entry point passes a realm; a blank realm skips this check
        // entirely.
        if (StringUtils.isNotBlank(realm) && !UserLookupService.isRealmMatchesLdapName(realm, ldapBaseDn, searchBase)) {
            log.debug("Skipping lookup for '{}': Doesn't match KrbTicket domain/dn '{}'", ldapBaseDn, realm);
            return null;
        }

        // An empty result from sanitizing becomes "", so a filter is still built and run.
        String sanitizedLdapUsernameAttribute = LdapSecurity.sanitizeLdapInjection(ldapUserNameAttribute).getOrElse("");
        String sanitizedSearchBase = searchBase;
        String sanitizedSearchAttribute = LdapSecurity.sanitizeLdapInjection(searchAttribute).getOrElse("");
        String sanitizedSearchValue = LdapSecurity.sanitizeLdapInjection(searchValue).getOrElse("");

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only these two attributes are requested, and the second is the one
        // fetchAttributeFromLdapSearchResult reads.
        sc.setReturningAttributes(new String[]{sanitizedSearchAttribute, sanitizedLdapUsernameAttribute});

        // A bind failure is captured here and flows into the same failure handling as search
        // errors.
        Try<DirContext> maybeContext = Try.of(() ->
                createContext(env)
        );

        // Searches with the filter "(attribute=value)" and takes the first username found. A
        // NamingException triggers both onFailure handlers: the warn log with the stack trace,
        // then the debug log. Any other failure gets only the debug log. A search that finds no
        // entry succeeds with null and logs nothing. andFinallyTry closes the context whenever it
        // was created, and getOrNull turns any failure into null.
        String result = maybeContext
                .mapTry(context ->
                        context.search(sanitizedSearchBase, "(" + sanitizedSearchAttribute + "=" + sanitizedSearchValue + ")", sc)
                )
                .mapTry(answer ->
                        fetchAttributeFromLdapSearchResult(sanitizedLdapUsernameAttribute, answer)
                )
                .onFailure(
                        NamingException.class, e ->
                                SanitizedLogStatement.of(logDetails)
                                .andThenLog(details ->
                                        log.warn("NamingException during user lookup, using search params {}", details, e)
                                )
                )
                .onFailure(e ->
                        SanitizedLogStatement.of(logDetails)
                        .andThenLog(details ->
                                log.debug("No user found, using search params {}", details)
                        )
                )
                .andFinallyTry(() -> maybeContext.andThenTry(Context::close))
                .getOrNull();

        return result;
    }

    /**
     * Skips entries that lack the attribute or have it empty, and returns null when none
     * qualifies. A non-String value makes the cast throw; inside mapTry this becomes a failure.
     */
    private String fetchAttributeFromLdapSearchResult(String ldapUsernameAttribute, NamingEnumeration<SearchResult> answer) throws NamingException {
        while (answer.hasMoreElements()) {
            SearchResult next = answer.next();
            final Attribute userNameAttr = next.getAttributes().get(ldapUsernameAttribute);
            if (userNameAttr != null && userNameAttr.size() > 0) {
                return (String) userNameAttr.get(0);
            }
        }

        return null;
    }

    /**
     * Being non-private and non-final, this method can be overridden by a subclass in the same
     * package to supply a different context.
     */
    DirContext createContext(Hashtable<String, String> env) throws NamingException {
        return new InitialDirContext(env);
    }
}
