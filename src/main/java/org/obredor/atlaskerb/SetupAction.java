/*
 * Runs an administrator wizard that collects Kerberos single sign-on settings: which directory to
 * query, the HTTP service name, the realm, the service account and the encryption type, ending on
 * a summary page. Each request rebuilds a model map from the form parameters, lets the named Step
 * process it, and then renders the next, previous or same Step through one template. Every Step
 * can also guess its values without any input, and doPost runs all the guesses in list order so it
 * can jump straight to the summary. Steps that use the directory open a JNDI context, read the
 * root entry for the default naming context, search it, and close the context.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.control.Option;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet behind the setup wizard. The step list is built once per servlet instance and reused by
 * every request, so Steps keep no per-request state. Everything a page needs travels in the model
 * map that each request builds anew.
 */
@Scanned
public class SetupAction extends RequireAdminServlet {

    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final LdapPrincipalSearcher ldapPrincipalSearcher;
    private final AtlDirectoryManager directoryManager;
    private final UserLookupService userLookupService;
	private final KerbConfManager kerbConfManager;

	/**
	 * The list order is the wizard order. getNextStep and getPreviousStep work on list positions,
	 * doGet always opens the first entry, and the guess shortcut in doPost renders the last one.
	 */
	private final List<Step> steps = new ArrayList<>();

    private final Logger log = LoggerFactory.getLogger(getClass());


    /**
     * Registers the steps as start, ad, serviceName, realm, account, encryption, summary. The
     * guess shortcut depends on the summary step being added last.
     */
    @Inject
    public SetupAction(
            RequireAdminServletDependencyBucket dependencies,
            LdapPrincipalSearcher ldapPrincipalSearcher,
            AtlDirectoryManager directoryManager) {
        super(dependencies);
        this.templateRenderer = dependencies.getTemplateRenderer();
        this.applicationProperties = dependencies.getApplicationProperties();
		this.kerbConfManager = dependencies.getKerbConfManager();
		this.userLookupService = dependencies.getUserLookupService();
		this.ldapPrincipalSearcher = ldapPrincipalSearcher;
        this.directoryManager = directoryManager;

        steps.add(new StartStep());
        steps.add(new AdConnectStep());
        steps.add(new ServiceNameStep());
        steps.add(new RealmStep());
        steps.add(new AccountStep());
		steps.add(new EncryptionStep());
        steps.add(new SummaryStep());
    }


