/*
 * Base behaviour for host-application adapters that handle single sign-on inside an Atlassian
 * product. It sorts incoming requests into kinds (REST, OAuth, basic auth, SCIM, forced-SSO
 * paths), picks redirect targets after login, and manages HTTP sessions. It also provisions users,
 * groups and directories through the Crowd services. Some services come in through the
 * constructor; the rest are looked up once at construction through ComponentLocator and read later
 * through getters. Many methods return fixed defaults such as false, null or an empty Option, and
 * product subclasses override them; those subclasses also fill preemptivePathMappings and set
 * hasRestApi.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.ApplicationFactory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplateWithAttributes;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;

import io.prometheus.client.Summary;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.IpRestrictionConfig;
import org.obredor.atlaskerb.IpRestrictionFilter;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.diagnostics.metrics.KSSOPluginMetrics;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.atlaskerb.utils.AuthorizationUtil;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract so that each product supplies the HostApp members not implemented here and overrides
 * the defaults it needs.
 */
abstract class DefaultHostApp implements HostApp {
	
	private static final Logger log = LoggerFactory.getLogger(DefaultHostApp.class);
	/**
	 * User attribute key set to "true" on every user created by addUser, so users created just in
	 * time can be told apart from synchronised ones.
	 */
	private static final String KSSO_SAML_JIT = "ksso.saml.jit";
	
	/**
	 * Mutable list that subclasses populate; getPreemptivePathMappings hands out this same
	 * instance rather than a copy.
	 */
	protected final List<String> preemptivePathMappings = new ArrayList<String>();
	private final DelegatedAuthenticationDirectoryInstanceLoader delegatedInstanceLoader;
	private final ApplicationService applicationService;
	private final DirectoryManager directoryManager;
	private final RemoteUserUpdater remoteUserUpdater;
	/**
	 * Stays false unless a subclass sets it; it is reported by hasRestApi() and in the asJson
	 * diagnostics.
	 */
	protected boolean hasRestApi;
	final TransactionTemplate transactionTemplate;
	final KerbConfManager kerbConfManager;
	final ApplicationProperties applicationProperties;
	final AuthenticationListener authenticationListener;
	final AuthenticationController authenticationController;
	final EventPublisher eventPublisher;
	final SafeRedirect safeRedirect;
	final CrowdDirectoryService crowdDirectoryService;
	final CrowdService crowdService;


	public DefaultHostApp(TransactionTemplate transactionTemplate,
			ApplicationProperties applicationProperties,
			AuthenticationListener authenticationListener, 
			EventPublisher eventPublisher,
			AuthenticationController authenticationController,
			CrowdDirectoryService crowdDirectoryService,
			CrowdService crowdService,
			SafeRedirect safeRedirect, 
			KerbConfManager kerbConfManager) {
		this.transactionTemplate = transactionTemplate;
		// These four components are resolved through findComponent, which yields null when none is
		// registered, so a missing component only fails later when the getter's result is used.
		this.delegatedInstanceLoader = findComponent(DelegatedAuthenticationDirectoryInstanceLoader.class);
		this.applicationService = findComponent(ApplicationService.class);
		this.directoryManager = findComponent(DirectoryManager.class);
		this.remoteUserUpdater = new DefaultRemoteUserUpdater(findComponent(DbCachingRemoteDirectoryInstanceLoader.class));
		this.kerbConfManager = kerbConfManager;
		this.applicationProperties = applicationProperties;
		this.authenticationListener = authenticationListener;
		this.eventPublisher = eventPublisher;
		this.authenticationController = authenticationController;
		this.safeRedirect = safeRedirect;
		this.crowdDirectoryService = crowdDirectoryService;
		this.crowdService = crowdService;
	}
	
	@Override
	public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean isNewlyCreatedUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
		// The timer is observed in the finally block, so every call is recorded in the latency
		// metric, including calls that skip the update or fail.
		final Summary.Timer timer = KSSOPluginMetrics.optionalUserUpdateLatency.startTimer();

