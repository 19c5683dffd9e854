/*
 * Diagnoses how an LDAP directory lines up with the Kerberos keytab. A GET looks up the Kerberos
 * SRV record for a domain derived from the first keytab realm and shows the keytab, its realms and
 * the active directories. A POST also connects to a chosen or hand-entered LDAP server, reads the
 * root DSE for the default naming context and functional levels, and finds the accounts holding
 * each matching HTTP service principal. For a single match it checks whether that account's
 * password may be cached on each read-only domain controller. Every outcome, failures included,
 * becomes model entries for one result template.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.simplericity.serberuhs.keytab.KeytabInfo;
import org.simplericity.serberuhs.keytab.KeytabParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class TestLdapAction extends RequireAdminServlet {
    private final static Logger log = LoggerFactory.getLogger(TestLdapAction.class);
    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final KerbConfManager kerbConfManager;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final AtlDirectoryManager directoryManager;


    /**
     * Most collaborators come from the shared bucket; the principal searcher and directory manager
     * are injected on their own.
     */
    @Inject
    public TestLdapAction(RequireAdminServletDependencyBucket bucket,
                          LdapPrincipalSearcher ldapPrincipalSearcher,
                          AtlDirectoryManager directoryManager) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.applicationProperties = bucket.getApplicationProperties();
        this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;
    }

    /**
     * Reports the DNS check through the model instead of throwing: the DNS provider URL in use,
     * and on a failed lookup a not-found flag with a message. For domain EXAMPLE.COM it queries
     * the SRV record of _kerberos._tcp.EXAMPLE.COM.
     */
    public static void checkLdapSrv(Map<String, Object> model, String domain) {
        Hashtable<String, String> env = new Hashtable<>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        DirContext ictx = null;
        try {
            // The DNS context is created with ComponentLocator's class loader as the thread
            // context loader, which JNDI uses to load the factory class named above; the checked
            // NamingException is rethrown unchecked because the lambda cannot throw it, and it
            // lands in the generic catch below.
            ictx = ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> {
                try {
                    return new InitialDirContext(env);
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            });
            model.put("dnsProvider", ictx.getEnvironment().get("java.naming.provider.url"));
            String kdc = "_kerberos._tcp." + domain;
            Attributes enumeration = ictx.getAttributes(kdc, new String[] { "SRV" });
            // An empty attribute set means the name exists but has no SRV record, which is
            // reported the same way as a missing name.
            if (enumeration.size() == 0) {
                model.put("ldapServerNotFound", true);
            } else {
                String srv = enumeration.get("SRV").get().toString();
                String[] comps = srv.split(" ");
                String ldapServerName = comps[3];
                while (ldapServerName.endsWith("."))
                    ldapServerName = ldapServerName.substring(0, ldapServerName.length() - 1);

            }
        }
        catch (NameNotFoundException e) {
            // The name does not exist in DNS; the resolver's message is shown unchanged.
            model.put("ldapServerNotFound", true);
            model.put("ldapServerNotFoundMessage", e.getMessage());
        }
        catch (Exception e) {
            // Any other failure, including the wrapped error from context creation, is logged at
            // debug level and shown as "SimpleName: message".
            log.debug("Kerberos DNS discovery failed", e);
            model.put("ldapServerNotFound", true);
            model.put("problemFindingLdapServerMessage", String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
        finally {
            if (ictx != null) {
                try {
                    ictx.close();
                } catch (NamingException e) {
                    // DO nothing
                }
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        // The DNS check runs on every page load; getDomainFromKeytab reads the first keytab entry,
        // so the page needs at least one entry.
        checkLdapSrv(model, getDomainFromKeytab());
        resp.setContentType("text/html");
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));
        model.put("realms", getRealms());
        model.put("userDirectories", directoryManager.getActiveMsAdDirectories());
        model.put("followReferrals", false);
        renderer.render("templates/atlaskerb/ldaptestresult.vm", model, resp.getWriter());
    }

    /**
     * Drops leading labels of the first keytab entry's realm while at least two dots remain,
     * keeping the last two labels: EU.CORP.EXAMPLE.COM becomes CORP.EXAMPLE.COM, then EXAMPLE.COM.
     * A realm with one dot or none is returned unchanged, and get(0) throws if the keytab has no
     * entries.
     */
    private String getDomainFromKeytab() {
        KeytabInfo keytabInfo = kerbConfManager.getKeytabInfos().get(0);
        String domain = keytabInfo.getRealm();
        while (domain.indexOf(".") != -1 && domain.indexOf(".", domain.indexOf(".") + 1) != -1) {
            domain = domain.substring(domain.indexOf(".") + 1);
        }
        return domain;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The directory list, keytab and realms are needed to redraw the form whatever the test
        // outcome, so they are put first.
        super.doPost(req, resp);
        Map<String, Object> model = newModel(req);
        model.put("userDirectories", directoryManager.getActiveMsAdDirectories());
        model.put("exceptionTool", new ExceptionTool());
        model.put("ldapResults", Boolean.TRUE);
        model.put("keytab", new Keytab(kerbConfManager.getKeytabInfos()));
        model.put("realms", getRealms());

        try {
            // An invalid request URL aborts with an unchecked exception before any LDAP connection
            // is made, so no result page is rendered; a URISyntaxException is wrapped the same
            // way.
            if (!HttpUrlUtils.isValidURI(req.getRequestURL().toString())) {
                throw new RuntimeException("Invalid URI");
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        model.put("displayName", applicationProperties.getDisplayName());
        ldapTest(model, req);

        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/ldaptestresult.vm", model, resp.getWriter());

    }

    /**
     * LinkedHashSet drops repeated realms while keeping the order in which the keytab lists them.
     */
    private Set<String> getRealms() {
        final Set<String> realms = new LinkedHashSet<>();
        for (KeytabInfo keytabInfo : kerbConfManager.getKeytabInfos()) {
            realms.add(keytabInfo.getRealm());
        }
        return realms;
    }

    /**
     * Runs the LDAP test for one POST and reports only through the model: input errors,
     * authentication, communication or naming failures, or per-principal results under "results".
     */
    private void ldapTest(Map<String, Object> model, HttpServletRequest req){

        String ldapServerUrl = req.getParameter("ldapServerUrl");
        String ldapUsername = req.getParameter("ldapUsername");
        String ldapPassword = req.getParameter("ldapPassword");
        // Referrals are enabled by the mere presence of the parameter, whatever its value, even an
        // empty one.
        boolean followReferrals = req.getParameter("followReferrals") != null;
        String directory = req.getParameter("directory");
        model.put("tool", new LdapTestTool());
        model.put("directory", req.getParameter("directory"));
        model.put("ldapServerUrl", ldapServerUrl);
        model.put("ldapUsername", ldapUsername);
        model.put("followReferrals", followReferrals);

        // Only a hand-entered server needs credentials from the form; the password is checked
        // first, so with both missing only passwordMissing is set, and either check returns before
        // any connection.
        if ("custom".equals(directory)) {
            if (ldapPassword == null || ldapPassword.isEmpty()) {
                model.put("passwordMissing", Boolean.TRUE);
                return;
            }

            if (ldapUsername == null || ldapUsername.isEmpty()) {
                model.put("usernameMissing", Boolean.TRUE);
                return;
            }

        }

        // This empty Keytab is used only for its nameWithoutRealm formatting below.
        final Keytab keytab = new Keytab(Collections.emptyList());
        // Encryption types come from parsing the keytab file itself, sorted numerically by the
        // TreeSet.
        final Set<Integer> encTypesInKeytab = findKeytabEncTypes();
        model.put("keytabSupportedEncTypes", encTypesInKeytab);

        Map<String, List<LdapTestResult>> results = new TreeMap<>();

        Hashtable<String, String> env = null;

        if (!"custom".equals(directory)) {
            for (DomainDirectory domainDirectory : directoryManager.getActiveMsAdDirectories()) {
                // Directories are matched on their id as a string; if none matches, env stays null
                // and the values typed into the form remain in the model.
                if (domainDirectory.getDirectory().getId().toString().equals(directory)) {
                    env = directoryManager.getEnvForDirectory(domainDirectory.getDirectory());
                    // The form values shown are replaced by the directory's own bind principal and
                    // URL, or by "<not found>" when it yields no settings.
                    Option.of(env).peek(vals -> {
                        model.put("ldapUsername", vals.get(Context.SECURITY_PRINCIPAL));
                        model.put("ldapServerUrl", vals.get(Context.PROVIDER_URL));
                    }).onEmpty(() -> {
                        model.put("ldapUsername", "<not found>");
                        model.put("ldapServerUrl", "<not found>");
                    });
                    break;
                }
            }
        } else {
            env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, SetupAction.addLdapProtocol(ldapServerUrl));
            env.put(Context.SECURITY_PRINCIPAL, ldapUsername);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        }

        String ldapRealm = StringUtils.upperCase(StringUtils.substringAfter(Option.of(env).map(vals -> vals.get(Context.SECURITY_PRINCIPAL)).getOrElse(""), "@"));

        Set<String> servicePrincipalNames = new TreeSet<>();
        // Only HTTP service entries with a host part and a realm exactly equal to that realm (the
        // comparison is case-sensitive) are tested; the TreeSet sorts the names and drops
        // duplicates.
        for (KeytabInfo keytabInfo : kerbConfManager.getKeytabInfos()) {
            if("HTTP".equalsIgnoreCase(keytabInfo.getServicePart()) && keytabInfo.getHostPart() != null && keytabInfo.getRealm().equals(ldapRealm)) {
                servicePrincipalNames.add(keytab.nameWithoutRealm(keytabInfo));
            }
        }


        if (followReferrals && env != null) {
            // Skipped when env is null, which happens when the chosen directory is not found.
            env.put(Context.REFERRAL, "follow");
        }

        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            // The default naming context and the read-only domain controller list are read once
            // and reused for every principal searched below.
            String defaultNamingContext = getDefaultNamingContext(context);
            List<LdapTestResult> readOnlyDomainControllers = ldapPrincipalSearcher.findReadOnlyDomainControllers(context, defaultNamingContext);

            // Check domainFunctionality
            findDomainFunctionality(model, context);

            findServiceUsers(model, servicePrincipalNames, results, context, defaultNamingContext, readOnlyDomainControllers);
            // "results" is put only when the whole test succeeds; on failure the page gets one of
            // the error entries instead.
            model.put("results", results);
        }

        catch (AuthenticationException e) {
            // AuthenticationException and CommunicationException are subclasses of
            // NamingException, so they must be caught before it to get their own model entries.
            model.put("ldapAuthenticationFailed", true);
        }
        catch (CommunicationException e) {
            model.put("ldapCommunicationException", e);
        }
        catch (NamingException e) {
            model.put("namingException", e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * A base-object search with an empty name and a match-all filter reads the root DSE; its three
     * functional-level attributes go into the model when present.
     */
    private void findDomainFunctionality(Map<String, Object> model, DirContext context) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        NamingEnumeration<SearchResult> search = context.search("", "(objectClass=*)", sc);
        if (search.hasMoreElements()) {
            SearchResult rootDse = search.next();
            final Attributes attributes = rootDse.getAttributes();

            addAttr(model, attributes, "domainFunctionality");
            addAttr(model, attributes, "domainControllerFunctionality");
            addAttr(model, attributes, "forestFunctionality");
        }

    }

    private void addAttr(Map<String, Object> model, Attributes attributes, String attrName) throws NamingException {
        Attribute attr = attributes.get(attrName);
        if (attr != null) {
            // Assumes the attribute's first value comes back as a String; any other type would
            // throw ClassCastException.
            String value = (String) attr.get();
            model.put(attrName, value);
        }
    }

    /**
     * For each principal name, searches its accounts, annotates read-only domain controller
     * access, then stores the list under that name in results; defaultNamingContext is shown on
     * the page too.
     */
    private void findServiceUsers(Map<String, Object> model, Set<String> servicePrincipalNames, Map<String, List<LdapTestResult>> results, DirContext context, String defaultNamingContext, List<LdapTestResult> readOnlyDomainControllers) throws NamingException {
        model.put("defaultNamingContext", defaultNamingContext);
        for (String servicePrincipalName : servicePrincipalNames) {
            List<LdapTestResult> result = ldapPrincipalSearcher.findAccountsForSpn(context, defaultNamingContext, servicePrincipalName);

            checkRevealedToReadOnlyDomainController(readOnlyDomainControllers, result, context, defaultNamingContext);

            results.put(servicePrincipalName, result);

        }
    }

    /**
     * Annotates the account only when exactly one matches the principal; none or several are left
     * unmarked. For each read-only controller, never-reveal membership is checked first and marks
     * the account denied with true, skipping the allow check. Otherwise an account outside the
     * reveal-on-demand groups is marked denied with false, and one inside them is left unmarked.
     */
    private void checkRevealedToReadOnlyDomainController(List<LdapTestResult> readOnlyDomainControllers, List<LdapTestResult> result, DirContext context, String defaultNamingContext) throws NamingException {
        if (!readOnlyDomainControllers.isEmpty()) {
            if (result.size() == 1) {
                LdapTestResult account = result.get(0);
                for (LdapTestResult readOnlyDomainController : readOnlyDomainControllers) {
                    Set<String> allowGroups = getPrpGroups(readOnlyDomainController, "msDS-RevealOnDemandGroup");
                    Set<String> denyGroups = getPrpGroups(readOnlyDomainController, "msDS-NeverRevealGroup");

                    boolean isDenied = ldapPrincipalSearcher.checkMembership(context, defaultNamingContext, account.getServicePrincipalUsername(), denyGroups);

                    if (isDenied) {
                        account.passwordReplicatonDenied(readOnlyDomainController, true);
                        continue;
                    }

                    boolean isAllowed = ldapPrincipalSearcher.checkMembership(context, defaultNamingContext, account.getServicePrincipalUsername(), allowGroups);
                    if (!isAllowed) {
                        account.passwordReplicatonDenied(readOnlyDomainController, false);
                    }
                }
            }

        }
    }

    /**
     * Reads a multi-valued group attribute of the controller entry as strings; a missing attribute
     * yields an empty set, which the membership checks receive as is.
     */
    private Set<String> getPrpGroups(LdapTestResult readOnlyDomainController, String attributeName) throws NamingException {
        Set<String> groups = new HashSet<>();
        Attribute attribute = (Attribute) readOnlyDomainController.getAdditionalAttributes().get(attributeName);
        if (attribute != null) {
            for (int i = 0; i < attribute.size(); i++) {
                groups.add(attribute.get(i).toString());
            }
        }
        return groups;
    }

    /**
     * Reads defaultNamingContext from the root DSE and returns null when the context is null, the
     * search finds nothing or the attribute is absent; that null is passed on to the searcher.
     */
    private String getDefaultNamingContext(DirContext context) throws NamingException {

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);

        if (context != null) {

            NamingEnumeration<SearchResult> search = context.search("", "(objectClass=*)", sc);
            if (search != null) {
                if (search.hasMore()) {
                    SearchResult next = search.next();
                    final Attributes attrs = next.getAttributes();
                    if (attrs.size() > 0) {
                        final Attribute namingContext = attrs.get("defaultNamingContext");
                        if(namingContext != null) {
                            return (String) namingContext.get();
                        }
                    }
                }
            }
        }

        return null;


    }

    /**
     * Parses the configured keytab file and collects each entry's encryption type number, sorted
     * and without repeats; a missing or unreadable file becomes a RuntimeException, so the whole
     * request fails.
     */
    private Set<Integer> findKeytabEncTypes() {
        try {
            try(FileInputStream stream = new FileInputStream(kerbConfManager.getKeytabFile())) {

                final Set<Integer> enctypes = new TreeSet<>();

                final List<KeytabInfo> list = new KeytabParser().parse(stream);
                for (KeytabInfo keytabInfo : list) {
                    enctypes.add(keytabInfo.getEncType());

                }
                return enctypes;
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }
}
