/*
 * Runs a servlet-based Kerberos diagnostics page: it tries an SPNEGO handshake on the current
 * request and collects the findings into one template model. doGet creates the model, runs a fixed
 * chain of check methods that each add keys (and sometimes entries in a shared errors list),
 * negotiates only when the key-length check passes, and looks up the matching user on success. It
 * then either redirects, answers an ajax probe with a short text, or renders the debug-info and
 * result templates. Some checks read keys that earlier ones wrote, so the order of calls in doGet
 * matters.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.inject.Inject;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.simplericity.serberuhs.DecodedKerberosToken;
import org.simplericity.serberuhs.SpNego;
import org.simplericity.serberuhs.SpNegoResult;
import org.simplericity.serberuhs.keytab.KeytabInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.vavr.CheckedFunction1.lift;
import static java.lang.Boolean.TRUE;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All fields are final and set once in the constructor; each request's findings live only in the
 * local model map that doGet creates.
 */
@Scanned
public class TestKerberosAction extends RequireAdminServlet {

    private static final Logger log = LoggerFactory.getLogger(TestKerberosAction.class);

    private final KerbConfManager kerbConfManager;
    private final IdpConfManager idpConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    @Inject
    public TestKerberosAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.kerbConfManager = bucket.getKerbConfManager();
        this.idpConfManager = bucket.getIdpConfManager();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
        this.userManager = bucket.getUserManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        // The host application adapter is resolved once at construction, and every request uses
        // that same instance.
        this.hostApp = bucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Every check below writes into this map, and the templates receive it at the end.
        Map<String,Object> model = newModel(req);

        model.put("exceptionTool", new ExceptionTool());

        // In this file only checkNonstandardSeraphAuthenticator adds to this list; a non-empty
        // list stops the ajax branch from reporting success.
        List<String> errors = new ArrayList<String>();
        model.put("errors", errors);

        /* Check non-standard Seraph authenticator */
        checkNonstandardSeraphAuthenticator(model, errors);

        // Check the use of public access vs preemptive
        checkPublicAccessVsPreemptive(model);

        // Check the use of public access vs required group(s)
        checkPublicAccessVsRequiredGroups(model);

