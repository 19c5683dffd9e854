/*
 * Builds Kerberos keys for an Active Directory service account and stores them as the configured
 * keytab, behind an admin-only servlet. A GET renders the fetch form, listing each active AD
 * directory next to a guessed service account. A multipart POST acts on whichever submit parameter
 * is present. "connect" binds over LDAP and lists the account's SPNs. "genkeys" derives keys and
 * shows them. "importkeys" derives keys, can merge them with the stored keytab, saves the bytes
 * and redirects. testConnection and generateKeys look the account up the same way: getKdc, then
 * getContext, then a root-entry read of defaultNamingContext, then a search by account name.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.keytab.KeytabEntry;
import org.obredor.atlaskerb.keytab.PrincipalName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class FetchKeysAction extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(FetchKeysAction.class);

    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final AtlDirectoryManager directoryManager;
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;

    /**
     * Only the LDAP searcher and the directory manager are injected directly; the config manager,
     * renderer and application properties come from the bucket that the base class also receives.
     */
    @Inject
    public FetchKeysAction(RequireAdminServletDependencyBucket bucket, LdapPrincipalSearcher ldapPrincipalSearcher, AtlDirectoryManager directoryManager) {
        super(bucket);
        kerbConfManager = bucket.getKerbConfManager();
        renderer = bucket.getTemplateRenderer();
        applicationProperties = bucket.getApplicationProperties();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        render(req, resp, model);
    }

    /**
     * Shared by the GET and by every POST branch that shows the form again, so it adds the common
     * entries on top of whatever the caller already put in model: the directory guesses, DNS check
     * results, the canonical SPN and the current keytab summary.
     */
    private void render(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");

        model.put("displayName", applicationProperties.getDisplayName());

        // guessServiceAccounts runs its own DNS check on the fresh model it is given, so the DNS
        // entries the template sees come from the checkDns call on the next line.
        model.put("userDirectories", guessServiceAccounts(req, directoryManager, newModel(req), ldapPrincipalSearcher, directoryManager.getActiveMsAdDirectories()));

        TestKerberosAction.checkDns(model, req);

        // Example: canonicalName "web.example.com" gives canonicalSpn "HTTP/web.example.com"; when
        // checkDns stores no canonicalName, no SPN entry is added.
        String canonicalName = (String) model.get("canonicalName");
        if(canonicalName != null){
            model.put("canonicalSpn", "HTTP/" + canonicalName);
        }

        // This Keytab is the display wrapper built from keytab infos, not the keytab.Keytab file
        // codec used by the import branch.
        if(kerbConfManager.isKeytabConfigured()) {
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("keytab", keytab);

        }
        renderer.render("templates/atlaskerb/fetch.vm", model, resp.getWriter());
    }

    /**
     * Returning true marks this servlet's POSTs as multipart; doPost relies on that and reads
     * every field, including the spn_ and enctype_ checkboxes, from the MultipartHttpRequest.
     */
    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws IOException {

        MultipartHttpRequest req = getMultipartRequest(request, 100000);

        Map<String, Object> model = newModel(req);
        model.put("menuItem","keytab");

        // The branches are tested in order, so a post carrying both connect and genkeys is handled
        // as connect; a post with none of the three submit names just redirects to keytab?purge.
        if(req.getParameter("connect") != null) {

            testConnection(req, model);

            render(req, resp, model);
            return;
        }
        else if(req.getParameter("genkeys") != null) {

            // A null result means the NamingException path already rendered the page, so rendering
            // here would write the template a second time into the same response.
            if(generateKeys(req, resp, model) != null) {
                render(req, resp, model);
            }
            return;
        }
        else if(req.getParameter("importkeys") != null) {

            // On a NamingException generateKeys has already rendered the form with this model and
            // returns null, so that case only ends the request and must not render or redirect
            // again. An empty key list shows the form again.
            List<KerberosKey> kerberosKeys = generateKeys(req, resp, model);
            
            if(kerberosKeys == null) {
                return;
            }
            if(kerberosKeys.isEmpty()) {
                render(req, resp, model);
                return;
            }
            
            // keytab.Keytab reads and writes the file format. entries is a LinkedHashMap keyed by
            // entry key, so a new key with the same entry key as a stored one replaces it in
            // place, and first-insertion order is kept.
            org.obredor.atlaskerb.keytab.Keytab keytab = new org.obredor.atlaskerb.keytab.Keytab();
            Map<String, KeytabEntry> entries = new LinkedHashMap<>();

            // Merging happens only when the form chose merge and a keytab file was uploaded
            // before; otherwise the new keys alone become the keytab content.
            boolean merge = "merge".equals(req.getParameter("replace_or_merge"));
            boolean existedBeforeUpload = kerbConfManager.isKeytabUploaded();

            if(merge && existedBeforeUpload) {
                for(KeytabEntry entry : keytab.read(kerbConfManager.getKeytabFile())) {
                    entries.put(entry.getEntryKey(), entry);
                }
            }

            // Whole seconds since the epoch, cast to int and shared by every entry of this import;
            // for example, 5,250 ms becomes 5.
            int time = (int) (System.currentTimeMillis() / 1000);

            for(KerberosKey kerberosKey : kerberosKeys) {
                PrincipalName name = PrincipalName.parse(kerberosKey.getPrincipal().getName(), kerberosKey.getPrincipal().getNameType());
                KeytabEntry entry = new KeytabEntry(name, time, kerberosKey.getVersionNumber(), kerberosKey.getKeyType(), kerberosKey.getEncoded());
                entries.put(entry.getEntryKey(), entry);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            keytab.write(new ArrayList<>(entries.values()), out);

            // The content is stored first and the caches are flushed after it, so later reads see
            // the new keytab rather than one loaded earlier.
            kerbConfManager.setKeytabContent(out.toByteArray());

            kerbConfManager.flushKeytabCaches();

            // A first upload goes to the test page. Replacing or merging an existing keytab goes
            // to the keytab page with purge instead.
            String configUrl = "test?keytab";
            if(existedBeforeUpload){
                configUrl = "keytab?purge";
            }

            resp.sendRedirect(configUrl);
            return;
        }

        resp.sendRedirect("keytab?purge");

    }

    /**
     * Validates the connection fields and binds to the chosen LDAP server as the service account.
     * It then records the account's SPNs and encryption options in model for the form. Missing
     * fields and LDAP naming errors end up as model entries rather than exceptions.
     */
    private void testConnection(MultipartHttpRequest req, Map<String, Object> model) {
        // Both values are trimmed before the empty checks, so a field of only spaces counts as
        // missing; generateKeys reads the same fields untrimmed.
        String serviceAccount = req.getParameter("serviceAccount").trim();
        String serviceAccountPassword = req.getParameter("serviceAccountPassword").trim();

        String directory = req.getParameter("directory");
        String adServer = req.getParameter("adServer");
        if(adServer != null){
            adServer = adServer.trim();
        }

        copyConnectionAttrs(model, serviceAccount, serviceAccountPassword, directory, adServer);

        Map<String,Boolean> errors = new HashMap<>();
        if(serviceAccount.isEmpty()){
            errors.put("serviceAccountRequired",true);
        }
        if(serviceAccountPassword.isEmpty()){
            errors.put("passwordRequired",true);
        }

        // A server address is required only for the custom directory option; a numeric directory
        // id takes its URL from that directory's ldap.url attribute in getKdc.
        if("custom".equals(directory) && (adServer == null || adServer.isEmpty())){
            errors.put("adServerRequired", true);
        }

        // All errors are put at once and no connection is attempted, so the form can flag every
        // missing field together.
        if(!errors.isEmpty()){
            model.putAll(errors);
            return;
        }

        String ldapServerUrl = getKdc(directory, SetupAction.addLdapProtocol(adServer));

        InitialDirContext context = null;
        try {

            context = getContext(serviceAccount, serviceAccountPassword, ldapServerUrl);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);

            // An object-scope search at the root returns a single entry; its defaultNamingContext
            // attribute becomes the base for the account search.
            Attributes rootAttrs = ((SearchResult)context.search("", "(objectClass=*)", sc).next()).getAttributes();

            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

            String samAccountName = serviceAccount;
            if(serviceAccount.contains("@")){
                samAccountName = samAccountName.substring(0, samAccountName.indexOf("@"));
            }

            List<LdapTestResult> accountsForAccountName = ldapPrincipalSearcher.findAccountsForAccountName(context, defaultNamingContext, samAccountName);

            if(accountsForAccountName.isEmpty()){
                throw new IllegalArgumentException("Unknown service account");
            }

            // When several accounts match the name, only the first one returned is used.
            LdapTestResult ldapTestResult = accountsForAccountName.get(0);

            Set<String> servicePrincipalNames = ldapTestResult.getServicePrincipalAliases();

            if(servicePrincipalNames.isEmpty()){
                model.put("missingServicePrincipalNames",true);
            }
            else{
                model.put("servicePrincipalNames", servicePrincipalNames);
                TestKerberosAction.checkMaxKeyLength(model);
                model.put("availableEncTypes", Arrays.asList(EncryptionType.byEncType(18), EncryptionType.byEncType(17), EncryptionType.byEncType(23)));
                Set<Integer> supportedEncryptionTypes = new HashSet<>();
                model.put("strongestEncryptionType", supportedEncryptionTypes);
                model.put("strongestEncryptionType", ldapTestResult.getStrongestEncryptionType());
            }

        } catch (CommunicationException e) {
            model.put("communicationException", e);
        }
        catch (AuthenticationException e) {
            model.put("authenticationException", e);
        }
        catch (NamingException e) {
            model.put("namingException", e);
        }
        finally {
            // The context is closed on every path, including after an error; a failure while
            // closing is rethrown unchecked.
            if(context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Pairs each directory with the account that holds SPN "HTTP/" plus the canonical host name,
     * or with null. The list has one element per directory, in input order. checkDns supplies
     * canonicalName through the given model.
     */
    public static List<UserDirWithAccount> guessServiceAccounts(HttpServletRequest req, AtlDirectoryManager directoryManager, Map<String, Object> model, LdapPrincipalSearcher ldapPrincipalSearcher, List<DomainDirectory> directories) {

        TestKerberosAction.checkDns(model, req);

        String canonicalName = (String) model.get("canonicalName");

        List<UserDirWithAccount> result = new ArrayList<>();

        for(DomainDirectory directory : directories) {

            result.add(new UserDirWithAccount(directory, getServiceAccount(directory, directoryManager, ldapPrincipalSearcher, canonicalName)));
        }

        return result;
    }

    private static String getServiceAccount(DomainDirectory directory, AtlDirectoryManager directoryManager, LdapPrincipalSearcher ldapPrincipalSearcher, String canonicalName) {

        if(canonicalName == null) {
            return null;
        }

        DirContext context = null;
        try {
            // Binds with the directory's own configured environment, not with credentials typed
            // into the form.
            Hashtable env = directoryManager.getEnvForDirectory(directory.getDirectory());
            context = new InitialDirContext(env);
            String defaultNamingContext = directory.getDefaultNamingContext();
            if(defaultNamingContext == null){
                log.debug("No defaultNamingContext for directory '{}': Falling back to search base \"\". Attribute may be missing from RootDSE, or dir user doesn't have read access.", directory.getDirectory().getName());
                defaultNamingContext = "";
            }
            List<LdapTestResult> accounts = ldapPrincipalSearcher.findAccountsForSpn(context, defaultNamingContext, "HTTP/" + canonicalName);

            if(accounts.size() == 1) {
                return accounts.get(0).getServicePrincipalUsername() + "@" + directory.getRealm();
            }

            return null;
        }
        catch (NamingException e) {
            return null;
        }
        finally {
            if(context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Derives keys from the service account's password for each checked SPN and encryption type,
     * and stores the inputs and results in model. It returns the keys, which are empty when
     * nothing is checked. On a NamingException it renders the form itself and returns null, so
     * callers must not write to the response after null.
     */
    private List<KerberosKey> generateKeys(MultipartHttpRequest req, HttpServletResponse resp, Map<String, Object> model) throws IOException {
        String serviceAccount = req.getParameter("serviceAccount");
        String serviceAccountPassword = req.getParameter("serviceAccountPassword");

        String directory = req.getParameter("directory");
        String adServer = req.getParameter("adServer");

        copyConnectionAttrs(model, serviceAccount, serviceAccountPassword, directory, adServer);

        String ldapServerUrl = getKdc(directory, SetupAction.addLdapProtocol(adServer));
        
        // The keytab entries are added before the bind, so they are in the model even when the
        // error path renders.
        model.put("keytabUploaded", kerbConfManager.isKeytabUploaded());

        if(kerbConfManager.isKeytabConfigured()) {
            Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            model.put("keytab", keytab);
        }

        String realm = serviceAccount.substring(serviceAccount.indexOf("@") + 1);

        InitialDirContext context = null;
        try {

            context = getContext(serviceAccount, serviceAccountPassword, ldapServerUrl);

            // The password is read back from the bound context because getContext may have
            // succeeded only with a newline appended; the keys must use the variant that actually
            // authenticated.
            String actualPassword = (String) context.getEnvironment().get(Context.SECURITY_CREDENTIALS);

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);

            Attributes rootAttrs = ((SearchResult)context.search("", "(objectClass=*)", sc).next()).getAttributes();

            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

            String samAccountName = serviceAccount;
            if(serviceAccount.contains("@")){
                samAccountName = samAccountName.substring(0, samAccountName.indexOf("@"));
            }

            List<LdapTestResult> accountsForAccountName = ldapPrincipalSearcher.findAccountsForAccountName(context, defaultNamingContext, samAccountName);

            if(accountsForAccountName.isEmpty()){
                throw new IllegalArgumentException("Unknown service account");
            }

            LdapTestResult ldapTestResult = accountsForAccountName.get(0);
            List<String> spns = new ArrayList<>();
            // Only aliases held by the account and also checked in the form (parameter
            // spn_<alias>) are kept, so a posted SPN the account lacks is ignored.
            for(String spn : ldapTestResult.getServicePrincipalAliases()) {
                if(req.getParameter("spn_" + spn) != null) {
                    spns.add(spn);
                }
            }

            List<KerberosKey> keys = new ArrayList<>();
            // keytypes maps every known enctype number to its type for the template, checked or
            // not. enctypes keeps only the types whose enctype_<name> parameter was sent.
            Map<Integer, EncryptionType> keytypes = new HashMap<>();
            List<EncryptionType> enctypes = new ArrayList<>();
            model.put("keytypes",keytypes);
            for(EncryptionType type : EncryptionType.getKnownEncryptionTypes()) {
                keytypes.put(type.getEnctype(), type);
                if(req.getParameter("enctype_" + type.getName()) != null) {
                    enctypes.add(type);
                }
            }

            // Each checked type is derived once, from the user principal name and the password,
            // and then reused for every SPN, so the key material is tied to the UPN, not to the
            // SPN.
            Map<Integer, byte[]> keyBytes = generateKeyBytes(enctypes, ldapTestResult.getUserPrincipalName(), actualPassword.toCharArray());

            // Produces one key per SPN and type pair, e.g. 2 SPNs and 3 types give 6 keys. Each
            // key carries the realm taken from the service account name and the account's LDAP key
            // version number.
            for(String spn : spns) {
                for(EncryptionType type : enctypes) {
                    byte[] key = keyBytes.get(type.getEnctype());
                    keys.add(new KerberosKey(new KerberosPrincipal(spn + "@" + realm), key, type.getEnctype(), ldapTestResult.getLdapKeyVersionNumber().intValue()));
                }
            }
            
            model.put("enctypes", enctypes);
            model.put("spns", spns);
            model.put("keys", keys);
            return keys;
        }
        catch (NamingException e) {
            render(req, resp, model);
            return null;
        }
        finally {
            if(context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }


    }

    /**
     * Keys are indexed by enctype number; an empty type list gives an empty map.
     */
    private Map<Integer, byte[]> generateKeyBytes(List<EncryptionType> enctypes, String userPrincipalName, char[] password) {
        Map<Integer, byte[]> result = new HashMap<>();

        for(EncryptionType enctype : enctypes) {
            byte[] bytes = new KerberosKey(new KerberosPrincipal(userPrincipalName), password, enctype.getKerberosKeyName()).getEncoded();
            result.put(enctype.getEnctype(), bytes);
        }

        return result;
    }

    private void copyConnectionAttrs(Map<String, Object> model, String serviceAccount, String serviceAccountPassword, String directory, String adServer) {
        // Put back in model in case form is redisplayed
        model.put("serviceAccount",serviceAccount);
        model.put("serviceAccountPassword",serviceAccountPassword);
        model.put("directory",directory);
        model.put("adServer",adServer);
    }

    /**
     * Only an AuthenticationException triggers the single retry; other NamingExceptions, and a
     * failure of the retry itself, reach the caller.
     */
    @NotNull
    private InitialDirContext getContext(String serviceAccount, String serviceAccountPassword, String ldapServerUrl) throws NamingException {
        try {
            return new InitialDirContext(directoryManager.getLdapEnv(ldapServerUrl, serviceAccount, serviceAccountPassword));
        } catch (AuthenticationException e) {
            // Try again with \n in case password with newline
            return new InitialDirContext(directoryManager.getLdapEnv(ldapServerUrl, serviceAccount, serviceAccountPassword + "\n"));
        }
    }

    /**
     * Resolves the LDAP URL. "custom" uses the typed server. A directory id selects the ldap.url
     * attribute of the matching active AD directory. A null directory, or an id with no match,
     * falls back to the typed server. Any other non-numeric value makes parseLong throw
     * NumberFormatException.
     */
    private String getKdc(String directory, String adServerUrl) {
        if ("custom".equals(directory)) {
            return adServerUrl;
        }
        else if(directory != null) {
            long directoryId = Long.parseLong(directory);

            for (DomainDirectory domainDirectory : directoryManager.getActiveMsAdDirectories()) {
                if(domainDirectory.getDirectory().getId() == directoryId) {
                    return (String) domainDirectory.getDirectory().getAttributes().get("ldap.url");
                }
            }
        }
        return adServerUrl;
    }

    /**
     * Template row that pairs a directory with its guessed service account, which may be null.
     */
    public static class UserDirWithAccount {
        private final DomainDirectory directory;
        private final String serviceAccount;

        public UserDirWithAccount(DomainDirectory directory, String serviceAccount) {
            this.directory = directory;
            this.serviceAccount = serviceAccount;
        }

        public DomainDirectory getDirectory() {
            return directory;
        }

        public String getServiceAccount() {
            return serviceAccount;
        }
    }
}
