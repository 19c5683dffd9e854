/*
 * Tests keytab handling through the plugin's pages: uploading with replace or merge, importing
 * keys from an LDAP directory, and the Kerberos self-test that accepts a Negotiate token from the
 * class's KDC. An in-memory UnboundID directory, started inside a test and shut down in its
 * finally block, answers both the key import and the LDAP test page. Directories added to the
 * host's user store drive the default-groups page. Each test runs licensed; afterwards the licence
 * is dropped and restoreHostSettings is called on the KDC peer. One parameterized check also
 * starts a second platform and repeats the upload and the ajax self-test there.
 */
package jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.obredor.atlaskerb.KerbConfManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;

import hoststub.Launcher;
import hoststub.crowd.UserStore;
import testsupport.Host;

@DisplayName("Job 2: Keytab: upload, fetch keys from a directory, view; Kerberos self-test; LDAP test and default groups from LDAP")
class Job02KeytabTest {
    /**
     * Created once for the class; every keytab, key version and Negotiate token in these tests
     * comes from it.
     */
    private static KerberosPeer kerberos;

    @BeforeAll
    static void startKdc() throws Exception {
        kerberos = new KerberosPeer();
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kerberos.close();
    }

    @BeforeEach
    void licensed() {
        Host.licensed(true);
    }

    @AfterEach
    void unlicensedWithoutKeytab() {
        Host.licensed(false);
        kerberos.restoreHostSettings();
    }

    /**
     * The self-test page as the setup wizard opens it after an upload (test?keytab), with the admin's Negotiate token:
     * it goes on to the configuration page only when the ticket was accepted and its user can sign in.
     */
    private static void assertSelfTestPasses(Host.Client admin) throws Exception {
        // The bare "keytab" query flag requests the check the wizard runs after an upload, which
        // answers with a redirect instead of a report.
        HttpResponse<String> test = admin.get(Host.PLUGIN + "/test?keytab", "Authorization", kerberos.negotiate("admin"));
        assertEquals(302, test.statusCode(), test.body());
        // A redirect ending in config is the pass signal; any other answer fails the test and
        // shows the page body.
        assertTrue(test.headers().firstValue("Location").orElse("").endsWith("config"));
    }

    @Test
    void uploadedKeytabIsShownAndPassesTheKerberosSelfTest() throws Exception {
        // After a replace upload the host redirects to the self-test with the keytab flag, the
        // same path that assertSelfTestPasses follows later.
        HttpResponse<String> upload = KerberosPeer.uploadKeytab(kerberos.keytab("HTTP/localhost"), "replace");
        assertEquals(302, upload.statusCode(), upload.body());
        assertTrue(upload.headers().firstValue("Location").orElse("").endsWith("test?keytab"));

        Host.Client admin = Host.client().login("admin", "admin");
        String view = admin.get(Host.PLUGIN + "/keytab").body();
        // The view lists the principal with its realm and the encryption type of each key.
        assertTrue(view.contains("Configured: true") && view.contains("HTTP/localhost@EXAMPLE.COM"), view);
        assertTrue(view.contains("<td>aes128-cts-hmac-sha1-96</td>"), view);

        assertSelfTestPasses(admin);
        // Without the keytab flag the self-test answers with a report table, from which the SPNEGO
        // result and the principal are read.
        String report = admin.get(Host.PLUGIN + "/test", "Authorization", kerberos.negotiate("admin")).body();
        assertTrue(report.contains("<td>spNegoResult</td><td>AUTHORIZED</td>") && report.contains("<td>userPrincipal</td><td>admin</td>"), report);
        assertTrue(report.contains("</td><td>aes128-cts-hmac-sha1-96</td>"), report);
        // A ticket for a principal without a host account is reported with canLogin false.
        String unknown = admin.get(Host.PLUGIN + "/test", "Authorization", kerberos.negotiate("nobody")).body();
        assertTrue(unknown.contains("<td>canLogin</td><td>false</td>"), unknown);
    }

    /** With the platform's own authenticator the dashboard has no note on it, and the self-test's ajax answer reports success. */
    @ParameterizedTest
    @ValueSource(strings = {"jira", "conf"})
    void selfTestPassesWithTheHostsOwnAuthenticator(String platform) throws Exception {
        // "jira" reuses the shared launcher; any other value starts a fresh one, which the finally
        // block stops again.
        Launcher host = platform.equals("jira") ? Host.get() : Host.start(platform);
        try {
            Host.licensed(host, true);
            assertSelfTestAnswersSuccess(kerberos, host.baseUrl);
        } finally {
            // The comparison is by identity, so only a launcher this test started is stopped and
            // the shared one keeps running.
            if (host != Host.get()) {
                Host.stop(host);
            }
        }
    }