        /* Add some general info */
        addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager, applicationProperties, userLookupService, "Kerberos");

        // Check licensing

        checkLicensing(model);

        // Check host and domain name

        addHostAndDomainName(model, req.getHeader("Host"));

        // Check IP restrictions
        checkIpRestrictions(req, model);

        // Check User-agent requirement
        checkDisabledUserAgent(req, model);

        // Check java version
        checkJavaVersion(model);

        // Detect the browser in use
        checkSupportedBrowser(model, req.getHeader("User-Agent"));

        // Must run after addDebugInfo, because it reads the "host" and "isCNAMEalias" keys that
        // checkDns stores through that call.
        checkGitCnameSetup(model);

        // Uses the servlet server name, not the raw Host header that addHostAndDomainName parses.
        checkUsingIpAddress(model, req);

        /* Get keytab info */
        final Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
        model.put("keytab", keytab);


        /* Check keylength */
        final boolean policyFilesValid = checkMaxKeyLength(model);
        // A false value skips negotiation entirely, so none of the token or user keys are set and
        // the report shows only the policy problem.
        model.put("policyFilesValid", policyFilesValid);


        SpNego result = null;

        /* Try negotiating */
        if (policyFilesValid) {
            // A null result means no Negotiate header was sent; tryNegotiation has already set a
            // 401 challenge so the browser can retry with a token.
            result = tryNegotiation(model, req, resp);
            if (result != null && result.getResult() == SpNegoResult.AUTHORIZED) {
                // User lookup happens only after a successful handshake, so "userProfile" and
                // "canLogin" are absent on any other outcome.
                findUser(result, model, req);
            }
        }

        // canLogin is set only by findUser after a successful handshake, so with a "keytab"
        // parameter a working setup goes straight back to the config page, and any failure still
        // shows the report.
        if (req.getParameter("keytab") != null && TRUE.equals(model.get("canLogin"))) {
            resp.sendRedirect("config");
            return;
        }

        /* Write output */
        resp.setContentType("text/html");

        // For ajax callers a failed or errored attempt writes no body; only the status already set
        // during negotiation, such as 401, signals the outcome.
        if(req.getParameter("ajax") != null) {
            if(errors.isEmpty() && result != null && result.getResult() == SpNegoResult.AUTHORIZED) {
                // Kerberos authentication was successful. Now check that a matching user was found.
                UserProfile userProfile = (UserProfile) model.get("userProfile");
                // userProfile is stored only when findUser reached the FOUND branch, so a valid
                // ticket without a matching account yields 404.
                if(userProfile != null) {
                    resp.setHeader("X-Kerberos-Success", "true");
                    resp.setCharacterEncoding(UTF_8.name());
                    // The body has the form "Full Name (Principal: user@REALM)", and the
                    // X-Kerberos-Success header lets the caller detect success without parsing it.
                    resp.getWriter().print(userProfile.getFullName() + " (Principal: " + result.getAuthorizedPrincipal() + ")");
                }
                else {
                    // Didn't find a userProfile in the model
                    resp.sendError(404);
                }
            }
        }
        else {
            // The debug template is rendered first into a string so that the result template can
            // embed it as "debugInfo".
            StringWriter debuginfo = new StringWriter();
            renderer.render("templates/atlaskerb/debuginfo.vm", model, debuginfo);
            model.put("debugInfo", debuginfo);
            renderer.render("templates/atlaskerb/testresult.vm", model, resp.getWriter());
        }
    }

    /**
     * Marks the CNAME as found in the keytab when ALL of the following conditions are met
     * - Git is enabled
     * - The URL that is used to access Bitbucket is a CNAME
     * - The first keytab entry has the accessed host as its host part
      */
    private void checkGitCnameSetup(Map<String, Object> model) {
        // When this flag is off, none of the git keys are put, so templates see them as absent
        // rather than false.
        if(kerbConfManager.isBitbucketKerberosScmUrlsEnabled()) {
            model.put("gitEnabled", kerbConfManager.isBitbucketKerberosScmUrlsEnabled());
            final Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());
            // Defaults to false so the template always has a value once git is enabled, even if no
            // entry matches.
            model.put("cnameFoundInKeytab", false);

            // A missing or non-Boolean "isCNAMEalias" value counts as false rather than throwing.
            Boolean isCNAME = Option.of(model.get("isCNAMEalias")).flatMap(lift(Boolean.class::cast)).getOrElse(false);
            if(isCNAME) {
                for (KeytabInfo info : keytab.getEntries()) {
                    // "host" comes from checkDns; if it is missing or not a String the comparison
                    // yields false.
                    Boolean isHost = Option.of(model.get("host"))
                            .flatMap(lift(String.class::cast))
                            .map(info.getHostPart()::equalsIgnoreCase)
                            .getOrElse(false);

                    if (isHost) {
                        model.put("cnameFoundInKeytab", true);
                    }
                    // Only the first entry is checked
                    break;
                }
            }
        }
    }

    private void checkNonstandardSeraphAuthenticator(Map<String, Object> model, List<String> errors) {
        // A non-null value is shown beside the expected authenticator class name, and the errors
        // entry blocks the ajax success reply.
        final String nonStandardAuthenticator = hostApp.hasNonStandardAuthenticator();
        if (nonStandardAuthenticator != null) {
            errors.add("Non standard authenticator");
            model.put("nonStandardSeraphAuthenticator", nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }
    }

    private void checkPublicAccessVsRequiredGroups(Map<String, Object> model) {
        // Suggests configuring required groups only when public access is on and the
        // required-group list is empty.
        model.put("shouldEnableRequiredGroups",
                kerbConfManager.getRequiredGroups().isEmpty() && hostApp.isPublicAccessEnabled());

    }

    private void checkPublicAccessVsPreemptive(Map<String, Object> model) {
        // Suggests preemptive authentication only when it is off while public access is on.
        model.put("shouldEnablePreemptive",
                !kerbConfManager.isPreemptiveAuthEnabled() && hostApp.isPublicAccessEnabled());
    }



    /**
     * An instance is placed in the model so templates can call describe, even though the method is
     * static.
     */
    public static class DirectoryDescriber  {
        public static String describe(final Directory directory) {

            if (directory.getType() == DirectoryType.INTERNAL) {
                return "Internal";
            }

            if (directory.getType() == DirectoryType.CONNECTOR) {
                StringBuilder sb = new StringBuilder();

                // The null check keeps contains from throwing; otherwise the class name is
                // appended as-is, which prints "null" when it is absent.
                if (directory.getImplementationClass() != null && directory.getImplementationClass().contains("MicrosoftActiveDirectory")) {
                    sb.append("Microsoft Active Directory ");
                } else {
                    sb.append(directory.getImplementationClass());
                }
                sb.append(" ");

                // Propagated changes take precedence, so a directory with both flags set reports
                // as Read/Write and its default groups are never listed.
                if ("true".equals(directory.getAttributes().get("ldap.propogate.changes"))) {
                    sb.append("(Read/Write)");
                } else if ("true".equals(directory.getAttributes().get("ldap.local.groups"))) {
                    sb.append("(Read Only, with Local Groups");
                    String autoAddGroups = directory.getAttributes().get("autoAddGroups");
                    // A blank or whitespace-only value counts as no default groups.
                    if (autoAddGroups != null && autoAddGroups.trim().length() > 0) {
                        sb.append(", default group(s): ").append(autoAddGroups);
                    } else {
                        sb.append(", no default groups ");
                    }
                    sb.append(")");
                } else {
                    sb.append("(Read Only)");
                }

                // Missing attributes are appended as "null", so every connector line has the same
                // four labelled fields.
                sb.append(", usernameAttr: ").append(directory.getAttributes().get("ldap.user.username"));
                sb.append(", followReferrals: ").append(directory.getAttributes().get("ldap.referral"));
                sb.append(", baseDn: ").append(directory.getAttributes().get("ldap.basedn"));
                sb.append(", userDn: ").append(directory.getAttributes().get("ldap.user.dn"));

                return sb.toString();
            }

            // Any type other than internal or connector is shown as its type followed by the
            // implementation class in parentheses.
            return directory.getType() + " (" + directory.getImplementationClass() + ")";
        }
    }


    /**
     * Public and static so other diagnostics can fill the same directory keys without an instance
     * of this servlet.
     */
    public static void checkUserDirectories(Map<String, Object> model, final UserLookupService userLookupService) {

        model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());
        model.put("userLookupService", userLookupService);


        final StringBuilder list = new StringBuilder();
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            // A separator is added before every name except the first, giving e.g. "Internal Dir,
            // Corp LDAP".
            if (list.length() != 0) {
                list.append(", ");
            }
            list.append(directory.getName());
        }
        model.put("activeUserDirectoriesList", list.toString());

        model.put("directoryDescriber", new DirectoryDescriber());

    }

    /**
     * Flags names made only of digits and dots, such as 10.0.0.5. Any other character returns
     * early, so host names and bracketed IPv6 literals with colons are not flagged. An empty
     * server name passes the loop and is flagged.
     */
    private void checkUsingIpAddress(Map<String, Object> model, HttpServletRequest req) {
        final String serverName = req.getServerName();
        for (char c : serverName.toCharArray()) {
            if (!Character.isDigit(c) && c != '.') {
                return;
            }
        }
        model.put("usingIpAddress", true);
    }

    /**
     * Returns false when either policy jar exists but cannot be read, or when the cipher query
     * throws NoClassDefFoundError or NoSuchAlgorithmException. Missing jars are not an error, and
     * a 128-bit limit still returns true, with only the "limitedKeyLength" flag set.
     */
    public static boolean checkMaxKeyLength(Map<String, Object> model) {
        try {
            final File libSecurityDir = new File(new File(System.getProperty("java.home"), "lib"), "security");
            final File usExportPolicyFile = new File(libSecurityDir, "US_export_policy.jar");
            final File localPolicyFile = new File(libSecurityDir, "local_policy.jar");
            model.put("usExportPolicyFile", usExportPolicyFile);
            model.put("localPolicyFile", localPolicyFile);
            // The path is built as a string with a trailing separator so the template can show the
            // target directory for the policy jars.
            model.put("libSecurity", System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator);

            String version = System.getProperty("java.version");
            // Only versions starting with "1.8" get the first policy page; every other version
            // string gets the second one.
            if (version.startsWith("1.8")) {
                model.put("policyLink", "http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html");
            } else {
                model.put("policyLink", "http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html");
            }

            if (existsAndIsNotReadable(localPolicyFile) || existsAndIsNotReadable(usExportPolicyFile)) {
                return false;
            }

            else {
                try {
                    int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
                    // Only exactly 128 is flagged; any larger maximum, including an unlimited one,
                    // passes silently.
                    if (maxKeyLength == 128) {
                        model.put("limitedKeyLength", true);
                    }
                    return true;
                } catch (NoClassDefFoundError e) {
                    model.put("noClassDefGettingMaxAllowedKeyLength", true);
                    return false;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * A missing file counts as acceptable; only a file that is present but unreadable fails the
     * check.
     */
    private static boolean existsAndIsNotReadable(final File policyFile) {
        return policyFile.exists() && !policyFile.canRead();
    }

    /**
     * Static and parameter-driven so other diagnostics can share it; authThisTest labels which
     * authentication method the page is testing.
     */
    public static void addDebugInfo(HttpServletRequest req, Map<String, Object> model,
                              ConnectorConfManager connectorConfManager, IdpConfManager idpConfManager,
                              KerbConfManager kerbConfManager, ApplicationProperties applicationProperties,
                              UserLookupService userLookupService,
                              String authThisTest) {

        model.put("javaVersion", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));

        model.put("isPreemptiveAuthEnabled", kerbConfManager.isPreemptiveAuthEnabled());
        model.put("isRestAuthEnabled", kerbConfManager.isRestAuthEnabled());
        model.put("isTraditionalLoginDisabled", kerbConfManager.isTraditionalLoginDisabled());
        model.put("isBasicAuthDisabled", kerbConfManager.isBasicAuthDisabled());
        model.put("isRemembermeCookieEnabled", kerbConfManager.isRemembermeCookieEnabled());

        model.put("authNameThisTest", authThisTest);

        model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
        model.put("kerberosConfigured", kerbConfManager.isKeytabConfigured());

        model.put("samlEnabled", idpConfManager.isSamlEnabled());
        model.put("activeProviders", idpConfManager.countActiveProviders());

        model.put("connectorsEnabled", !connectorConfManager.getDirectories().isEmpty());

        model.put("osName", System.getProperty("os.name"));
        model.put("osVersion", System.getProperty("os.version"));
        // The OS name is lower-cased before the match, so any capitalisation of "windows" counts.
        model.put("isWindows", System.getProperty("os.name").toLowerCase().contains("windows"));
        model.put("javaHome", System.getProperty("java.home"));

        model.put("userAgent", req.getHeader("User-Agent"));

        model.put("requestURL", req.getRequestURL().toString());
        final String remoteAddr = req.getRemoteAddr();
        model.put("remoteAddr", remoteAddr);

        final Set<String> localIpAddresses = getLocalIpAddresses();
        model.put("localIpAddresses", localIpAddresses);
        // Compares the address kerbConfManager derives for the request, not the raw getRemoteAddr
        // value stored above, with every address bound to this machine's interfaces.
        model.put("isLocalAccess", localIpAddresses.contains(kerbConfManager.getRemoteIpAddress(req)));

        model.put("displayName", applicationProperties.getDisplayName());
        model.put("applicationVersion", applicationProperties.getVersion());
        model.put("applicationProperties", applicationProperties);

        // getSession() creates a session if none exists, so these two values are always available.
        model.put("sessionMaxInactiveInterval", req.getSession().getMaxInactiveInterval());
        model.put("sessionLastAccessedTime", new Date(req.getSession().getLastAccessedTime()));

        checkAuthorizationHeader(req, model);

        checkUserDirectories(model, userLookupService);

        // checkDns stores "host" and "isCNAMEalias", which checkGitCnameSetup reads later in
        // doGet.
        checkDns(model, req);

        addPluginVersion(model);

        /* Look for X-Forwarded-* headers */
        final TreeMap<String, String> xForwardedHeaders = new TreeMap<String, String>();
        // Header names are matched case-insensitively, and the TreeMap sorts them for stable
        // display order.
        for (final Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements(); ) {
            final String name = headerNames.nextElement();
            if (name.toLowerCase().startsWith("x-forwarded-")) {
                xForwardedHeaders.put(name, req.getHeader(name));
            }
        }
        model.put("xForwardedHeaders", xForwardedHeaders);
    }

    /**
     * The set is created before the first call that can throw, so a SocketException returns the
     * addresses gathered so far, possibly none, and never null.
     */
    private static Set<String> getLocalIpAddresses() {
        Set<String> addresses = null;
        try {
            addresses = new TreeSet<String>();
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
                    final InetAddress inetAddress = addrs.nextElement();
                    addresses.add(inetAddress.getHostAddress());
                }
            }
        } catch (SocketException ignored) {
        }
        return addresses;
    }

    private static void addPluginVersion(Map<String, Object> model) {
        final Properties props = new Properties();
        // Reads the version from the Maven build metadata packaged in the plugin jar; an
        // IOException only logs, so "pluginVersion" stays absent.
        try (InputStream resourceStream = TestKerberosAction.class.getResourceAsStream("/META-INF/maven/no.obredor.kerberosauth/kerberosauth-plugin/pom.properties")) {
            props.load(resourceStream);
            model.put("pluginVersion", props.getProperty("version"));
        } catch (IOException e) {
            log.error("Could not load plugin version", e);
        }
    }

    private void checkLicensing(Map<String, Object> model) {
        // Exactly one of "licenseValid" or "licenseMissing" is put, depending on whether a license
        // is defined.
        if (kerbConfManager.getLicenseManager().getLicense().isDefined()) {
            PluginLicense license = kerbConfManager.getLicenseManager().getLicense().get();
            model.put("licenseValid", license.isValid());
        } else {
            model.put("licenseMissing", TRUE);
        }
    }

    private void addHostAndDomainName(Map<String, Object> model, String host) {
        // Does not work for IPv6 addresses...

        String address = host;
        // Drops everything from the first colon, so "wiki.corp.example.com:8443" becomes
        // "wiki.corp.example.com".
        if (address.contains(":")) {
            address = address.substring(0, address.indexOf(":"));
        }

        // The loop finds the first position whose next dot is the last dot, which yields the last
        // two labels. For "a.b.example.com" the dots are at 1, 3 and 11; i=4 is the first match,
        // so the domain is "example.com". A name without dots has lastDot = -1, which matches at
        // i=0, so "localhost" becomes its own domain. An empty name never enters the loop and gets
        // no domain.
        final int lastDot = address.lastIndexOf(".");
        for (int i = 0; i < address.length(); i++) {
            if (address.indexOf(".", i) == lastDot) {
                model.put("domain", address.substring(i));
                break;
            }
        }
        model.put("address", address);

    }

    /**
     * The first matching branch wins, so agents that carry several tokens get only one browser
     * flag; "macintosh" is checked independently and can accompany any of them. A null agent sets
     * nothing.
     */
    public static void checkSupportedBrowser(Map<String, Object> model, String userAgent) {

        if (userAgent != null) {
            final String lcAgent = userAgent.toLowerCase();

            // Order matters: an agent containing "edge/" is flagged only as usingEdge, and one
            // containing both "chrome" and "safari" is flagged only by the chrom branch.
            if (lcAgent.contains("edge/")) {
                model.put("usingEdge", TRUE);
            } else if (lcAgent.contains("opera") || lcAgent.contains("opr/")) {
                model.put("usingOpera", TRUE);
            } else if (lcAgent.contains("firefox")) {
                model.put("usingFirefox", TRUE);
            } else if (lcAgent.contains("chrom")) {                     // Chrome, Chromium. Matches on "chrome", "chromium", etc
                model.put("usingChrome", TRUE);
            } else if (lcAgent.contains("safari")) {
                model.put("usingSafari", TRUE);
            } else if (lcAgent.contains("explorer") ||
                    lcAgent.contains("msie") ||
                    (lcAgent.contains("trident/") && lcAgent.contains("rv:11"))     // IE 11
                    ) {
                model.put("usingInternetExplorer", TRUE);
            }

            if (lcAgent.contains("macintosh")) {
                model.put("usingMac", TRUE);
            }
        }
    }

    private void checkIpRestrictions(HttpServletRequest req, Map<String, Object> model) {

        final IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
        final String ipAddress = kerbConfManager.getRemoteIpAddress(req);
        // Only the global filter is evaluated, against the derived client address.
        final IpRestrictionFilter ipRestrictionFilter = restrictionCfg.globalIpFilter();

        model.put("ipRestrictionType", restrictionCfg.getGlobalRestrictionType().name());
        model.put("isGlobalIpEnabled", ipRestrictionFilter.isRemoteAddressEnabled(ipAddress));
        // Runs after addDebugInfo, so this overwrites the raw "remoteAddr" with the derived
        // address.
        model.put("remoteAddr", ipAddress);
    }

    private void checkDisabledUserAgent(HttpServletRequest req, Map<String, Object> model) {
        // Servlet header lookup ignores case, so this reads the same header as "User-Agent"
        // elsewhere. The custom and default lists are reported separately so the page can show
        // which one blocks the agent.
        final String userAgent = req.getHeader("User-agent");
        model.put("isUserAgentEnabledByCustomList", kerbConfManager.isUserAgentEnabledByCustomList(userAgent));
        model.put("isUserAgentEnabledByDefaultList", kerbConfManager.isUserAgentEnabledByDefaultList(userAgent));
    }

    /**
     * Fills the user section of the report; on any non-FOUND lookup it stores a link to user
     * management and sets canLogin to false, which also prevents the redirect in doGet.
     */
    private void findUser(SpNego spNego, Map<String, Object> model, HttpServletRequest req) {
        if (spNego.getResult() == SpNegoResult.AUTHORIZED) {
            final String authorizedPrincipal = spNego.getAuthorizedPrincipal();

            // Account names for lookup

            final StringBuilder list = new StringBuilder();
            // Lists every account name that lookup will try for this principal, joined with ", ",
            // so a mismatch between principal and username is visible.
            for (final String username : userLookupService.getAccountNamesForLookup(authorizedPrincipal)) {
                if (list.length() != 0) {
                    list.append(", ");
                }
                list.append(username);
            }
            model.put("accountNamesForLookupList", list.toString());

            // Find user

            final PrincipalEntry principalEntry = userLookupService.lookupUser(authorizedPrincipal, false);
            String contextPath = req.getContextPath();
            model.put("contextPath", contextPath);
            // Any state other than INACTIVE counts as active here, including a user that was not
            // found.
            model.put("isActive", principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE);

            // Both conditions are required; a FOUND state without a principal takes the not-found
            // branch.
            if (principalEntry.getUserState() == PrincipalEntry.UserState.FOUND && principalEntry.getPrincipal().isPresent()) {

                final Principal principal = principalEntry.getPrincipal().get();

                model.put("usersDirectory", hostApp.getDirectoryForUser(principal.getName()));

                model.put("userPrincipal", principal);
                UserProfile userProfile = userManager.getUserProfile(principal.getName());
                model.put("userProfile", userProfile);

                model.put("canLogin", hostApp.canLogin(principal, req));

                if (!hostApp.isUserInRequiredGroups(principal.getName())) {
                    // Only set when the user is outside the required groups; the template shows
                    // the full comma-joined list.
                    model.put("requiredGroup", StringUtils.join(kerbConfManager.getRequiredGroups(), ","));
                }

                // Starts empty so a failed directory search leaves zero directories, which can
                // make "kerberosDisabledForAll" true.
                List<Directory> dirsAllowing = new ArrayList<Directory>();

                try {
                    dirsAllowing = userLookupService.getDirectoriesAllowingKerberosLogin();
                } catch (RuntimeException e) {
                    log.warn("Not able to search for directories: " + e.getMessage());
                }

                // Overwrites the value addDebugInfo stored, from the same source.
                model.put("kerberosEnabled", kerbConfManager.isKerberosEnabled());
                // True only when no directory allows Kerberos login and both the allow and
                // disallow group lists are empty.
                model.put("kerberosDisabledForAll", dirsAllowing.size() == 0 && kerbConfManager.getAllowKerberosLoginGroups().size() == 0 && kerbConfManager.getDisallowKerberosLoginGroups().size() == 0);
                model.put("kerberosDisabledForUser", !userLookupService.isUserInAllowedDirectoryOrGroup(req, dirsAllowing, hostApp, kerbConfManager.getAllowKerberosLoginGroups(), kerbConfManager.getDisallowKerberosLoginGroups(), principal.getName()));
            } else {
                model.put("userManagerLink", contextPath + hostApp.getUserManagerLink());
                model.put("canLogin", false);
            }
        }
    }

    private void checkJavaVersion(Map<String, Object> model) {
        // Parses values like "1.8" to 1.8 and "11" to 11.0, so only pre-1.7 specification versions
        // such as "1.6" are flagged.
        final float specificationVersion = Float.parseFloat(System.getProperty("java.specification.version"));
        if (specificationVersion < 1.7f) {
            model.put("outdatedJava", System.getProperty("java.specification.version"));
        }
    }

    /**
     * Returns null after sending a 401 Negotiate challenge when no token was sent. On a token
     * decode failure it returns an SpNego that never negotiated; otherwise it negotiates and
     * records diagnostics in the model.
     */
    private SpNego tryNegotiation(Map<String,Object> model, HttpServletRequest request, HttpServletResponse response) {

        final String atz = request.getHeader("Authorization");

        // The trailing space matters: only "Negotiate <token>" proceeds; Basic or absent headers
        // get the challenge.
        if (atz != null && atz.startsWith("Negotiate ")) {

            final SpNego spNego = new SpNego();
            model.put("spNego", spNego);

            DecodedKerberosToken decodedKerberosToken;
            try {
                decodedKerberosToken = kerbConfManager.decodeKerberosToken(request);
            } catch (Exception e) {
                model.put("decodeKerberosTokenException", e);
                // NTLM tokens get a 401 so the browser can respond again; other decode failures
                // leave the status unchanged.
                if (e instanceof SpNego.NtlmTokenException || e instanceof SpNego.DirectNtlmTokenException) {
                    response.setStatus(401);
                }
                // Returned without negotiating, so none of the result checks below run for this
                // case.
                return spNego;
            }
            Subject subject = kerbConfManager.getSubject(decodedKerberosToken);

            // Records each principal in the subject and any keys the keytab credentials hold for
            // it; with several principals the last one wins.
            for (KerberosPrincipal principal : subject.getPrincipals(KerberosPrincipal.class)) {
                model.put("subjectPrincipal", principal);
                for (KeyTab cred : subject.getPrivateCredentials(KeyTab.class)) {
                    KerberosKey[] keys = cred.getKeys(principal);
                    if (keys != null) {
                        model.put("subjectKeys", Arrays.asList(keys));
                    }
                }
            }

            // negotiate writes its own status and headers to the response and sets the result the
            // checks below read.
            spNego.negotiate(subject, request, response);

            if (spNego.getResult() == SpNegoResult.WRONG_TOKEN_NTLM) {
                response.setStatus(401);
            }

            // The failure checks only match AUTHORIZATION_FAILED results, so on other outcomes
            // they add nothing.
            checkSpNegoResult(spNego, model);
            checkChannelBindingMismatch(spNego, model);
            checkAES256NotPermitted(spNego, model);
            checkChecksumFailed(spNego, model);
            checkOutdatedVersion(spNego, model);

            decodeKerberosToken(spNego, model);

            return spNego;

        } else {
            response.setStatus(401);
            response.setHeader("WWW-Authenticate", "Negotiate");
            return null;
        }
    }

    /**
     * Compares the ticket's service/host@realm with each keytab entry ignoring case, then compares
     * encryption type and key version. Flags accumulate across entries, so several may be true
     * together; for example, a matching aes256 entry with kvno 5 against a ticket with kvno 3 sets
     * keytabHasNewerKey. Any exception is stored for display instead of failing the page.
     */
    private void decodeKerberosToken(SpNego spNego, Map<String, Object> model) {
        try {
            byte[] kerberosToken = spNego.getKerberosToken();
            if (kerberosToken != null) {
                DecodedKerberosToken decodedKerberosToken = DecodedKerberosToken.fromToken(kerberosToken);
                model.put("decodedKerberosToken", decodedKerberosToken);
                model.put("decodedKerberosEnctype", EncryptionType.byEncType(decodedKerberosToken.getEncType()));

                Keytab keytab = new Keytab(kerbConfManager.getKeytabInfos());

                String decodedPrincipal = decodedKerberosToken.getService() + "/" + decodedKerberosToken.getHost() + "@" + decodedKerberosToken.getRealm();
                model.put("decodedKerberosPrincipal", decodedPrincipal);

                for (KeytabInfo info : keytab.getEntries()) {
                    if (keytab.nameOf(info).equalsIgnoreCase(decodedPrincipal)) {

                        // A match that holds only when case is ignored records the keytab's
                        // spelling so the page can warn about it.
                        if (!keytab.nameOf(info).equals(decodedPrincipal)) {
                            model.put("showCaseSensitiveWarning", true);
                            model.put("caseSensitiveWarningKeytab", keytab.nameOf(info));
                        }

                        model.put("keytabHasMatchingName", true);

                        if (info.getEncType() == decodedKerberosToken.getEncType()) {
                            model.put("keytabHasMatchingEnctype", true);
                            // Equal versions mean the right key is present; a higher keytab
                            // version means the ticket predates the current key, and a lower one
                            // means the keytab is outdated.
                            if (info.getKvno() == decodedKerberosToken.getKvno()) {
                                model.put("keytabHasMatchingKey", true);
                            } else if (info.getKvno() > decodedKerberosToken.getKvno()) {
                                model.put("keytabHasNewerKey", true);
                            } else if (info.getKvno() < decodedKerberosToken.getKvno()) {
                                model.put("keytabHasOlderKey", true);
                            }
                        } else if (info.getEncType() == 17) {          // aes128-cts-hmac-sha1-96
                            model.put("keytabHas128", true);
                        } else if (info.getEncType() == 18) {          // aes256-cts-hmac-sha1-96
                            model.put("keytabHas256", true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            model.put("decodeTokenException", e);
        }
    }

    private void checkChecksumFailed(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "Checksum failed")) {
            model.put("checkSumFailed", true);
        }
    }

    private void checkSpNegoResult(SpNego spNego, Map<String, Object> model) {
        model.put("spNegoResult", spNego.getResult().name());
        if (spNego.getException() != null) {
            final StringWriter out = new StringWriter();
            spNego.getException().printStackTrace(new PrintWriter(out));
            final String t = out.toString();
            // Keeps at most 1200 characters of the stack trace and always appends "...", even when
            // the trace is shorter.
            model.put("spNegoException", t.substring(0, Math.min(t.length(), 1200)) + "...");
        }
    }

    private static void checkAuthorizationHeader(HttpServletRequest request, Map<String, Object> model) {
        final String atz = request.getHeader("Authorization");
        if (atz != null) {
            // Stored verbatim so the page can show exactly what the browser sent.
            model.put("authorizationHeader", atz);
        }
    }

    private void checkOutdatedVersion(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "Specified version of key is not available")) {
            model.put("keyVersionNotAvailable", TRUE);
        }
    }

    private void checkChannelBindingMismatch(SpNego spNego, Map<String, Object> model) {
        if (failedWithExceptionMessageContaining(spNego, "Channel binding mismatch")) {
            model.put("channelBindingMismatch", TRUE);
            // Replaces the vendor-plus-version value from addDebugInfo with the bare version
            // string.
            model.put("javaVersion", System.getProperty("java.version"));

        }
    }

    private void checkAES256NotPermitted(SpNego spNego, Map<String, Object> model) {
        // Requires "AES256" together with either of the two rejection phrases, so a message about
        // another encryption type is not flagged.
        if (failedWithExceptionMessageContaining(spNego, "AES256") &&
                (failedWithExceptionMessageContaining(spNego, "encryption type not in permitted_enctypes list") ||
                failedWithExceptionMessageContaining(spNego, "is not supported/enabled"))
                ) {
            model.put("aesNotPermitted", TRUE);
        }
    }

    /**
     * False for any result other than AUTHORIZATION_FAILED, and false when the exception or its
     * message is null, so callers can test messages without null checks.
     */
    private boolean failedWithExceptionMessageContaining(SpNego spNego, String s) {
        return spNego.getResult() == SpNegoResult.AUTHORIZATION_FAILED &&
                spNego.getException() != null &&
                spNego.getException().getMessage() != null &&
                spNego.getException().getMessage().contains(s);
    }


    /**
     * Public and static so other diagnostics share it. A malformed request URL becomes a
     * RuntimeException and fails the page. A DNS NamingException only sets "dnsFailed", leaving
     * the CNAME keys absent, which checkGitCnameSetup then treats as false.
     */
    public static void checkDns(Map<String, Object> model, HttpServletRequest request) {
        try {
            final String host = new URI(request.getRequestURL().toString()).getHost();
            model.put("host", host);
            try {
                final DnsRecord record = DnsUtils.lookup(host);
                model.put("dnsRecord", record);
                // Falls back to the requested host when the name is not an alias, so
                // "canonicalName" is always set after a successful lookup.
                model.put("canonicalName", record.isCNAMEalias() ? record.getCNAMEalias() : host);
                model.put("isCNAMEalias", record.isCNAMEalias());
            } catch (NamingException e) {
                model.put("dnsFailed", true);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
}
