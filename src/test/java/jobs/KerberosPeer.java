package jobs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.obredor.atlaskerb.KerbConfManager;
import org.simplericity.serberuhs.keytab.KeytabParser;

import testsupport.Host;

/**
 * The Kerberos peers of the jobs tests, on localhost only: a Kerby KDC (realm EXAMPLE.COM) with the service principal
 * HTTP/localhost and the users admin, alice and bob (host users of stubs/users.properties), clients that make a
 * browser's SPNEGO token with the JDK's GSS-API, and an admin browser that uploads a keytab through the keytab page.
 * The JVM-wide krb5 setting is set while the peer runs and put back by {@link #close()}, with the host's settings.
 */
final class KerberosPeer implements AutoCloseable {
    static final String REALM = "EXAMPLE.COM";
    private static final String KRB5_CONF = "java.security.krb5.conf";

    private final SimpleKdcServer kdc;
    private final File dir;
    private final String previousKrb5Conf;
    private final Properties previousSettings = new Properties();

    KerberosPeer() throws Exception {
        // One temporary directory holds the KDC's work files, the krb5 file and every exported
        // keytab.
        dir = Files.createTempDirectory("kdc").toFile();
        // Both the JVM setting and the host's plug-in settings are captured before anything
        // changes, so close() can put them back.
        previousKrb5Conf = System.getProperty(KRB5_CONF);
        previousSettings.putAll(Host.bean(KerbConfManager.class).getSettings());
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed again so the KDC can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        // The KDC serves TCP only. The krb5 file's udp_preference_limit = 1 makes JDK clients use
        // TCP as well.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        File conf = new File(dir, "krb5-test.conf");
        // DNS lookups and reverse lookups are off, so "localhost" is not rewritten and the service
        // stays HTTP/localhost. The realms section points clients at the TCP port picked above.
        Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
                + " dns_lookup_kdc = false\n dns_lookup_realm = false\n dns_canonicalize_hostname = false\n rdns = false\n"
                + "[realms]\n " + REALM + " = {\n  kdc = localhost:" + port + "\n }\n[domain_realm]\n localhost = " + REALM + "\n");
        // This is a JVM-wide setting. close() clears it or restores it.
        System.setProperty(KRB5_CONF, conf.getAbsolutePath());
        kdc.createPrincipal("HTTP/localhost", "service-secret");
        // A second service, so negotiate(user, "otherhost") makes a token for a service other than
        // HTTP/localhost.
        kdc.createPrincipal("HTTP/otherhost", "other-service-secret");
        // Each user's password is its name plus "-secret". "nobody" is a KDC principal but is not
        // among the host users named above.
        for (String user : new String[] {"admin", "alice", "bob", "nobody"}) {
            kdc.createPrincipal(user, user + "-secret");
        }
    }

    /** A keytab with the keys of the given principals, as the KDC exports it. */
    byte[] keytab(String... principals) throws Exception {
        // A new file name per call. The loop writes every requested principal into this one file,
        // so an earlier export never mixes in.
        File file = new File(dir, "export-" + System.nanoTime() + ".keytab");
        for (String principal : principals) {
            kdc.exportPrincipal(principal, file);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** The "Negotiate ..." header a browser sends for HTTP/localhost after the user signed in to the KDC. */
    String negotiate(String user) throws Exception {
        return negotiate(user, "localhost");
    }

    /** The same for the service HTTP/{host}. */
    String negotiate(String user, String host) throws Exception {
        File keytab = new File(dir, user + ".keytab");
        // A user's keytab is exported once and reused by later calls for that user.
        if (!keytab.exists()) {
            kdc.exportPrincipal(user, keytab);
        }
        // These options log in from the keytab without prompting. refreshKrb5Config makes the
        // login read the krb5 file set in the constructor.
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getAbsolutePath(),
                "principal", user + "@" + REALM, "doNotPrompt", "true", "refreshKrb5Config", "true", "isInitiator", "true");
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        // No callback handler is passed, since doNotPrompt rules out any prompt.
        LoginContext login = new LoginContext("client", new Subject(), null, config);
        login.login();
        byte[] token = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // A host-based name "HTTP@localhost" stands for the principal HTTP/localhost.
            GSSName service = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
            // 1.3.6.1.5.5.2 is the SPNEGO mechanism, so the token is what a browser sends after
            // "Negotiate".
            GSSContext context = manager.createContext(service, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            try {
                // Only the first token is made, from empty input. The context is disposed without
                // waiting for a server reply.
                return context.initSecContext(new byte[0], 0, 0);
            } finally {
                context.dispose();
            }
        });
        login.logout();
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    /** Puts the host's plug-in settings back as they were before this peer started (no keytab then). */
    void restoreHostSettings() {
        KerbConfManager conf = Host.bean(KerbConfManager.class);
        conf.restoreSettings(previousSettings);
        conf.flushCaches();
    }

    /** The key version number the KDC gave a principal's keys. */
    int kvno(String principal) throws Exception {
        // This reads the kvno of the first entry of a fresh single-principal export.
        return new KeytabParser().parse(new java.io.ByteArrayInputStream(keytab(principal))).get(0).getKvno();
    }

    @Override
    public void close() throws Exception {
        // Order of shutdown: host settings first, then the KDC, then the JVM property.
        restoreHostSettings();
        kdc.stop();
        // A property that was unset before is cleared, because System.setProperty rejects a null
        // value.
        if (previousKrb5Conf == null) {
            System.clearProperty(KRB5_CONF);
        } else {
            System.setProperty(KRB5_CONF, previousKrb5Conf);
        }
    }

    /** An admin's browser posting a keytab file through the keytab page's upload form. */
    static HttpResponse<String> uploadKeytab(byte[] keytab, String replaceOrMerge) throws Exception {
        return uploadKeytab(Host.get().baseUrl, keytab, replaceOrMerge);
    }

    /** The same on the host at base. */
    static HttpResponse<String> uploadKeytab(String base, byte[] keytab, String replaceOrMerge) throws Exception {
        return postMultipart(base, "keytab", Map.of("replace_or_merge", replaceOrMerge), keytab);
    }

    /** An admin's browser (own cookies) posting a plug-in page's multipart form, with the page's CSRF token. */
    static HttpResponse<String> postMultipart(String page, Map<String, String> fields, byte[] file) throws Exception {
        return postMultipart(Host.get().baseUrl, page, fields, file);
    }

    private static HttpResponse<String> postMultipart(String base, String page, Map<String, String> fields, byte[] file) throws Exception {
        // Each call has its own cookie store, so the admin session belongs to this call only. The
        // login's 302 is not followed.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
        // The login's answer is not checked. A failed login shows up later as a missing krb_token
        // on the form page.
        http.send(HttpRequest.newBuilder(URI.create(base + "/login.jsp")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=admin&os_password=admin")).build(), HttpResponse.BodyHandlers.ofString());
        // The GET renders the form with this session's CSRF token.
        String form = http.send(HttpRequest.newBuilder(URI.create(base + Host.PLUGIN + "/" + page)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // nanoTime gives each request its own boundary.
        String boundary = "----kerbtest" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The CSRF token goes first, then the plain fields, then the file.
        part(body, boundary, "krb_token", null, csrfToken(form).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            part(body, boundary, field.getKey(), null, field.getValue().getBytes(StandardCharsets.UTF_8));
        }
        if (file != null) {
            part(body, boundary, "file", "http.keytab", file);
        }
        // A closing delimiter is the boundary with "--" on both sides, e.g. "------kerbtest123--".
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return http.send(HttpRequest.newBuilder(URI.create(base + Host.PLUGIN + "/" + page))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String csrfToken(String page) {
        return SamlIdps.field(page, "krb_token");
    }

    private static void part(ByteArrayOutputStream body, String boundary, String name, String filename, byte[] content) throws Exception {
        // One part looks like: --boundary, the Content-Disposition line, a Content-Type line for
        // files only, a blank line, the content, then CRLF.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (filename == null ? "" : "; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