    /** Uploads the service's keytab to the host at base; then its dashboard has no authenticator note and the ajax self-test passes. */
    static void assertSelfTestAnswersSuccess(KerberosPeer kerberos, String base) throws Exception {
        // The upload is sent to base, not to the default host, so it reaches the launcher under
        // test.
        assertEquals(302, KerberosPeer.uploadKeytab(base, kerberos.keytab("HTTP/localhost"), "replace").statusCode());
        Host.Client admin = new Host.Client(base).login("admin", "admin");
        String dashboard = admin.get(Host.PLUGIN + "/dashboard").body();
        // The dashboard must show its Security line without the "is used instead of" note.
        assertTrue(dashboard.contains("Security: ") && !dashboard.contains("is used instead of"), dashboard);
        HttpResponse<String> test = admin.get(Host.PLUGIN + "/test?ajax", "Authorization", kerberos.negotiate("admin"));
        // The ajax form reports through the X-Kerberos-Success header; a missing header reads as
        // "" and fails the check.
        assertEquals("true", test.headers().firstValue("X-Kerberos-Success").orElse(""), test.body());
    }

    @Test
    void uploadRefusesKeytabsWithoutHttpKeysAndMergeKeepsTheStoredEntries() throws Exception {
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        // A keytab holding only a user principal is refused, and the message lists the principals
        // it found.
        HttpResponse<String> noHttp = KerberosPeer.uploadKeytab(kerberos.keytab("alice"), "replace");
        assertTrue(noHttp.body().contains("must start with 'HTTP/'. Found only: [alice@EXAMPLE.COM]"), noHttp.body());
        // Bytes that don't parse as a keytab must produce a parse error.
        HttpResponse<String> garbage = KerberosPeer.uploadKeytab(new byte[] {5, 1, 0}, "replace");
        assertTrue(garbage.body().contains("Exception parsing keytab file"), garbage.body());
        // Neither refused upload stores anything.
        assertFalse(conf.isKeytabConfigured());

        assertEquals(302, KerberosPeer.uploadKeytab(kerberos.keytab("HTTP/localhost"), "replace").statusCode());
        // Merging adds bob next to the stored HTTP/localhost entry and redirects to the purge view
        // rather than to the self-test.
        HttpResponse<String> merged = KerberosPeer.uploadKeytab(kerberos.keytab("HTTP/localhost", "bob"), "merge");
        assertTrue(merged.headers().firstValue("Location").orElse("").endsWith("keytab?purge"));
        assertTrue(conf.getKeytabInfos().stream().anyMatch(k -> k.getPrincipal().equals("bob")));
        assertTrue(conf.getKeytabInfos().stream().anyMatch(k -> k.getPrincipal().equals("HTTP/localhost")));

        // A replace upload drops every stored entry that isn't in the new file, so bob disappears.
        KerberosPeer.uploadKeytab(kerberos.keytab("HTTP/localhost"), "replace");
        assertTrue(conf.getKeytabInfos().stream().noneMatch(k -> k.getPrincipal().equals("bob")));
    }