    /**
     * The start page gets two maps. model holds what the page itself shows, and guess is filled by
     * every step's guess. canGuess tells the template whether all guesses succeeded. Because no
     * form has been posted yet, the guesses can only use the request host and the configured
     * directories.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);
        // The guessed values are kept in their own map, exposed under "guess", so they stay apart
        // from the keys the start step writes.
        Map<String, Object> guess = newModel(req);
		model.put("canGuess", canGuess(req, guess));
		model.put("guess", guess);

        Step firstStep = steps.get(0);
        showStep(req, resp, model, firstStep);
    }

    /**
     * The step name is set before show runs. serviceNameFilename is computed after show, so it
     * reflects whatever serviceName the model holds by then. For example, "host:8443" becomes
     * "host_8443", and a missing serviceName stays null. displayName is written last, so it is the
     * same on every page.
     */
    private void showStep(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model, Step step) throws IOException {
        model.put("step", step.getName());
        step.show(req, model);
        model.put("serviceNameFilename", StringUtils.replace(((String) model.get("serviceName")), ":", "_"));
        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        templateRenderer.render("templates/atlaskerb/setup.vm", model, resp.getWriter());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The parent servlet's doPost runs before any wizard logic.
        super.doPost(req, resp);

		// A "guess" parameter asks for the one-click path. It runs every step's guess against a
		// fresh model and renders the summary only when all of them succeed.
		boolean canGuess = req.getParameter("guess")!=null;
		if (canGuess) {
			Map<String, Object> model = newModel(req);

			// If any guess fails, the partly filled model is discarded and the request continues
			// as an ordinary step submission.
			if (!canGuess(req, model)) {
				canGuess = false;
			}

			if (canGuess) {
				Step lastStep = steps.get(steps.size()-1);
				showStep(req, resp, model, lastStep);
				return;
			}

		}

        // The model holds only what this request's parameters carry. Values from earlier steps
        // exist only when the form posts them again.
        Map<String, Object> model = newModel(req);
        copyParams(req, model);

        // An unknown or missing step name sends the browser back to "setup", which restarts the
        // wizard at its first step.
        Step step = getStep(req.getParameter("step"));

        if (step != null) {

            // "showStep" redisplays the named step without validating or processing its input.
            if (req.getParameter("showStep")!=null) {
                showStep(req, resp, model, step);
                return;
            }

            Step nextStep = null;
            // "back" is checked before process, so going back never validates the current step's
            // input. The step stays in place when process returns false, so its error flags in the
            // model appear on the same page.
            if (req.getParameter("back")!=null) {
                nextStep = getPreviousStep(step);
            } else if (step.process(req, model)) {
                nextStep = getNextStep(step);
            } else {
                nextStep = step;
            }
            // getPreviousStep returns null for the first step and getNextStep returns null for the
            // last one, so in those cases the current step is shown again.
            if (nextStep==null) {
                nextStep = step;
            }
            showStep(req, resp, model, nextStep);
        } else {
            resp.sendRedirect("setup");
        }


    }
	/**
	 * Stops at the first step whose guess fails. Steps run in list order on a shared model, so
	 * later guesses read what earlier ones wrote. AdConnectStep sets "directory", which the realm,
	 * account and encryption lookups use, and ServiceNameStep sets "serviceName", which
	 * AccountStep needs for its SPN search.
	 */
	private boolean canGuess(HttpServletRequest req, Map<String, Object> model) {
		for (Step step : steps) {
			if (!step.guess(req, model)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares by identity and stops the loop at index 1, so the first step has no predecessor.
	 * For example, the summary step at index 6 returns the encryption step at index 5.
	 */
	private Step getPreviousStep(Step step) {
        for (int i=steps.size()-1;i>=1;i--) {
            Step next = steps.get(i);
            if (next==step) {
                return steps.get(i-1);
            }
        }
        return null;
    }

    /**
     * Returns the element just after the matching step. When the match is the last step, or no
     * step matches, it returns null.
     */
    private Step getNextStep(Step step) {
        Iterator<Step> iterator = steps.iterator();
        while (iterator.hasNext()) {
            Step next = iterator.next();
            if (next==step && iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    /**
     * A null name matches no step, because equals(null) is false, so doPost redirects.
     */
    private Step getStep(String name) {
        for (Step step : steps) {
            if (step.getName().equals(name)) {
                return step;
            }
        }
        return null;
    }





	/**
	 * Trims the host to its last two labels and reads a TXT record named "_kerberos." plus that
	 * domain, which works without any directory. For example, "a.b.c.d" loses "a." and then "b."
	 * and ends as "c.d", while a host with at most one dot is kept unchanged. Each failure,
	 * including a failure to close the context, sets "ldapServerNotFound" instead of throwing.
	 */
	private void guessRealmUsingDns(Map<String, Object> model, String serverName) {
        String domain = serverName;
        // Keep only the last two labels of the host name
        while (domain.contains(".") && domain.indexOf(".", domain.indexOf(".")+1)!=-1) {
            domain = domain.substring(domain.indexOf(".")+1);
        }
        model.put("realmDomain", domain);

        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

        DirContext context = null;

		String providerUrl = null;
		String kerberosRecord = null;
        try {
            context = new InitialDirContext(env);
            providerUrl = Option.of(context.getEnvironment().get(Context.PROVIDER_URL)).map(Object::toString).getOrNull();

            kerberosRecord = "_kerberos."+domain;
            Attributes txtAttrs = context.getAttributes(kerberosRecord, new String[]{"TXT"});
            // Only the first TXT value is used. It is upper-cased to form the suggested realm, and
            // the record name, raw value and DNS provider are stored so the page can show where
            // the guess came from.
            if (txtAttrs.size()>0) {
                String value = txtAttrs.get("TXT").get().toString();
                String realm = value.toUpperCase();
                model.put("suggestedRealm", realm);
				model.put("realmGuessedFromRecord", kerberosRecord);
				model.put("realmGuessedFromRecordValue", value);
				model.put("realmGuessedFromDnsProvider", providerUrl);
            }
        } catch (NameNotFoundException e) {
            model.put("ldapServerNotFound", true);
        } catch (NamingException e) {
			log.error("Failed to lookup realm guessed from record '" + Option.of(kerberosRecord).getOrElse("") + "' using providerUrl '" + Option.of(providerUrl).getOrElse("") + "'");
            model.put("ldapServerNotFound", true);
        } finally {
            if (context!=null) {
                try {
                    context.close();
                } catch (NamingException e) {
					log.error("Failed to lookup realm guessed from record '" + Option.of(kerberosRecord).getOrElse("") + "' using providerUrl '" + Option.of(providerUrl).getOrElse("") + "' with context " + context);
                    model.put("ldapServerNotFound", true);
                }
            }
        }
    }

    /**
     * "manual" is stored by AdConnectStep when the administrator does not fetch values from AD.
     * The later steps then skip every directory lookup.
     */
    private boolean isManual(Map<String, Object> model) {
        return "manual".equals(model.get("directory"));
    }

    /**
     * Fills "spnMatches" through lookupSpn. A lookup failure is ignored, so the account page still
     * renders, just without matches.
     */
    private void accountParams(Map<String, Object> model) {
        model.put("displayName", applicationProperties.getDisplayName());
        try {
            lookupSpn(model);
        } catch (NamingException ignore) {
        }
    }

    /**
     * Reads the root entry (empty base, object scope) and treats the server as Active Directory
     * only when both forestfunctionality and defaultNamingContext are present. Connection and
     * authentication errors propagate to AdConnectStep.process, which turns them into messages. A
     * failure while closing the context is rethrown unchecked.
     */
    private boolean ldapConnect(Map<String, Object> model) throws NamingException {
        InitialDirContext context = null;

        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);


            context = new InitialDirContext(env);
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = ((SearchResult)context.search("", "(objectClass=*)", sc).next()).getAttributes();
            return rootAttrs.get("forestfunctionality")!=null && rootAttrs.get("defaultNamingContext")!=null;
        } finally {
            if (context !=null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * Sets accountValid to true and then clears it on every problem found. Each problem also sets
     * a flag that tells the template what to fix. For example, when enctype is AES128-SHA1 and the
     * account supports both AES types, only disableAES256 is set and the account is invalid. Does
     * nothing when no accountInfo was found.
     */
    private void validateAccountInfo(HttpServletRequest req, Map<String, Object> model) {
        LdapTestResult accountInfo = (LdapTestResult) model.get("accountInfo");

        if (accountInfo!=null) {

            model.put("accountValid", true);

            if ("AES128-SHA1".equalsIgnoreCase((String) model.get("enctype"))) {
                    if (!accountInfo.isEncryptionTypeSupported("AES128-SHA1")) {
                        model.put("needAES128", true);
                        model.put("accountValid", false);
                    }
                    if (accountInfo.isEncryptionTypeSupported("AES256-SHA1")) {
                        model.put("disableAES256", true);
                        model.put("accountValid", false);
                    }

            }

            if ("AES256-SHA1".equalsIgnoreCase((String) model.get("enctype"))) {
                if (!accountInfo.isEncryptionTypeSupported("AES256-SHA1")) {
                    model.put("needAES256", true);
                    model.put("accountValid", false);
                }

            }

            if ("RC4-HMAC-NT".equalsIgnoreCase((String) model.get("enctype"))) {
                if (accountInfo.isEncryptionTypeSupported("AES256-SHA1")) {
                    model.put("disableAES256", true);
                    model.put("accountValid", false);
                }
                if (accountInfo.isEncryptionTypeSupported("AES128-SHA1")) {
                    model.put("disableAES128", true);
                    model.put("accountValid", false);
                }
            }

			// When userAccountControl could not be read, only the flag is set and the
			// account-state checks are skipped. accountValid then depends only on the encryption
			// checks above.
			if (accountInfo.getUnreadableAttributes().contains("userAccountControl")) {
				model.put("misisingUserAccountControl", true);
			} else {
				// A usable account must not be DES-only, disabled, or have an expired password,
				// and its password must be set never to expire.
				if (accountInfo.isAccountDesOnly() ||
						accountInfo.isAccountDisabled() ||
						accountInfo.isAccountPasswordHasExpired() ||
						!accountInfo.isAccountPasswordNeverExpires()) {
					model.put("accountValid", false);
				}
			}


        }

    }

    /**
     * Reads the default naming context and the domain functional level from the root entry. It
     * records in AESUnsupported whether that level rules out AES, then searches for the trimmed
     * account name. Only the first match is stored as accountInfo, so callers check the list size
     * themselves.
     */
    private List<LdapTestResult> lookupAccount(Map<String, Object> model) throws NamingException {
        DirContext context = null;
        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);

            context = new InitialDirContext(env);
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = ((SearchResult)context.search("", "(objectClass=*)", sc).next()).getAttributes();
            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

            model.put("AESUnsupported", !new LdapTestTool().functionalLevelSupportsAES((String) rootAttrs.get("domainFunctionality").get(0)));


            String lookupAccount = model.get("account").toString().trim();

            List<LdapTestResult> accountResult =
					ldapPrincipalSearcher.findAccountsForAccountName(context, defaultNamingContext, lookupAccount);

            if (!accountResult.isEmpty()) {
                model.put("accountInfo", accountResult.get(0));
            }

            return accountResult;
        } finally {
            if (context !=null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Searches for accounts holding the principal "HTTP/" plus the service name, for example
     * "HTTP/wiki.example.org". The list is returned and also stored as "spnMatches" for the
     * template.
     */
    private List<LdapTestResult> lookupSpn(Map<String, Object> model) throws NamingException {
        String lookupSpn = "HTTP/" + model.get("serviceName");
        DirContext context = null;
        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);


            context = new InitialDirContext(env);
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = ((SearchResult)context.search("", "(objectClass=*)", sc).next()).getAttributes();
            String defaultNamingContext = (String) rootAttrs.get("defaultNamingContext").get();

            List<LdapTestResult> result = ldapPrincipalSearcher.findAccountsForSpn(context, defaultNamingContext, lookupSpn);
            model.put("spnMatches", result);
            return result;
        } finally {
            if (context !=null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * Overwrites the model with this request's form values. serviceName is lower-cased and realm
     * upper-cased, and every other value is kept exactly as posted.
     */
    private void copyParams(HttpServletRequest req, Map<String, Object> model) {
        model.put("serviceName", lowercase(req, "serviceName"));
        model.put("directory", req.getParameter("directory"));
        model.put("ldap_baseurl", req.getParameter("ldap_baseurl"));
        model.put("ldap_username", req.getParameter("ldap_username"));
        model.put("ldap_password", req.getParameter("ldap_password"));
        model.put("realm", uppercase(req,"realm"));
        model.put("account", req.getParameter("account"));
        model.put("enctype", req.getParameter("enctype"));
    }

    /**
     * A missing parameter returns null instead of throwing.
     */
    private String lowercase(HttpServletRequest req, String paramName) {
        String realm = req.getParameter(paramName);
        return realm ==null?null:realm.toLowerCase();
    }

    private String uppercase(HttpServletRequest req, String paramName) {
        String realm = req.getParameter(paramName);
        return realm ==null?null:realm.toUpperCase();
    }

    /**
     * Builds the realm from the default naming context. For example, "DC=Corp,DC=Example,DC=com"
     * becomes "dc=corp,dc=example,dc=com", then "corp,example,com", then "corp.example.com", and
     * finally "CORP.EXAMPLE.COM". When the root entry has no defaultNamingContext it returns null
     * and leaves the model untouched.
     */
    private String lookupRealm(Map<String, Object> model) throws NamingException {
        DirContext context = null;
        try {
            Hashtable env = getEnvForDirectoryOrConnectionDetails(model);


            context = new InitialDirContext(env);
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            Attributes rootAttrs = ((SearchResult)context.search("", "(objectClass=*)", sc).next()).getAttributes();
            Attribute dncAttr = rootAttrs.get("defaultNamingContext");
            if (dncAttr == null) {
                return null;
            }
            String defaultNamingContext = (String) dncAttr.get();
             String realm = defaultNamingContext
                        .toLowerCase()
                        .replace("dc=", "")
                        .replace(',', '.')
                        .toUpperCase();
                model.put("suggestedRealm", realm);
                model.put("defaultNamingContext", defaultNamingContext);
            return realm;

        } finally {
            if (context !=null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * When "directory" holds the id of an active LDAP directory, that directory's stored
     * connection settings are used. Otherwise, including "custom", "manual", null or an id that
     * matches nothing, the connection uses the URL, user name and password typed into the form.
     */
    private Hashtable<String, String> getEnvForDirectoryOrConnectionDetails(Map<String, Object> model) {
        String dirId = (String) model.get("directory");
        if (dirId!=null && !"custom".equals(dirId)) {
            for (Directory directory : directoryManager.getActiveLdapDirectories()) {
                if (directory.getId().toString().equals(dirId)) {
                    return directoryManager.getEnvForDirectory(directory);
                }
            }
        }

        String baseUrl = (String) model.get("ldap_baseurl");

        return directoryManager.getLdapEnv(
                addLdapProtocol(baseUrl),
                (String)model.get("ldap_username"),
                (String)model.get("ldap_password"));
    }

    public static String addLdapProtocol(String baseUrl) {
        if (baseUrl!=null && !baseUrl.startsWith("ldap://") && !baseUrl.startsWith("ldaps://") ) {
            if (baseUrl.endsWith(":636")) {
                baseUrl = "ldaps://" + baseUrl;
            } else {
                baseUrl = "ldap://" + baseUrl;
            }

        }
        return baseUrl;
    }


    /**
     * One wizard page. show fills the model for rendering, process validates a posted form and
     * returns true to move on, and guess fills the model without any input and returns false when
     * it cannot decide. It is an inner class, so steps use the servlet's services and lookup
     * helpers directly.
     */
    abstract class Step {
        private final String name;

        public Step(String name) {
            this.name = name;
        }

        abstract boolean process(HttpServletRequest req, Map<String, Object> model);

        public String getName() {
            return name;
        }

        public abstract void show(HttpServletRequest req, Map<String, Object> model);

		public abstract boolean guess(HttpServletRequest req, Map<String, Object> model);
	}

    /**
     * Never blocks the wizard. show stores both the canonical and the absolute base URL so the
     * page can compare them, along with the active user directories.
     */
    class StartStep extends Step {

        public StartStep() {
            super("start");
        }

		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			return true;
		}

		@Override
        boolean process(HttpServletRequest req, Map<String, Object> model) {
            return true;
        }

        @Override
        public void show(HttpServletRequest req, Map<String, Object> model) {
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("host", req.getServerName());
            String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
            model.put("configuredBaseUrl", baseUrl);
            String actualUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            model.put("actualBaseUrl", actualUrl);
            model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());
        }
    }

    class AdConnectStep extends Step {

        public AdConnectStep() {
            super("ad");
        }

		/**
		 * Succeeds only when exactly one active AD directory exists. With none or several the
		 * guess fails, and with it the whole one-click path.
		 */
		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			List<DomainDirectory> activeLdapDirectories = directoryManager.getActiveMsAdDirectories();
			if (activeLdapDirectories.size()==1) {
				model.put("directory", activeLdapDirectories.get(0).getDirectory().getId().toString());
				return true;
			} else {
				return false;
			}
		}
		@Override
        public boolean process(HttpServletRequest req, Map<String, Object> model) {

            // Only this submit button value connects to AD. Any other submit marks the setup as
            // manual and moves on without contacting a directory.
            if ("Fetch values from AD".equals(req.getParameter("ad_connect"))) {

                // The blank checks apply only to custom connection details, because an existing
                // directory brings its own credentials. All three missing fields are flagged
                // together before the step returns false.
                if ("custom".equals(model.get("directory"))) {

                    String ldap_baseurl = (String) model.get("ldap_baseurl");
                    String ldap_username = (String) model.get("ldap_username");
                    String ldap_password = (String) model.get("ldap_password");

                    boolean formValid = true;

                    if (isBlank(ldap_baseurl)) {
                        model.put("hostRequired", true);
                        formValid = false;
                    }

                    if (isBlank(ldap_username)) {
                        model.put("usernameRequired", true);
                        formValid = false;
                    }

                    if (isBlank(ldap_password)) {
                        model.put("passwordRequired", true);
                        formValid = false;
                    }

                    if (!formValid) {
                        return false;
                    }
                }

                try {
                    if (ldapConnect(model)) {
                        return true;
                    } else {
                        model.put("notActiveDirectory", true);
                        return false;
                    }

                } catch (NamingException e){
                    if (e instanceof AuthenticationException) {
                        model.put("authError","Wrong usename or password");
                    } else if (e instanceof CommunicationException && e.getRootCause()!=null) {
                        if (e.getRootCause().getClass()== UnknownHostException.class) {

                            model.put("serverError", "Unknown host");
                        } else if (e.getRootCause().getClass()== ConnectException.class) {
                            if (e.getRootCause().getMessage().toLowerCase().contains("operation timed")) {
                                model.put("serverError", "Connection timed out");
                            } else if (e.getRootCause().getMessage().toLowerCase().contains("refused")) {
                                model.put("serverError", "Connection refused");
                            }
                        } else if (e.getRootCause().getClass()== SocketTimeoutException.class) {
							model.put("serverError", "Connection timed out");
						}
                    }
                    model.put("connectionFailed", true);
                    return false;
                }
            } else {
                model.put("directory", "manual");
                return true;
            }
        }

        @Override
        public void show(HttpServletRequest req1, Map<String, Object> model) {
            model.put("step", "ad");
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("userDirectories", directoryManager.getActiveMsAdDirectories());

        }
    }

    /**
     * True for null or for text made only of whitespace.
     */
    private boolean isBlank(String ldap_baseurl) {
        return ldap_baseurl ==null|| ldap_baseurl.trim().isEmpty();
    }

    class ServiceNameStep extends Step {
        public ServiceNameStep() {
            super("serviceName");
        }

		/**
		 * Prefers the CNAME alias of the host the request came in on over the host name itself. A
		 * DNS failure fails the guess.
		 */
		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			try {
				String serverName = req.getServerName();
				DnsRecord dnsRecord = DnsUtils.lookup(serverName);

				if (dnsRecord.isCNAMEalias()) {
					model.put("serviceName", dnsRecord.getCNAMEalias());
				} else {
					model.put("serviceName", serverName);
				}
				return true;
			} catch (NamingException e) {
				return false;
			}
		}

		@Override
        boolean process(HttpServletRequest req, Map<String, Object> model) {

            // Reads the raw parameter, not the lower-cased model value. A dot is required, so
            // "wiki" is rejected with fqdnRequired while "wiki.example.org" is accepted.
            String serviceName = req.getParameter("serviceName");
            if (isBlank(serviceName)) {
                model.put("required", true);
                return false;
            }
            if (!serviceName.contains(".")) {
                model.put("fqdnRequired", true);
                return false;
            }

            return true;
        }

        /**
         * shortForm marks a request host with no dot. guessedName starts as the request host and
         * is replaced by the canonical name when DNS reports an alias. Otherwise the address
         * record is shown, and a DNS failure only sets dnsFailed.
         */
        @Override
        public void show(HttpServletRequest req, Map<String, Object> model) {

            String serverName = req.getServerName();
            model.put("host", serverName);
            model.put("shortForm", !serverName.contains("."));
            model.put("guessedName", serverName);

            try {
                DnsRecord dnsRecord = DnsUtils.lookup(serverName);
                if (dnsRecord.isCNAMEalias()) {
                    model.put("canonicalName", dnsRecord.getCNAMEalias());
                    model.put("guessedName", dnsRecord.getCNAMEalias());
                } else {
                    model.put("aRecord", dnsRecord.getaRecord());
                }

            } catch (NamingException e) {
                model.put("dnsFailed", true);
            }


        }
    }

    class RealmStep extends Step {
        public RealmStep() {
            super("realm");
        }

		/**
		 * lookupRealm runs on a copy, so its suggestedRealm and defaultNamingContext do not enter
		 * the guess model. Only the realm is copied back. A null realm or an LDAP error fails the
		 * guess.
		 */
		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			try {
				HashMap<String, Object> copy = new HashMap<String, Object>();
				copy.putAll(model);

				String realm = lookupRealm(copy);
				if (realm == null) {
					return false;
				}

				model.put("realm", realm);

				return true;
			} catch (NamingException e) {
				return false;
			}
		}

		/**
		 * Only checks for a blank value, because copyParams has already upper-cased the realm.
		 */
		@Override
        boolean process(HttpServletRequest req, Map<String, Object> model) {
            if (isBlank(req.getParameter("realm"))) {
                model.put("required", true);
                return false;
            }
            return true;
        }

        /**
         * On the AD path the realm is suggested from the directory, and LDAP errors are ignored.
         * On the manual path it is guessed from DNS using the request host.
         */
        @Override
        public void show(HttpServletRequest req, Map<String, Object> model) {
            if (!isManual(model)) {
                try {
                    lookupRealm(model);
                } catch (NamingException ignore) {}
            } else {

                guessRealmUsingDns(model, req.getServerName());
            }
        }
    }

    class AccountStep extends Step {

        public AccountStep() {
            super("account");
        }

		/**
		 * With exactly one account holding the SPN, that account's principal user name is reused.
		 * With none, a generated name is proposed. Two or more matches, or an LDAP error, fail the
		 * guess.
		 */
		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			try {
				List<LdapTestResult> spnMatches = lookupSpn(model);
				if (spnMatches.size()==1) {
					model.put("account", spnMatches.get(0).getServicePrincipalUsername());
					return true;
				} else if(spnMatches.size()==0) {
					model.put("account", defaultUsername((String) model.get("serviceName")));
					return true;
				}
			} catch (NamingException e) {
				return false;
			}

			return false;
		}

		/**
		 * The change_account and reload_account buttons keep the administrator on this page. When
		 * the lookup finds zero or several accounts, or fails, the step advances unchecked. With
		 * one account it advances only if that account already has the expected SPN or
		 * use_existing_account was sent. Otherwise it stores existingAccount and stays, so the
		 * page can ask how to proceed.
		 */
		@Override
        boolean process(HttpServletRequest req, Map<String, Object> model) {
            if (isBlank(req.getParameter("account"))) {
                model.put("required",true);
                return false;
            }

            if (!isManual(model)) {
                if (req.getParameter("change_account")!=null) {
                    return false;
                }
                if (req.getParameter("reload_account")!=null) {
                    return false;
                }

                try {
                    List<LdapTestResult> ldapTestResults = lookupAccount(model);
                    if (ldapTestResults.size()!=1) {
                        return true;
                    }

                    LdapTestResult result = ldapTestResults.get(0);

					String expectedSpn = "HTTP/" + req.getParameter("serviceName");


                    // Negating noneMatch means "some alias equals the expected SPN, ignoring
                    // case".
                    if (!result.getServicePrincipalAliases()
							.stream()
							.noneMatch(spn -> spn.equalsIgnoreCase(expectedSpn)) ||
							req.getParameter("use_existing_account")!=null) {
                        return true;
                    }

                    model.put("existingAccount", result);
                    return false;


                } catch (NamingException e) {
                    return true;
                }

            }

            return true;
        }

        /**
         * A generated account name is always suggested, but SPN matches are looked up only on the
         * AD path.
         */
        @Override
        public void show(HttpServletRequest req, Map<String, Object> model) {
            model.put("suggestedAccount", defaultUsername((String) model.get("serviceName")));
            model.put("displayName", applicationProperties.getDisplayName());
            if (!isManual(model)) {
                accountParams(model);
            }
        }


        /**
         * Builds "svc-" plus the first four letters of the lower-cased display name, then "sso",
         * then "-" and the first host label cut to eight characters. For example, with display
         * name "Tracker", "issues.example.org" gives "svc-tracsso-issues".
         * "tracker-main-01.example.org" already contains "trac", so the product part is skipped.
         * Its label is cut to "tracker-" and the trailing hyphen dropped, giving
         * "svc-sso-tracker". A null service name gives "svc-tracsso".
         */
        private String defaultUsername(String serviceName) {
            StringBuilder sb = new StringBuilder("svc-");
            String prodName = applicationProperties.getDisplayName().toLowerCase(Locale.ROOT);
            if (prodName.length()>4) {
                prodName = prodName.substring(0, 4);
            }
            if (serviceName==null || !serviceName.toLowerCase().contains(prodName)) {
                sb.append(prodName);
            }

            sb.append("sso");

            if (serviceName!=null) {
				String instance = serviceName.contains(".") ? serviceName.substring(0, serviceName.indexOf(".")) : serviceName;
				if (instance.length()>8) {
					instance = instance.substring(0,8);
					while (instance.endsWith("-")) {
						instance = instance.substring(0,instance.length()-1);
					}
				}

				sb.append("-").append(instance);
            }
            return sb.toString();
        }
    }


    class EncryptionStep extends Step {
        public EncryptionStep() {
            super("encryption");
        }

		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			// show runs on a copy, so the account lookups and listing keys stay out of the guess
			// model. Only the recommended type's ktpass name is copied back as enctype, and the
			// guess returns true whatever the lookups found.
			Map<String, Object> tempModel = new HashMap<String, Object>();
			tempModel.putAll(model);
			show(req, tempModel);

			EncryptionType encType = (EncryptionType) tempModel.get("recommendedEncType");
			model.put("enctype", encType.getKtpassName());

			return true;
		}

		@Override
        boolean process(HttpServletRequest req, Map<String, Object> model) {
            return true;
        }

        @Override
        public void show(HttpServletRequest req, Map<String, Object> model) {
            // limitedKeyLength is read from the model after TestKerberosAction.checkMaxKeyLength
            // has run on it. The offered list uses the same three types that
            // recommendEncryptionType calls aes256, aes128 and rc4, in that order.
            TestKerberosAction.checkMaxKeyLength(model);
            model.put("availableEncTypes", Arrays.asList(EncryptionType.byEncType(18), EncryptionType.byEncType(17), EncryptionType.byEncType(23)));
            EncryptionType accountEncryptionType = null;
            Boolean aesUnSupported = null;

            boolean limitedKeyLength = Boolean.TRUE.equals(model.get("limitedKeyLength"));

            // On the AD path a single matching account supplies its strongest encryption type.
            // lookupAccount also sets AESUnsupported, which is only trusted when it is true. LDAP
            // errors leave both inputs null, so the recommendation falls back to defaults.
            if (!isManual(model)) {
                try {
                    List<LdapTestResult> ldapTestResults = lookupAccount(model);
                    if (ldapTestResults.size()==1) {
                        LdapTestResult result = ldapTestResults.get(0);
                        model.put("accountInfo", result);
                        accountEncryptionType = result.getStrongestEncryptionType();
                    }

                    if (Boolean.TRUE.equals(model.get("AESUnsupported"))) {
                        aesUnSupported = true;
                    }


                } catch (NamingException ignore) {
                }
            }


            model.put("recommendedEncType", recommendEncryptionType(accountEncryptionType, aesUnSupported, limitedKeyLength));
        }


        /**
         * If AES is unsupported, RC4 is chosen. With no account information, AES256 is chosen, or
         * AES128 under limited key length. An account whose strongest type is AES256 also gets
         * AES128 when the key length is limited. In every other case the account's own strongest
         * type is kept.
         */
        private EncryptionType recommendEncryptionType(
                EncryptionType accountEncryptionType,
                Boolean aesUnSupported,
                boolean limitedKeyLength) {
            EncryptionType rc4 = EncryptionType.byEncType(23);
            EncryptionType aes128 = EncryptionType.byEncType(17);
            EncryptionType aes256 = EncryptionType.byEncType(18);

            if (Boolean.TRUE.equals(aesUnSupported)) {
                return rc4;
            } else {
                if (accountEncryptionType==null) {
                    return limitedKeyLength?aes128:aes256;
                }

                if (accountEncryptionType.getEnctype()== aes256.getEnctype() && limitedKeyLength) {
                    return aes128;
                } else {
                    return accountEncryptionType;
                }
            }
        }


    }



    class SummaryStep extends Step {
        public SummaryStep() {
            super("summary");
        }

		@Override
		public boolean guess(HttpServletRequest req, Map<String, Object> model) {
			return true;
		}

		@Override
        boolean process(HttpServletRequest req, Map<String, Object> model) {
            return true;
        }

        /**
         * Lists the keytab state and the key length limit for every setup. On the AD path it also
         * suggests the directory server's host and then validates the chosen account.
         */
        @Override
        public void show(HttpServletRequest req, Map<String, Object> model) {
            model.put("displayName", applicationProperties.getDisplayName());
            model.put("host", req.getServerName());
			model.put("manageKeytab", kerbConfManager.isKeytabConfigured());
			TestKerberosAction.checkMaxKeyLength(model);

            if (!isManual(model)) {
                Hashtable env = getEnvForDirectoryOrConnectionDetails(model);
                try {
                    URI providerUrl = new URI(env.get(Context.PROVIDER_URL).toString());
                    model.put("suggestedADServer", providerUrl.getHost());
                } catch (URISyntaxException ignore) {
                }

                try {
                    // validateAccountInfo relies on the accountInfo and enctype that are now in
                    // the model. If the lookup throws, no validation flags are set at all.
                    lookupAccount(model);

                    validateAccountInfo(req, model);

                } catch (NamingException ignore) {
                }

            }

        }
    }
}