		try {
			// Updates when the directory always syncs after authentication, or when it syncs only
			// on first creation and the user was just created; both checks read the same directory
			// attribute.
			boolean doUpdate = isAlwaysSyncGroups(directory) || (isSyncGroupsOnFirstCreated(directory) && isNewlyCreatedUser);
			// Only CROWD and CONNECTOR directories are handed to the remote updater; other
			// directory types are skipped even when syncing is configured.
			if (doUpdate && (directory.getType() == DirectoryType.CROWD || directory.getType() == DirectoryType.CONNECTOR)) {
				remoteUserUpdater.updateUser(username, directory, this);
			}
		} catch (Exception e) {
			// Any failure during the remote update is logged and not rethrown, so a slow or
			// unreachable remote directory does not block the login that triggered it.
			log.error("Unable to update group memberships during login. LDAP might be overloaded or unavailable.", e);
		} finally {
			timer.observeDuration();
		}
	}

	/**
	 * Returns true only for the attribute value "true" in any letter case; a missing attribute
	 * gives null, which equalsIgnoreCase treats as no match.
	 */
	@Override
	public boolean isAlwaysSyncGroups(Directory directory) {
		return "true".equalsIgnoreCase((String) directory.getAttributes().get("crowd.sync.group.membership.after.successful.user.auth.enabled"));
	}

	/**
	 * Reads the same attribute as isAlwaysSyncGroups but matches "only_when_first_created", so at
	 * most one of the two methods can be true for a directory.
	 */
	@Override
	public boolean isSyncGroupsOnFirstCreated(Directory directory) {
		return "only_when_first_created".equalsIgnoreCase((String) directory.getAttributes().get("crowd.sync.group.membership.after.successful.user.auth.enabled"));
	}

	/**
	 * Returns true once addOrUpdateLdapUser completes, false on UserNotFoundException, and wraps
	 * OperationFailedException in an unchecked exception.
	 */
	@Override
	public boolean createDelegatedUser(Directory directory, String username) {
		try {
			// The cast assumes the given directory is backed by a delegated-authentication
			// instance.
			final DelegatedAuthenticationDirectory remote = (DelegatedAuthenticationDirectory) getDelegatedInstanceLoader().getDirectory(directory);
			addOrUpdateLdapUser(username, remote);
			return true;
		} catch (UserNotFoundException e) {
			log.debug("Delegated user not created for user/lookupname '{}'", username, e);
			return false;
		} catch (OperationFailedException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Adds the user to the delegated directory, or updates the user if it already exists there.
	 * Runs with the Crowd classloader as context classloader.
	 */
	@Override
	public void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException	{
		// Swaps the thread's context class loader to the one that loaded CrowdService, so class
		// lookups inside the delegated directory resolve against Crowd's classes and not the
		// plugin's.
		Thread ct = Thread.currentThread();
		ClassLoader oldCcl = ct.getContextClassLoader();
		try {
			ct.setContextClassLoader(CrowdService.class.getClassLoader());
			remote.addOrUpdateLdapUser(username);
		} catch (UserNotFoundException u) {
			// A UserNotFoundException is thrown when a user was removed via a filter.
			log.debug("User not found in this delegated directory which is expected if users is removed by filter", u);
		} finally {
			// Restored in finally, so the thread gets its original loader back whatever happens in
			// the call.
			ct.setContextClassLoader(oldCcl);
		}
	}

	/**
	 * Touches the delegated directory only when the directory has auto-update or group import
	 * turned on; Boolean.parseBoolean turns a missing attribute into false.
	 */
	@Override
	public void optionallyUpdateDelegatedUser(Directory directory, User user) {
		try {
			final DelegatedAuthenticationDirectory remote = (DelegatedAuthenticationDirectory) getDelegatedInstanceLoader().getDirectory(directory);

			boolean updateUser = Boolean.parseBoolean((String) directory.getAttributes().get("crowd.delegated.directory.auto.update.user"));
			boolean importGroups = Boolean.parseBoolean((String) directory.getAttributes().get("crowd.delegated.directory.importGroups"));

			if (updateUser || importGroups)
				addOrUpdateLdapUser(user.getName(), remote);
		} catch (UserNotFoundException e) {
			// In this method a missing user is escalated to IllegalStateException, because the
			// caller already holds a User object for that name.
			throw new IllegalStateException("User not found", e);
		} catch (OperationFailedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Option<String> getAnonymousBrowsingSettingsUrl() {
		return Option.none();
	}
	
	/** Returns the parameter unchanged; subclasses may decrypt it. */
	@Override
	public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
		// Default pass-through: the parameter comes back as given, null included.
		return ldapPasswordParameter;
	}

	/**
	 * Reaches an encryptor component by reflection through the parent class loader, because the
	 * component manager class named by the caller is not visible to this plugin's own loader.
	 * Returns none on any failure.
	 */
	protected Option<String> decryptLdapPassword(String encryptedLdapPassword, String encryptorClassName, String componentManagerClassName) {
		// We need to use reflection, since ComponentManager, is loaded in another classloader
		try {
			final ClassLoader loader = getClass().getClassLoader().getParent();
			final Class<?> componentManagerClass = loader.loadClass(componentManagerClassName);

			// The component manager is a singleton: its static getInstance is called with a null
			// receiver.
			final Method getInstanceMethod = componentManagerClass.getMethod("getInstance");
			final Object componentManager = getInstanceMethod.invoke(null);

			// One Class[] array is reused for three purposes. It first gives the getComponent
			// signature (Class), then serves as the argument holding the encryptor class, then
			// gives the decrypt signature (String).
			Class<?>[] params = new Class[1];
			params[0] = Class.class;
			final Method getComponentMethod = componentManagerClass.getDeclaredMethod("getComponent", params);

			params[0] = loader.loadClass(encryptorClassName);
			// Passes the single-element array as the argument list, so getComponent receives the
			// encryptor's Class object and returns its registered instance.
			final Object encryptor = getComponentMethod.invoke(componentManager, (Object[]) params);

			params[0] = String.class;

			final Method decryptMethod = loader.loadClass(encryptorClassName).getDeclaredMethod("decrypt", params);

			// Built as String[] but declared Object[], so invoke spreads it into the one String
			// argument of decrypt.
			Object[] encryptedPasswordParam = new String[1];
			encryptedPasswordParam[0] = encryptedLdapPassword;

			String ldapPassword = (String) decryptMethod.invoke(encryptor, encryptedPasswordParam);

			// If the decrypted text still looks encrypted according to CryptoUtils, a warning is
			// logged, but the value is returned regardless.
			if (CryptoUtils.secretIndicatesEncryptedValue(ldapPassword)) {
				log.warn("Could not decode LDAP/AD password from database. Check that username/password logins against your LDAP User Directory works. If not, you may have to recreate the LDAP User Directory.");
			}

			// Option.of turns a null decrypt result into none, so callers cannot tell a null
			// result from a failure.
			return Option.of(ldapPassword);
		} catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
			log.warn("Could not load method in LDAP password fetch: ", e);
		} catch (Exception e) {
			log.warn("Failed to fetch LDAP password: ", e);
		}
		return Option.none();
	}

	@Override
	public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
		// Unwraps the caching directory to the remote directory it mirrors.
		return directoryInstance.getAuthoritativeDirectory();
	}

	/**
	 * Adds the user to the configured Crowd auto-add groups.
	 *  */
	@Override
	public void optionallyAddCrowdGroups(User user) {
		// A set is used so that a group listed twice is added once. For example, " a, ,b,a"
		// becomes {a, b}, because entries are trimmed and blank ones dropped.
		Set<String> addGroups = new HashSet<String>();

		String crowdAutoAddGroups = kerbConfManager.getCrowdAutoAddGroups();

		if (crowdAutoAddGroups != null) {
			for (String g : crowdAutoAddGroups.split(",")) {
				g = g.trim();
				if (!g.isEmpty())
					addGroups.add(g);
			}
		}

		for (String addGroup : addGroups) {
			// Groups that do not exist are skipped. A permission or operation failure for one
			// group is caught inside the loop, so the remaining groups are still tried.
			com.atlassian.crowd.embedded.api.Group group = getCrowdService().getGroup(addGroup);
			if (group != null) {
				try {
					getCrowdService().addUserToGroup(user, group);
				} catch (OperationNotPermittedException e) {
				} catch (com.atlassian.crowd.exception.runtime.OperationFailedException e) {
				}
			}
		}
	}
	
	@Override
	public boolean setDefaultGroups(Principal principal, Directory directory) {
		// Reads a pipe-separated list of group names from the directory attribute "autoAddGroups".
		String autoAddGroupsDefinedInLdap = (String) directory.getAttributes().get("autoAddGroups");
		if (StringUtils.isNotBlank(autoAddGroupsDefinedInLdap)) {
			// The pipe is escaped because String.split takes a regular expression. For example,
			// "users| devs " splits into "users" and " devs ", and the second is trimmed to "devs"
			// below.
			Set<String> groupItems = new HashSet<>(Arrays.asList(autoAddGroupsDefinedInLdap.split("\\|")));
			for (String group : groupItems) {
				// Trims only when something is left after trimming, so an all-blank entry such as
				// " " is kept as it stands.
				group = StringUtils.isNotBlank(group.trim()) ? group.trim() : group;
				try {
					if (!isUserInGroup(principal.getName(), group)) {
						addUserToGroup(principal, group);
					}
				} catch (Exception e) {
					log.warn("Trying to add default ldap groups at login. Could not assign {} to {}. Error: {}",
							principal.getName(), group, e.getMessage());
					// Stops at the first failing group and returns false, so groups later in the
					// set's iteration order are not processed on that call.
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public List<String> getPreemptivePathMappings() {
		return preemptivePathMappings;
	}

	<T> T findComponent(Class<T> type) {
		// Several registered implementations are possible; the first one the collection yields is
		// taken, and null means none is registered.
		Collection<T> component = ComponentLocator.getComponents(type);
		return component.isEmpty() ? null : component.iterator().next();
	}

	@Override
	public boolean isRequestMapped(HttpServletRequest req, String r) {
		return false;
	}

	@Override
	public boolean isRESTRequestMapped(HttpServletRequest req, String r) {
		// A REST request is claimed for SSO only when REST authentication is on and the request
		// carries neither basic auth nor an OAuth/Bearer header and its path is not excluded.
		if (isRestApi(r) && kerbConfManager.isRestAuthEnabled()) {
			if (AuthorizationUtil.isBasicAuth(req) || isOAuth(req) || isRestApiExcluded(r)) {
				return false;
			}
			// Forwarded requests are skipped here; the servlet container sets this attribute on a
			// forward, and the original request has already been through this check.
			if (req.getAttribute("javax.servlet.forward.request_uri") != null) {
				return false;
			}

			String remoteAddress = kerbConfManager.getRemoteIpAddress(req);
			IpRestrictionConfig restrictionCfg = kerbConfManager.getIpRestrictionConfig();
			IpRestrictionFilter restFilter = restrictionCfg.restIpFilter();
			// Finally the client address, as resolved by the configuration manager, must be
			// allowed by the REST IP restriction filter.
			return restFilter.isRemoteAddressEnabled(remoteAddress);
		}
		return false;
	}

	@Override
	public boolean isOAuth(HttpServletRequest req) {
		String azn = req.getHeader("Authorization");
		if (azn != null) {
			// Lower-cased first so the scheme matches in any case. For example, "Bearer abc" and
			// "OAuth x" both return true, and "Basic ..." returns false.
			azn = azn.toLowerCase();
			return azn.startsWith("oauth") || azn.startsWith("bearer");
		}
		return false;
	}

	@Override
	public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
		boolean matching;
		// Compares the request path within the application against the configured forced-SSO URLs
		// and returns true on the first match.
		String internalPath = HttpUrlUtils.getInternalPath(req);
		Set<String> forcedSsoUrls = kerbConfManager.getForcedSsoUrls();
		for (String url : forcedSsoUrls) {
			if (org.apache.commons.lang3.StringUtils.endsWith(url, "*")) {
				url = org.apache.commons.lang3.StringUtils.substringBeforeLast(url, "*");
				matching = org.apache.commons.lang3.StringUtils.startsWith(internalPath, url);
			} else {
				matching = org.apache.commons.lang3.StringUtils.equals(internalPath, url);
			}

			if (matching) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isLoginRequest(HttpServletRequest req) {
		return false;
	}

	@Override
	public boolean isAuthTokenRequest(HttpServletRequest req) {
		return isOAuth(req) || AuthorizationUtil.isBasicAuth(req);
	}

	@Override
	public boolean isPasswordLoginRequest(HttpServletRequest req) {
		// Any non-blank os_password parameter marks a password form login, whatever other
		// parameters the request has.
		return org.apache.commons.lang3.StringUtils.isNotBlank(req.getParameter("os_password"));
	}

	@Override
	public String getLoginRequestUsername(HttpServletRequest req) {
		return null;
	}

	@Override
	public boolean hasRestApi() {
		return hasRestApi;
	}

	@Override
	public boolean isRestApi(String internalPath) {
		// A null path yields false instead of failing.
		return Option.of(internalPath).map(path -> path.startsWith("/rest/")).getOrElse(false);
	}

	@Override
	public boolean shouldTryApiTokenAuthentication(HttpServletRequest req) {
		String internalPath = HttpUrlUtils.getInternalPath(req);
		boolean inAccessUrls = false;
		Set<String> tokenAccessUrls = kerbConfManager.getApiTokenAccessUrls();
		for (String url : tokenAccessUrls) {
			// Access-URL entries are plain prefixes, with no wildcard handling.
			if (org.apache.commons.lang3.StringUtils.startsWith(internalPath, url)) {
				inAccessUrls = true;
				break;
			}
		}
		// API tokens are tried only when they are enabled and a basic auth header is present, and
		// the path is a REST path, a configured token access URL or an extra built-in API request.
		return kerbConfManager.isApiTokensEnabled() && (isRestApi(internalPath)
				|| inAccessUrls
				|| urlInAdditionalBuiltInApiRequest(req))
				&& HttpUrlUtils.requestHasBasicAuthHeader(req);
	}

	@Override
	public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest req) {
		return false;
	}

	@Override
	public boolean shouldRequireCanLogin(HttpServletRequest req) {
		return true;
	}

	@Override
	public boolean isLoggedIn(HttpServletRequest req) {
		// With no existing session, getSession(false) returns null, the filter fails and the
		// result is false; exceptions while reading the session also give false.
		return Try.of(() -> req.getSession(false))
				.filterTry(Objects::nonNull)
				.mapTry(this::isAppLoggedIn)
				.getOrElse(false);
	}

	@Override
	public boolean isRequestFromHostApp(HttpServletRequest request) {
		// Checks login state and the Sec-Fetch-Site, Origin and Referer headers against the base url
		boolean secFetchSiteHeaderMatches = Option.of(request.getHeader("Sec-Fetch-Site"))
				.peek(header -> log.debug("Sec-Fetch-Site header: " + header))
				.map(header -> io.vavr.collection.List.of("same-origin", "same-site", "none").contains(header))
				.peek(contains -> log.debug("Sec-Fetch-Site contains same-origin, same-site or none: " + contains))
				.getOrElse(false);
		// An unparsable base URL leaves the host as "", which no header's host can equal, so only
		// the login check and Sec-Fetch-Site can then succeed.
		String baseUrlHost = Try.of(() -> new URI(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getHost())
				.onSuccess(uri -> log.debug("Base url host: " + uri))
				.getOrElse("");
		// A missing header makes new URI(null) throw, and the Try turns that into false; the same
		// holds for Referer below.
		boolean originHeaderMatches = Try.of(() -> request.getHeader("Origin"))
				.mapTry(header -> baseUrlHost.equals(new URI(header).getHost()))
				.getOrElse(false);
		boolean refererHeaderMatches = Try.of(() -> request.getHeader("Referer"))
				.mapTry(header -> baseUrlHost.equals(new URI(header).getHost()))
				.getOrElse(false);
		// Any one signal is enough: a logged-in session, a matching Origin or Referer host, or a
		// Sec-Fetch-Site value of same-origin, same-site or none.
		return isLoggedIn(request) || originHeaderMatches || refererHeaderMatches || secFetchSiteHeaderMatches;
	}

	/**
	 * Tells whether the request is an internal Atlassian REST request (applinks,
	 * capabilities, gadgets) or an OAuth request.
	 */
	@Override
	public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
		// Option.of(request) makes the path check false for a null request.
		boolean isApplinksPath = Option.of(request)
				.map(HttpUrlUtils::getInternalPath)
				.map(internalPath -> internalPath.startsWith("/rest/applinks")
						|| internalPath.startsWith("/rest/capabilities")
						|| internalPath.startsWith("/rest/gadgets"))
				.getOrElse(false);

		return isApplinksPath || isOAuth(request);
	}

	protected boolean isAppLoggedIn(HttpSession session) {
		// Logged in means Seraph's default authenticator has stored its user attribute in the
		// session.
		return session.getAttribute("seraph_defaultauthenticator_user") != null;
	}

	@Override
	public void invalidateSession(HttpServletResponse res, HttpServletRequest req) {
		// Does nothing when there is no session, because getSession(false) does not create one.
		Option.of(req.getSession(false))
				.peek(HttpSession::invalidate);
	}

	@Override
	public void addAuthenticatedAnonymousBrowsingSession(String username, IdpConfiguration idpConfiguration, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Creates a session if needed and records the identity provider id and the user name,
		// storing "[anonymous]" when the name is null, before redirecting to the application root.
		Option.of(request.getSession(true))
				.peek(authenticatedAnonymousBrowsingSession -> {
					authenticatedAnonymousBrowsingSession.setAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID", idpConfiguration.getId());
					authenticatedAnonymousBrowsingSession.setAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_USER", Option.of(username).getOrElse("[anonymous]"));
				});
		response.sendRedirect(request.getContextPath() + "/");
	}

	@Override
	public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
		return false;
	}

	protected final void metaRefresh(HttpServletResponse resp, String url) throws IOException {
		resp.setContentType("text/html");
		// The URL is HTML-escaped because it is placed inside an attribute value; the delay of 0
		// makes the browser navigate at once.
		resp.getWriter().print("<html><head><meta http-equiv=\"refresh\" content=\"0;URL='" + StringEscapeUtils.escapeHtml(url) + "'\" /></head></html>");
	}

	/**
	 * Treats the named cookie as one-shot: if present, the response deletes it and true is
	 * returned.
	 */
	protected boolean checkTempCookie(HttpServletRequest req, HttpServletResponse res, String cookieName) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					Cookie delCookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, cookieName, cookie.getValue());
					// Max-age 0 with the path set to context path plus "/" tells the browser to
					// drop the cookie; the path must match the one it was set with, or the browser
					// keeps the original.
					delCookie.setMaxAge(0);
					delCookie.setPath(req.getContextPath() + "/");
					res.addCookie(delCookie);
					// Returns at the first cookie with that name, so only one deletion cookie is
					// added.
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Set before redirecting so the redirect response is not cached by the browser or proxies.
		preventCaching(res);

		String os_destination = req.getParameter("os_destination");
		if (os_destination != null) {
			// Absolute destinations go to SafeRedirect as given. Relative ones get a leading slash
			// and the context path, so "secure/Dashboard.jspa" under context "/jira" becomes
			// "/jira/secure/Dashboard.jspa".
			if (os_destination.startsWith("http")) {
				safeRedirect.sendRedirect(os_destination, req, res);
			} else {
				if (!os_destination.startsWith("/")) {
					os_destination = "/" + os_destination;
				}
				safeRedirect.sendRedirect(req.getContextPath() + os_destination, req, res);
			}
		} else {
			// With no destination, the browser is sent back to the same URI, query string
			// included, so it repeats the request now that it is logged in.
			String url = req.getRequestURI();
			String queryString = req.getQueryString();
			if (queryString != null) {
				url = url + "?" + queryString;
			}
			safeRedirect.sendRedirect(url, req, res);
		}
	}

	protected void preventCaching(HttpServletResponse res) {
		res.setHeader("Cache-Control", "private, max-age=0, no-cache");
	}

	@Override
	public CrowdDirectoryService getCrowdDirectoryService() {
		return this.crowdDirectoryService;
	}

	@Override
	public TransactionTemplate getTransactionTemplate() {
		return this.transactionTemplate;
	}

	@Override
	public CrowdService getCrowdService() {
		return this.crowdService;
	}

	@Override
	public ApplicationService getApplicationService() {
		return applicationService;
	}

	@Override
	public DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader() {
		return delegatedInstanceLoader;
	}

	@Override
	public MultipartHttpRequest getMultipartRequest(HttpServletRequest req, long maxSize) throws IOException {
		if (ServletFileUpload.isMultipartContent(req)) {
			// The size limit is set per file through setFileSizeMax; a larger file makes parsing
			// throw FileUploadException, which is rethrown as IOException.
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
			upload.setFileSizeMax(maxSize);

			try {
				final List<FileItem> list = upload.parseRequest(new ServletRequestContext(req));
				// The anonymous subclass answers parameter and file lookups from the parsed items,
				// since the body stream has been consumed by the parser.
				return new MultipartHttpRequest(req) {
					@Override
					public String getParameter(String name) {
						for (FileItem fileItem : list) {
							// Returns the first form field with that name; file fields are ignored
							// here.
							if (fileItem.isFormField() && name.equals(fileItem.getFieldName()))
								return fileItem.getString();
						}

						return null;
					}

					@Override
					public Map<String, String[]> getParameterMap() {
						// Groups repeated form fields by name. For example, fields a=1, a=2 and
						// b=3 give {a: ["1", "2"], b: ["3"]}.
						Map<String, List<String>> params = new HashMap<String, List<String>>();

						for (FileItem fileItem : list) {
							if (fileItem.isFormField()) {
								if (!params.containsKey(fileItem.getFieldName())) {
									params.put(fileItem.getFieldName(), new ArrayList<String>());
								}

								params.get(fileItem.getFieldName()).add(fileItem.getString());
							}
						}

						Map<String, String[]> result = new HashMap<String, String[]>();

						for (String name : params.keySet()) {
							List<String> values = params.get(name);
							result.put(name, values.toArray(new String[values.size()]));
						}

						return result;
					}

					@Override
					public byte[] getFile(String name) {
						for (FileItem fileItem : list) {
							// Returns the bytes of the first file field with that name, or null if
							// there is none.
							if (!fileItem.isFormField() && name.equals(fileItem.getFieldName()))
								return fileItem.get();
						}

						return null;
					}

					@Override
					public String getFilename(String name) {
						for (FileItem fileItem : list) {
							if (!fileItem.isFormField() && name.equals(fileItem.getFieldName()))
								return fileItem.getName();
						}

						return null;
					}
				};
			} catch (FileUploadException e) {
				throw new IOException(e);
			}

		} else {
			// For a non-multipart request, parameter access uses the MultipartHttpRequest
			// defaults, while any file lookup throws IllegalStateException.
			return new MultipartHttpRequest(req) {
				@Override
				public byte[] getFile(String name) {
					throw new IllegalStateException("Not a multipart request");
				}

				@Override
				public String getFilename(String name) {
					throw new IllegalStateException("Not a multipart request");
				}
			};
		}
	}

	@Override
	public DirectoryManager getDirectoryManager() {
		return directoryManager;
	}

	@Override
	public boolean isPublicAccessEnabled() {
		return false;
	}

	@Override
	public boolean isUserInGroup(String username, String group) {
		return getCrowdService().isUserMemberOfGroup(username, group);
	}

	@Override
	public boolean isUserInRequiredGroups(String username) {
		Set<String> requiredGroups = kerbConfManager.getRequiredGroups();
		// An empty required-groups setting lets every user through.
		if (requiredGroups.isEmpty()) {
			return true;
		}
		// Membership in any one required group is enough.
		return requiredGroups.stream()
				.anyMatch(group -> isUserInGroup(username, group));
	}

	@Override
	public boolean isExistingGroup(String groupName) {
		return getCrowdService().getGroup(groupName) != null;
	}

	@Override
	public void addGroup(String groupName) {
		try {
			// CrowdService.addGroup takes a Group, so a minimal anonymous Group is built that
			// carries only the name and orders groups by name.
			getCrowdService().addGroup(new com.atlassian.crowd.embedded.api.Group() {
				@Override
				public String getName() {
					return groupName;
				}

				@Override
				public int compareTo(com.atlassian.crowd.embedded.api.Group group) {
					return groupName.compareTo(group.getName());
				}
			});
		} catch (com.atlassian.crowd.exception.embedded.InvalidGroupException e) {
			// Creation failures are logged, not thrown, so callers should check isExistingGroup
			// when they need the group to exist.
			log.error("Unable to create group: " + groupName, e);
		} catch (OperationNotPermittedException e) {
			log.error("Not enough rights to create group: " + groupName, e);
		}
	}

	/**
	 * Removes the user from every group they belong to in writable, active internal directories
	 * whose name is not in groupsFromIdp. Returns true when at least one directory search failed,
	 * and false otherwise.
	 */
	@Override
	public boolean removeNonIdpGroupsFromUser(Principal principal, Set<String> groupsFromIdp) {
		boolean failing = false;

		// Asks for the names of all groups that contain the user, starting at the first result.
		MembershipQuery<String> membershipQuery = QueryBuilder
				.queryFor(String.class, EntityDescriptor.group())
				.parentsOf(EntityDescriptor.user())
				.withName(principal.getName())
				.startingAt(0)
				.returningAtMost(-1);

		for (Directory directory : getCrowdDirectoryService().findAllDirectories()) {
			if (isWritableAndActive(directory) && directory.getType() == DirectoryType.INTERNAL) {
				try {
					// Nested relationships are searched, so groups the user belongs to only
					// through another group are found as well.
					List<String> userCurrentGroups = getDirectoryManager().searchNestedGroupRelationships(directory.getId(), membershipQuery);

					for (String userGroup : userCurrentGroups) {
						if (!groupsFromIdp.contains(userGroup)) {
							// The result of the removal is not checked; failures are logged inside
							// removeUserFromGroup.
							this.removeUserFromGroup(principal, userGroup);
						}
					}

				} catch (DirectoryNotFoundException e) {
					log.error("Directory not found during group search", e);
					failing = true;
				} catch (OperationFailedException e) {
					log.error("Operation failed during group search", e);
					failing = true;
				}
			}
		}
		return failing;
	}

	@Override
	public boolean addUserToGroup(Principal principal, String groupName) {
		try {
			com.atlassian.crowd.embedded.api.User user = crowdService.getUser(principal.getName());
			com.atlassian.crowd.embedded.api.Group group = crowdService.getGroup(groupName);
			// Returns false without changing anything when either the user or the group cannot be
			// found.
			if(user == null || group == null) {
				return false;
			}

			getCrowdService().addUserToGroup(user, group);
			return true;
		} catch (Exception e) {
			log.error(String.format("Failed to add user '%s' to group '%s'."
							+ " This is typically because the user and group are both in a read-only directory.",
					principal.getName(), groupName), e);
			return false;
		}
	}

	@Override
	public boolean removeUserFromGroup(Principal principal, String groupName) {
		try {
			com.atlassian.crowd.embedded.api.User user = crowdService.getUser(principal.getName());
			com.atlassian.crowd.embedded.api.Group group = crowdService.getGroup(groupName);
			// As in addUserToGroup, a missing user or group gives false; any exception is logged
			// and also gives false.
			if(user == null || group == null) {
				return false;
			}

			getCrowdService().removeUserFromGroup(user, group);
			return true;
		} catch (Exception e) {
			log.error(String.format("Failed removing user '%s' to group '%s'",
					principal.getName(), groupName), e);
			return false;
		}
	}

	@Override
	public String hasNonStandardAuthenticator() {
		// Returns the configured Seraph authenticator's class name when it differs from the
		// standard one. It returns null when they match or when no standard name is defined, which
		// is always the case with the default getStandardAuthenticatorClassName here.
		String standardAuthenticatorClass = getStandardAuthenticatorClassName();
		if (standardAuthenticatorClass == null) {
			return null;
		}

		Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
		if (!authenticator.getClass().getName().equals(standardAuthenticatorClass)) {
			return authenticator.getClass().getName();
		} else {
			return null;
		}
	}

	@Override
	public String getStandardAuthenticatorClassName() {
		return null;
	}

	@Override
	public void publishUserAuthenticatedEvent(Principal user) {
		// Looks up the user's directory and the current application, then loads the full user
		// through DirectoryManager, because UserAuthenticatedEvent needs the directory, the
		// application and the user.
		com.atlassian.crowd.embedded.api.User crowdServiceUser = getCrowdService().getUser(user.getName());
		Directory directory = getCrowdDirectoryService().findDirectoryById(crowdServiceUser.getDirectoryId());
		Application application = ComponentLocator.getComponent(ApplicationFactory.class).getApplication();
		DirectoryManager manager = ComponentLocator.getComponent(DirectoryManager.class);
		User userByName = null;
		try {
			// Lookup failures are logged, and the event is not published in those cases.
			userByName = manager.findUserByName(directory.getId(), user.getName());
			eventPublisher.publish(new UserAuthenticatedEvent(this, directory, application, userByName));
		} catch (DirectoryNotFoundException e) {
			log.error("Directory not found", e);
		} catch (UserNotFoundException e) {
			log.error("User not found", e);
		} catch (OperationFailedException e) {
			log.error("Operation failed", e);
		}
	}

	@Override
	public Optional<Directory> findJitDirectory(Optional<Long> directoryId) {
		// With no id, the default JIT directory is chosen. With an id that matches no directory,
		// the result is empty, with no fallback to the default.
		if(!directoryId.isPresent()) {
			return this.getDefaultJitDirectory();
		}
		for(Directory directory : getCrowdDirectoryService().findAllDirectories()) {
			if(directory.getId().equals(directoryId.get())) {
				return Optional.of(directory);
			}
		}

		return Optional.empty();
	}

	/**
	 * Gives a logged-in request a new session while keeping its attributes, following Seraph's
	 * settings: it acts only when invalidate-on-login is on, and leaves out attribute names on the
	 * exclude list.
	 */
	protected void seraphLikeInvalidateSession(HttpServletRequest httpServletRequest) {
		HttpSession session = httpServletRequest.getSession(false);

		SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
		if (!securityConfig.isInvalidateSessionOnLogin()) return;

		List<String> excludeList = securityConfig.getInvalidateSessionExcludeList();
		// A brand-new session, or no session, is left alone, since there is nothing to carry over.
		if (session != null && !session.isNew()) {
			// Store the session attributes temporarily
			Map<String, Object> sessionContents = new HashMap<>();
			Enumeration<String> attributes = session.getAttributeNames();
			while (attributes.hasMoreElements()) {
				String name = attributes.nextElement();
				if (!excludeList.contains(name)) {
					sessionContents.put(name, session.getAttribute(name));
				}
			}

			// Invalidate the current session, and build it again with the session attributes.
			try {
				// The attributes were copied beforehand because invalidate clears them;
				// getSession(true) then creates the new session, which gets a new id.
				session.invalidate();
				HttpSession newSession = httpServletRequest.getSession(true);
				for (Map.Entry<String, Object> entry : sessionContents.entrySet()) {
					newSession.setAttribute(entry.getKey(), entry.getValue());
				}
			} catch (IllegalStateException e) {
				// already invalidated
				log.warn("Couldn't invalidate for request because " + e.getMessage());
			}
		}
	}

	@Override
	public boolean shouldDisableHardRedirect(HttpServletRequest req) {
		String samlRedirectTarget = getRedirectTarget(req);
		// Hard redirect is disabled by a noautosso parameter, by "noautosso" anywhere in the
		// computed redirect target, or by any condition of shouldDisableRedirect.
		return req.getParameter("noautosso") != null || (samlRedirectTarget != null && samlRedirectTarget.contains("noautosso")) || shouldDisableRedirect(req);
	}

	@Override
	public boolean shouldDisableRedirect(HttpServletRequest req) {
		// The same check as above for "noredirectsso"; Option handles a null redirect target.
		return req.getParameter("noredirectsso") != null ||
				Option.of(getRedirectTarget(req))
						.map(redirectTarget -> redirectTarget.contains("noredirectsso"))
						.getOrElse(false);
	}

	@Override
	public boolean canLogin(Principal user, HttpServletRequest request) {
		return authenticationController.canLogin(user, request);
	}

	@Override
	public boolean supportsRemoveAllRememberMeTokens() {
		return false;
	}

	@Override
	public void removeAllRememberMeTokens() {
		// Always throws here; callers must check supportsRemoveAllRememberMeTokens, which is false
		// in this class.
		throw new RuntimeException("Not implemented for " + applicationProperties.getDisplayName() + ", check supportsRemoveAllRememberMeTokens before calling this method!");
	}

	@Override
	public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
		log.debug("Remember me functionality is not implemented for this product");
	}

	@Override
	public boolean canAddUser() {
		// True as soon as one directory passes isWritableAndActive.
		for(Directory directory : getCrowdDirectoryService().findAllDirectories()) {
			if(isWritableAndActive(directory)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isWritableAndActive(Directory directory) {
		// Writable here means the directory is active, of type INTERNAL, DELEGATING or CROWD, and
		// allows CREATE_USER.
		return  directory.isActive() &&
			(directory.getType() == DirectoryType.INTERNAL ||
			directory.getType() == DirectoryType.DELEGATING ||
			directory.getType() == DirectoryType.CROWD) &&
			directory.getAllowedOperations().contains(OperationType.CREATE_USER);
	}

	@Override
	public Set<Directory> getWritableUserDirectories() {
		Set<Directory> directories = new HashSet<Directory>();
		for(Directory directory : getCrowdDirectoryService().findAllDirectories()) {
			if(isWritableAndActive(directory)) {
				directories.add(directory);
			}
		}

		return directories;
	}

	@Override
	public Optional<Directory> getDefaultJitDirectory() {
		// Only INTERNAL directories qualify. When several do, HashSet iteration order decides
		// which is returned, not the order from findAllDirectories.
		Set<Directory> directories = new HashSet<Directory>();
		for(Directory directory : getCrowdDirectoryService().findAllDirectories()) {
			if(isWritableAndActive(directory) &&
					directory.getType() == DirectoryType.INTERNAL){
				directories.add(directory);
			}
		}

		if (directories.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(directories.iterator().next());
	}

	@Override
	public Directory getDirectoryForUser(String username) {
		// Returns null when the user is not known to CrowdService.
		com.atlassian.crowd.embedded.api.User user = getCrowdService().getUser(username);
		if(user != null) {
			return getCrowdDirectoryService().findDirectoryById(user.getDirectoryId());
		}

		return null;
	}

	@Override
	public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups) {
		try {
			// New users are active, carry the JIT marker attribute and get
			// PasswordCredential.NONE; they are added through DirectoryManager into the given
			// directory.
			final UserTemplateWithAttributes template = new UserTemplateWithAttributes(username, directory.getId());
			template.setDisplayName(fullName);
			template.setEmailAddress(email);
			template.setActive(true);
			template.setAttribute(KSSO_SAML_JIT, "true");

			final UserWithAttributes u = getDirectoryManager().addUser(directory.getId(), template, PasswordCredential.NONE);

			// Group names that do not exist are skipped silently.
			for (String groupName : groups) {
				com.atlassian.crowd.embedded.api.Group group = getCrowdService().getGroup(groupName);
				if (group != null) {
					getCrowdService().addUserToGroup(u, group);
				}

			}

			log.info("Successfully added new user " + username + " to directory " + directory.getName());

		} catch (UserAlreadyExistsException e) {
			// An existing user is only logged, so the call returns normally without touching that
			// user's details or groups.
			log.warn("Was unable to create user " + username + " with just-in-time provisioning because the user already exist locally. Make sure your user directires are synchronized. ");
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method keeps an unchecked signature; runtime
			// exceptions pass through unchanged above.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void updateUser(Directory directory, String username, String fullName, String email, boolean isActive) {
		try {
			// The template is built from scratch with only the name, display name, email and
			// active flag, and these are written through CrowdService.
			final UserTemplateWithAttributes template = new UserTemplateWithAttributes(username, directory.getId());
			template.setDisplayName(fullName);
			template.setEmailAddress(email);
			template.setActive(isActive);
			crowdService.updateUser(template);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String normalizeUsername(String username) {
		return username;
	}

	@Override
	public boolean isSMTPSupported() {
		return true;
	}

	@Override
	public boolean isSMTPEnabled() {
		MailServerManager serverManager = MailFactory.getServerManager();
		// SMTP counts as enabled only when a default SMTP server is defined in the mail server
		// manager.
		return serverManager.isDefaultSMTPMailServerDefined();
	}

	@Override
	public void sendEmail(String recipient, String subject, String body) {
		Email email = new Email(recipient);
		email.setSubject(subject);
		email.setBody(body);

		try {
			MailFactory.getServerManager().getDefaultSMTPMailServer().send(email);
		} catch (MailException e) {
			// Mail failures are rethrown unchecked, so callers see sending errors as
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getRedirectTarget(HttpServletRequest req) {
		String osDestination = req.getParameter("os_destination");
		if (osDestination != null) {
			// Local destinations are turned into paths under the context path, so "/browse/X"
			// under context "/jira" becomes "/jira/browse/X"; other destinations are returned
			// unchanged.
			if (safeRedirect.isLocal(osDestination)) {
				if (!osDestination.startsWith("/")) {
					osDestination = "/" + osDestination;
				}

				return req.getContextPath() + osDestination;
			} else {
				return osDestination;
			}
		}

		return null;
	}

	@Override
	public File getHomeDirectory() {
		// Kerberos files live in a "kerberos" subdirectory of the application home.
		return new File(applicationProperties.getHomeDirectory(), "kerberos");
	}

	@Override
	public boolean isRestApiExcluded(String r) {
		// Each configured excluded path is appended directly to "/rest" with no separator added,
		// so an entry "/api/2" matches "/rest/api/2/issue" and also "/rest/api/2x".
		String basePath = "/rest";
		if (r.startsWith(basePath)) {
			for (String path : kerbConfManager.getRestExcludedPaths()) {
				if (r.startsWith(basePath + path)) {
					return true;
				}
			}
		}
		return false;
	}

	boolean isForwarded(HttpServletRequest req) {
		return req.getAttribute("javax.servlet.forward.request_uri") != null;
	}

	boolean shouldDispatchToLoginPage() {
		// Since && binds tighter than ||, this reads: no keytab and preemptive auth on, or a
		// keytab and send-to-login on.
		return !kerbConfManager.isKeytabConfigured() && kerbConfManager.isPreemptiveAuthEnabled() ||
				kerbConfManager.isKeytabConfigured() && kerbConfManager.isSendToLoginEnabled();
	}

	@Override
	public boolean shouldCheckUserAccess() {
		return false;
	}

	@Override
	public boolean isSyncDirCompatible() {
		return true;
	}

	@Override
	public boolean isScimRequest(HttpServletRequest req) {
		String internalPath = HttpUrlUtils.getInternalPath(req);
		// SCIM is recognised under the root "/scim/" path and under the plugin servlet path; a
		// null internal path gives false.
		return Option.of(internalPath)
				.map(path -> path.startsWith("/scim/") || path.startsWith("/plugins/servlet/ksso/scim/"))
				.getOrElse(false);
	}

	private boolean isHasRestApi() {
		return hasRestApi;
	}

	@Override
	public JSONObject asJson() {
		// ISO-8601 timestamp with milliseconds and zone offset, used for the build date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

		JSONObject json = new JSONObject();

		JSONObject restAPIObj = new JSONObject();
		restAPIObj.put("has.rest.api", this.isHasRestApi());
		json.put("rest.api", restAPIObj);

		JSONObject environmentObj = new JSONObject();
		JSONObject javaObj = new JSONObject();
		// Collects a diagnostics snapshot of the JVM, operating system, application properties and
		// Crowd capabilities into one JSON object.
		javaObj.put("jvm.time.zone", TimeZone.getDefault().getDisplayName());
		javaObj.put("version", System.getProperty("java.version"));
		javaObj.put("class.path", System.getProperty("java.class.path"));
		javaObj.put("home", System.getProperty("java.home"));
		javaObj.put("vendor", System.getProperty("java.vendor"));
		environmentObj.put("java", javaObj);
		JSONObject osObj = new JSONObject();
		osObj.put("arch", System.getProperty("os.arch"));
		osObj.put("name", System.getProperty("os.name"));
		osObj.put("version", System.getProperty("os.version"));
		environmentObj.put("os", osObj);
		json.put("environment", environmentObj);

		JSONObject appPropsObj = new JSONObject();
		appPropsObj.put("display.name", applicationProperties.getDisplayName());
		appPropsObj.put("version", applicationProperties.getVersion());
		appPropsObj.put("base.url", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
		appPropsObj.put("platform.id", applicationProperties.getPlatformId());
		JSONObject buildObj = new JSONObject();
		buildObj.put("date", dateFormat.format(applicationProperties.getBuildDate()));
		buildObj.put("number", applicationProperties.getBuildNumber());
		appPropsObj.put("build", buildObj);
		// A null home directory is reported as an empty string instead of being left out.
		appPropsObj.put("home.directory.path", Option.of(applicationProperties.getHomeDirectory()).map(File::getAbsolutePath).getOrElse(""));
		json.put("application.properties", appPropsObj);

		JSONObject crowdServiceObj = new JSONObject();
		// Reports whether CrowdService lets newly created users reset their password.
		crowdServiceObj.put("can.new.user.reset.password", crowdService.getCapabilitiesForNewUsers().canResetPassword());
		json.put("crowd.service", crowdServiceObj);

		return json;
	}

	@Override
	public boolean isJiraCrowdRequest(HttpServletRequest req) {
		return false;
	}
}