    /** An Active Directory stand-in: the service account svc holding HTTP/localhost, password as in the KDC. */
    private static InMemoryDirectoryServer activeDirectory() throws Exception {
        // The root entry is dc=example,dc=com; with the schema set to null the server doesn't
        // check object classes or attributes, so entries such as the user entry below can be added
        // as they are.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(null);
        // Port 0 takes any free loopback port, which the tests read back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // Root DSE attributes read by clients; the LDAP test page later shows defaultNamingContext
        // from here.
        config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", "dc=example,dc=com"), new Attribute("forestFunctionality", "7")));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                if ("svc@EXAMPLE.COM".equals(request.getRequest().getBindDN())) { // AD binds by user principal name
                    request.setRequest(new SimpleBindRequest("cn=svc,dc=example,dc=com", request.getRequest().getPassword().getValue()));
                }
            }
        });
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // The entry carries the service principal HTTP/localhost, the KDC's current key version
        // for it and the password the binds use.
        server.add("dn: cn=svc,dc=example,dc=com", "objectClass: user", "cn: svc", "sAMAccountName: svc",
                "userPrincipalName: HTTP/localhost@EXAMPLE.COM", "servicePrincipalName: HTTP/localhost",
                "msDS-KeyVersionNumber: " + kerberos.kvno("HTTP/localhost"), "userAccountControl: 66048", "userPassword: service-secret");
        // The caller owns the running server; every test here shuts it down in a finally block.
        server.startListening();
        return server;
    }

    @Test
    void keysFetchedFromTheDirectoryPassTheSelfTest() throws Exception {
        InMemoryDirectoryServer ad = activeDirectory();
        try {
            // Imports keys as svc from the custom server for HTTP/localhost with two AES
            // encryption types, replacing any stored keys.
            Map<String, String> form = new HashMap<>(Map.of("importkeys", "Import", "serviceAccount", "svc@EXAMPLE.COM",
                    "serviceAccountPassword", "service-secret", "directory", "custom", "adServer", "localhost:" + ad.getListenPort(),
                    "spn_HTTP/localhost", "on", "enctype_AES128-CTS-HMAC-SHA1-96", "on", "enctype_AES256-CTS-HMAC-SHA1-96", "on",
                    "replace_or_merge", "replace"));
            HttpResponse<String> imported = KerberosPeer.postMultipart("fetch", form, null);
            assertEquals(302, imported.statusCode(), imported.body());
            // One entry per selected encryption type gives two.
            assertEquals(2, Host.bean(KerbConfManager.class).getKeytabInfos().size());

            // The imported keys must accept the admin's ticket from the KDC, just as uploaded keys
            // do.
            assertSelfTestPasses(Host.client().login("admin", "admin"));
        } finally {
            ad.shutDown(true);
        }
    }

    @Test
    void ldapTestFindsTheAccountHoldingTheKeytabsServiceName() throws Exception {
        // The uploaded keytab supplies HTTP/localhost, the service name the LDAP test searches
        // for.
        KerberosPeer.uploadKeytab(kerberos.keytab("HTTP/localhost"), "replace");
        InMemoryDirectoryServer ad = activeDirectory();
        // A connector directory pointing at the same server, which the result lists by its name.
        Directory corporate = Host.get().users.addDirectory(ImmutableDirectory.newBuilder().setName("Corporate AD").setType(DirectoryType.CONNECTOR)
                .setActive(true).setAttributes(Map.of("ldap.url", "ldap://localhost:" + ad.getListenPort(), "ldap.userdn", "cn=svc,dc=example,dc=com",
                        "ldap.password", "service-secret")).toDirectory());
        try {
            Host.Client admin = Host.client().login("admin", "admin");
            String token = KerberosPeer.csrfToken(admin.get(Host.PLUGIN + "/testldap").body());
            Map<String, String> form = Map.of("krb_token", token, "directory", "custom", "ldapServerUrl", "localhost:" + ad.getListenPort(),
                    "ldapUsername", "svc@EXAMPLE.COM", "ldapPassword", "service-secret");
            String result = admin.post(Host.PLUGIN + "/testldap", form).body();
            // The report shows the root DSE naming context and maps the service principal
            // HTTP/localhost to the account svc.
            assertTrue(result.contains("<td>defaultNamingContext</td><td>dc=example,dc=com</td>") && result.contains("HTTP/localhost: svc"), result);
            assertTrue(result.contains("<li>Corporate AD</li>"), result);

            Map<String, String> wrong = new HashMap<>(form);
            wrong.put("ldapPassword", "wrong");
            // A wrong password yields a report row ldapAuthenticationFailed true rather than an
            // error page.
            assertTrue(admin.post(Host.PLUGIN + "/testldap", wrong).body().contains("<td>ldapAuthenticationFailed</td><td>true</td>"));
        } finally {
            // Removes the host's directory before the server it points at is stopped.
            Host.get().users.removeDirectory(corporate.getId());
            ad.shutDown(true);
        }
    }

    @Test
    void defaultGroupsFromLdapAreOnlyTurnedOnForDirectoriesWithAutoAddGroups() throws Exception {
        UserStore users = Host.get().users;
        // Only this directory carries the autoAddGroups attribute.
        Directory withGroups = users.addDirectory(ImmutableDirectory.newBuilder().setName("Corporate AD").setType(DirectoryType.CONNECTOR)
                .setActive(true).setAttributes(Map.of("autoAddGroups", "jira-users")).toDirectory());
        Directory without = users.addDirectory(ImmutableDirectory.newBuilder().setName("Partner LDAP").setType(DirectoryType.CONNECTOR)
                .setActive(true).setAttributes(Map.of()).toDirectory());
        try {
            Host.Client admin = Host.client().login("admin", "admin");
            String token = KerberosPeer.csrfToken(admin.get(Host.PLUGIN + "/defaultGroupsFromLdap").body());
            // Both checkboxes are ticked, yet only the directory with autoAddGroups may be turned
            // on.
            HttpResponse<String> saved = admin.post(Host.PLUGIN + "/defaultGroupsFromLdap", Map.of("krb_token", token,
                    "defaultGroupsEnable" + withGroups.getId(), "on", "defaultGroupsEnable" + without.getId(), "on"));
            assertEquals(302, saved.statusCode());
            assertEquals("true", users.getDirectory(withGroups.getId()).getAttributes().get("ksso.default.groups.enabled"));
            // The other directory is stored explicitly as "false", while the internal directory,
            // which isn't on the form, gets no attribute at all.
            assertEquals("false", users.getDirectory(without.getId()).getAttributes().get("ksso.default.groups.enabled"));
            assertEquals(null, users.getDirectory(UserStore.INTERNAL_DIRECTORY_ID).getAttributes().get("ksso.default.groups.enabled"));
        } finally {
            users.removeDirectory(withGroups.getId());
            users.removeDirectory(without.getId());
        }
    }
}
