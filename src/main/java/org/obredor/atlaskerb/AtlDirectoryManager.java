/*
 * Finds the host application's active LDAP-backed user directories and probes each one's LDAP root
 * entry to tell which are Microsoft Active Directory. A directory's stored URL, bind DN and
 * password are turned into a JNDI environment with connect and read timeouts. A context is then
 * opened, the root entry is read at object scope, and its defaultNamingContext and
 * forestfunctionality values are wrapped in a DomainDirectory. getActiveMsAdDirectories runs this
 * probe for each candidate directory and keeps those whose DomainDirectory reports itself as
 * Active Directory.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AtlDirectoryManager {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final HostApp hostApp;

    @Inject
    public AtlDirectoryManager(HostAppFactory hostAppFactory) {
        // The HostApp is resolved once here and reused for both the directory listing and password
        // handling.
        hostApp = hostAppFactory.getInstance();
    }

    public List<Directory> getActiveLdapDirectories()  {
        List<Directory> dirs = new ArrayList<>();
        for (Directory directory : hostApp.getCrowdDirectoryService().findAllDirectories()) {
            // Only active directories of type CONNECTOR or DELEGATING are kept; every other type
            // is skipped.
            if (directory.isActive() && (directory.getType() == DirectoryType.CONNECTOR || directory.getType() == DirectoryType.DELEGATING)) {
                dirs.add(directory);
            }
        }

        return dirs;
    }

    public List<DomainDirectory> getActiveMsAdDirectories()  {
        List<DomainDirectory> result = new ArrayList<>();
        for (Directory directory : getActiveLdapDirectories()) {
            try {
                // Each directory needs a live LDAP round trip. A NamingException silently drops
                // it, while runtime failures, such as the IllegalArgumentException for a blank
                // URL, are logged and skipped, so one bad directory does not stop the rest.
                DomainDirectory domainDirectory = getDomainDirectory(directory);
                if (domainDirectory.isActiveDirectory())
                    result.add(domainDirectory);
            } catch (NamingException e) {
                // not ms ad
            } catch (RuntimeException r) {
                log.warn(r.toString());
            }
        }
        return result;
    }


    /**
     * Returns a DomainDirectory with msAD domain/forest setting for a given LDAP directory.
     */
    public DomainDirectory getDomainDirectory(Directory directory) throws NamingException {
        // Declared outside the try so the finally block can close the context whenever it was
        // opened.
        DirContext context = null;

        try {
            Hashtable<String, String> env = getEnvForDirectory(directory);
            context = new InitialDirContext(env);

            SearchControls sc = new SearchControls();
            // An empty base name with object scope reads only the server's root entry. next()
            // takes its single result and throws if nothing came back.
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = ((SearchResult) context.search("", "(objectClass=*)", sc).next()).getAttributes();
            Attribute defaultNamingContext = rootAttrs.get("defaultNamingContext");
            Attribute forestfunctionality = rootAttrs.get("forestfunctionality");

            // Missing attributes become null instead of failing, and only the first value of each
            // attribute is used.
            return new DomainDirectory(directory, defaultNamingContext == null ? null : defaultNamingContext.get().toString(), forestfunctionality == null ? null : forestfunctionality.get().toString());
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    // A close failure is rethrown unchecked, and this replaces any exception
                    // already leaving the try block.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public Hashtable<String, String> getEnvForDirectory(Directory directory) {
        Map<String, String> attributes = directory.getAttributes();
        String ldapUrl = attributes.get("ldap.url");
        String ldapUserDn = attributes.get("ldap.userdn");
        // The stored password is passed through the host app's optionallyDecryptLdapPassword
        // before it is used for binding.
        String ldapPassword = hostApp.optionallyDecryptLdapPassword(attributes.get("ldap.password"));
        return getLdapEnv(ldapUrl, ldapUserDn, ldapPassword);
    }

    public Hashtable<String, String> getLdapEnv(String ldapUrl, String ldapUserDn, String ldapPassword) {
        // A null or blank URL is rejected before any connection is attempted.
        if (StringUtils.isBlank(ldapUrl)) {
            throw new IllegalArgumentException("LDAP URL must be non empty.");
        }

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        // Values are in milliseconds: 5 seconds to connect and 15 seconds to wait for a read, so
        // an unresponsive server cannot hold the caller indefinitely.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "15000");

        // The DN and password are trimmed, and a null or blank value becomes an empty string,
        // because a Hashtable rejects null values.
        env.put(Context.SECURITY_PRINCIPAL, StringUtils.defaultIfBlank(StringUtils.trim(ldapUserDn), ""));
        env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultIfBlank(StringUtils.trim(ldapPassword), ""));

        return env;
    }
}
