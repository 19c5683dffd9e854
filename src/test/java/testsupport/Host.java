package testsupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import hoststub.Launcher;

/**
 * The plug-in as the host joins it: one host stand-in (platform jira) for all tests of this JVM, started on a free
 * localhost port, and HTTP clients with their own cookies.
 */
public final class Host {
    public static final String PLUGIN = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    private static final File USERS = new File("stubs/users.properties");
    private static final File REMOTE = new File("stubs/remote-directory.json");
    /**
     * The shared host, started on first use under the class lock and kept for the rest of the JVM.
     */
    private static Launcher launcher;

    private Host() {
    }

    public static synchronized Launcher get() {
        if (launcher == null) {
            launcher = start("jira");
        }
        return launcher;
    }

    /** Another host on its own port, for tests of one platform; the caller stops it. */
    public static Launcher start(String platformId) {
        return start(platformId, false);
    }

    /** With ownClassLoader, the plug-in runs in a class loader of its own, as in the host (reach it over HTTP only). */
    public static Launcher start(String platformId, boolean ownClassLoader) {
        try {
            // Every start gets a fresh temporary home.
            return start(platformId, ownClassLoader, Files.createTempDirectory("host-home-" + platformId).toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same on a given home, where the host keeps what it stores: a start on the home of a stopped host is a restart. */
    public static Launcher start(String platformId, boolean ownClassLoader, File home) {
        try {
            File remote = new File(home, "remote-directory.json"); // a copy, which a test may change; a restart keeps it
            if (!remote.exists()) {
                Files.copy(REMOTE.toPath(), remote.toPath());
            }
            // Port 0 lets the launcher take any free port.
            return ownClassLoader ? Launcher.startInOwnClassLoader(0, platformId, null, home, USERS, remote)
                    : Launcher.start(0, platformId, null, home, USERS, remote);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops a host of start(platformId) and gives the host's static component lookup, seraph configuration and mail servers back to the shared host. */
    public static synchronized void stop(Launcher host) {
        // The component lookup, seraph configuration and mail factory are JVM-wide, so they are
        // pointed back at the shared host.
        host.stop();
        if (launcher != null) {
            SecurityConfigFactory.setInstance(launcher.securityConfig);
            ComponentLocator.clear();
            // Only beans whose names start with "host." are registered again.
            for (String name : launcher.spring.getBeanFactory().getSingletonNames()) {
                if (name.startsWith("host.")) {
                    ComponentLocator.register(launcher.spring.getBean(name));
                }
            }
            MailFactory.setServerManager(launcher.spring.getBean(MailServerManager.class));
        }
    }

    /** The launcher's start (settings host.port, host.platform, host.home) with a valid licence, for a licensed OwnJvm. */
    public static void main(String[] args) throws Exception {
        // OwnJvm runs this entry point for a licensed host.
        licensed(Launcher.startInOwnClassLoader(Integer.getInteger("host.port"), System.getProperty("host.platform"), null,
                new File(System.getProperty("host.home")), USERS, REMOTE), true);
    }

    /**
     * A host started in a JVM of its own, by the launcher's start or (licensed) by {@link #main}, with this JVM's krb5
     * setting: for the platforms whose adapter needs the plug-in in a class loader of its own, since the plug-in's
     * metrics register once per JVM.
     */
    public static final class OwnJvm implements AutoCloseable {
        public final String baseUrl;
        private final Process process;

        public OwnJvm(String platformId, boolean licensed) throws Exception {
            int port;
            // The port is picked here and passed to the child JVM, which binds it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            baseUrl = "http://localhost:" + port;
            File home = Files.createTempDirectory("host-" + platformId).toFile();
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                    "-Dhost.port=" + port, "-Dhost.platform=" + platformId, "-Dhost.home=" + home));
            // The child inherits the krb5 file, so it uses the same KDC as a running KerberosPeer.
            if (System.getProperty("java.security.krb5.conf") != null) {
                command.add("-Djava.security.krb5.conf=" + System.getProperty("java.security.krb5.conf"));
            }
            command.add(licensed ? Host.class.getName() : Launcher.class.getName());
            // The child's output goes to out.log in its home.
            process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
            // This waits at most 180 × 500 ms = 90 s. The constructor returns without error if the
            // host never answers or the process exits.
            for (int i = 0; i < 180 && process.isAlive(); i++) {
                try {
                    // The client throws IllegalStateException while nothing listens on the port.
                    if (new Client(baseUrl).get("/login.jsp").statusCode() == 200) {
                        break; // up, past the launcher's first bind of the port
                    }
                } catch (IllegalStateException notYetUp) {
                    // not listening yet
                }
                Thread.sleep(500);
            }
        }

        @Override
        public void close() throws InterruptedException {
            // Waiting for the process to exit frees its port before close() returns.
            process.destroy();
            process.waitFor();
        }
    }

    public static <T> T bean(Class<T> type) {
        return get().spring.getBean(type);
    }

    /** Sets a valid licence on the licence stand-in, as only a test may; null takes it away again. */
    public static void licensed(boolean valid) {
        licensed(get(), valid);
    }

    /** The same for a host of start(platformId). */
    public static void licensed(Launcher host, boolean valid) {
        host.licenseManager.setLicense(valid ? validLicense() : null);
    }

    private static PluginLicense validLicense() {
        Organization organization = () -> "Test organization";
        return (PluginLicense) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> {
                    // The proxy answers by method name alone.
                    switch (method.getName()) {
                        case "isValid": case "isActive": return true;
                        case "getError": case "getPartner": case "getMaximumNumberOfUsers": return Option.none();
                        case "getOrganization": return organization;
                        case "toString": return "test licence";
                        case "hashCode": return 1;
                        // Two licences are equal only when they are the same proxy.
                        case "equals": return proxy == args[0];
                        // Any other boolean method returns false; methods of all other types
                        // return null.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    public static Client client() {
        return new Client(get().baseUrl);
    }

    /** A browser: keeps its cookies, follows no redirects. */
    public static final class Client {
        public final String baseUrl;
        private final HttpClient http;

        public Client(String baseUrl) {
            this.baseUrl = baseUrl;
            // Redirects are not followed, so tests see each 302 and its Location.
            this.http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
        }

        public Client login(String user, String password) {
            HttpResponse<String> response = post("/login.jsp", Map.of("os_username", user, "os_password", password));
            // A successful login answers with a redirect (302).
            if (response.statusCode() != 302) {
                throw new IllegalStateException("login failed: " + response.statusCode());
            }
            return this;
        }

        public HttpResponse<String> get(String path, String... headers) {
            return send(request(path, headers).GET());
        }

        public HttpResponse<String> post(String path, Map<String, String> form, String... headers) {
            return send(request(path, headers).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(form))));
        }

        public HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) {
            HttpRequest.Builder builder = request(path, headers);
            if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            return send(builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
        }

        private HttpRequest.Builder request(String path, String... headers) {
            // An absolute URL, such as a Location header, is used as is. Other paths are joined to
            // baseUrl.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : baseUrl + path))
                    .timeout(Duration.ofSeconds(60));
            // Headers are given as name/value pairs, and an unpaired last name is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                builder.header(headers[i], headers[i + 1]);
            }
            return builder;
        }

        private HttpResponse<String> send(HttpRequest.Builder builder) {
            try {
                return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the exception is wrapped.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }

        public static String form(Map<String, String> form) {
            // Pairs are joined in the map's own iteration order, which Map.of does not fix. Names
            // and values are URL-encoded.
            return new LinkedHashMap<>(form).entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
        }
    }
}
