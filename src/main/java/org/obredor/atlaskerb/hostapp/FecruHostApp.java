/*
 * Adapts the shared behaviour of DefaultHostApp to FishEye/Crucible. It registers the product
 * paths that get preemptive authentication, sorts requests into login, REST and mapped ones, and
 * finishes a Kerberos login by notifying the SAL authentication listener and redirecting back.
 * Login state is shared through the "feuser" attribute: authenticateWithProduct copies it from the
 * request into the session, and isAppLoggedIn reads it there. The redirect target comes from the
 * origUrl parameter or the login servlet's session attribute, and both dispatchToLogin and
 * shouldLoginManually use it. Mail, group membership and permission checks go to product services
 * fetched from ComponentLocator in the constructor.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crucible.spi.services.GlobalPermissionService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.GroupName;
import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.spi.services.MailService;
import com.atlassian.fisheye.user.permissions.GlobalPermissionType;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.cenqua.fisheye.user.GroupMembershipManager;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private; HostAppFactory creates it when the platform id is "fisheye".
 */
class FecruHostApp extends DefaultHostApp {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final MailService mailService;
	private final GlobalPermissionService globalPermissionService;
	private final GroupMembershipManager groupMembershipManager;

	public FecruHostApp(TransactionTemplate transactionTemplate,
			ApplicationProperties applicationProperties, AuthenticationListener authenticationListener,
            EventPublisher eventPublisher, AuthenticationController authenticationController,
            CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, SafeRedirect safeRedirect,
            KerbConfManager kerbConfManager) {
		super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
				authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);

		preemptivePathMappings.add("/cru");
		preemptivePathMappings.add("/cru/*");
		preemptivePathMappings.add("/projects");
		preemptivePathMappings.add("/projects/*");
		preemptivePathMappings.add("/browse");
		preemptivePathMappings.add("/browse/*");
		preemptivePathMappings.add("/changelog");
		preemptivePathMappings.add("/users");
		preemptivePathMappings.add("/user/*");

		// These services are looked up through SAL's ComponentLocator rather than injected, so
		// they are resolved once, when the factory builds this object; the casts only narrow the
		// returned type.
		mailService = (MailService) ComponentLocator.getComponent(MailService.class);
		globalPermissionService = ComponentLocator.getComponent(GlobalPermissionService.class);
		groupMembershipManager = (GroupMembershipManager) ComponentLocator.getComponent(GroupMembershipManager.class);
	}

	public boolean addUserToGroup(Principal user, String groupName) {
		// Returns the manager's own result; the group name string is wrapped as a GroupName, and
		// the principal's name is used as the user key.
		return groupMembershipManager.tryAddUserToGroup(GroupName.create(groupName), user.getName());
	}

	public boolean removeUserFromGroup(Principal user, String groupName) {
		// Any exception from the manager becomes false, so callers only ever see success or
		// failure, never the cause.
		try {
			groupMembershipManager.removeUserFromGroup(GroupName.create(groupName), user.getName());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl) {
		// These are prefix checks, so "/login", "/login?..." and the internal login JSP that
		// requests are forwarded to all count as pages showing a login form.
		return isMainLoginPage(requestUrl) || requestUrl.startsWith("/WEB-INF/jsp/login.jsp");
	}

	public boolean isMainLoginPage(String requestUrl) {
		return requestUrl.startsWith(getLoginPage());
	}

	public String getLoginPage() {
		return "/login";
	}

	public String getLogoutPage() {
		return "/logout";
	}

	public int getDefaultApiServerPort() {
		return 5505;
	}

	public boolean canLogin(Principal user, HttpServletRequest request) {
		// The user must have Crucible or FishEye user permission.
		String username = user.getName();
		return globalPermissionService.hasUserPermissions(username, GlobalPermissionType.CRUCIBLE_USER)
				|| globalPermissionService.hasUserPermissions(username, GlobalPermissionType.FISHEYE_USER);
	}

	public boolean isProductMatch(String product) {
		// Only the exact, case-sensitive string "fecru" matches.
		return "fecru".equals(product);
	}

	public String getUserManagerLink() {
		return "/admin/userAdd-default.do";
	}

	public boolean isRequestMapped(HttpServletRequest req, String requestUrl) {
		// For forwarded requests, only the login page and the product root are mapped.
		String forwardedUri = (String) req.getAttribute("javax.servlet.forward.request_uri");
		// The container sets this attribute only on forwarded requests. Example: with context
		// "/fecru", a request forwarded from "/fecru/" is mapped, while a request that was not
		// forwarded is mapped only when requestUrl is exactly "/".
		if (forwardedUri != null)
			return req.getRequestURI().endsWith("/WEB-INF/jsp/login.jsp")
					|| forwardedUri.equals(req.getContextPath() + "/");
		else
			return requestUrl.equals("/");
	}

	public boolean isPreemptiveRequestMapped(HttpServletRequest req) {

		/*
		 * A forwarded request is known to be for the product if it begins with a
		 * product specific path. Requests that are not forwarded are not mapped.
		 */

		String path = (String) req.getAttribute("javax.servlet.forward.request_uri");
		if (path != null) {

			// Strips the context path so the comparisons below do not depend on where the app is
			// deployed; e.g. "/fecru/cru/CR-1" with context "/fecru" becomes "/cru/CR-1", which
			// matches the "/cru/" prefix.
			path = path.substring(req.getContextPath().length());
			// The superclass result is ORed in, so its mappings also apply to forwarded requests.
			return super.isPreemptiveRequestMapped(req) || 
					path.equals("/cru") || path.startsWith("/cru/") || 
					path.equals("/projects") || path.startsWith("/project/") || 
					path.equals("/browse") || path.startsWith("/browse/") ||
					path.equals("/changelog") || path.equals("/users") || path.startsWith("/user/");
		} else {
			// Direct, non-forwarded requests never get preemptive authentication here.
			return false;
		}
	}

	public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
			throws IOException, ServletException {

		// Computed before the branch, but used only in the meta-refresh URL.
		String returnUrl = getRedirectTarget(req);
		if (req.getQueryString() == null) {

			/*
			 * A request without parameters is likely a page request, so a meta
			 * refresh to the login page is sent instead of a normal redirect.
			 */
			metaRefresh(resp, req.getContextPath() + "/login?origUrl=" + HttpUrlUtils.urlEncode(returnUrl));
		} else {
			// Requests that carry a query string go down the chain unchanged and get no login
			// dispatch.
			chain.doFilter(req, resp);
		}
	}

	public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
		// Notify the authentication listener and store the FishEye user in the session.
		authenticationListener.authenticationSuccess(new Authenticator.Result.Success(user), req, res);
		// Copies the request attribute into the session so that isAppLoggedIn sees the user on
		// later requests; under the Servlet API, setting a null value removes the attribute.
		req.getSession().setAttribute("feuser", req.getAttribute("feuser"));
		return user;
	}

	public boolean isLoginRequest(HttpServletRequest req) {
		// Exact match against the URI, which excludes the query string: with context "/fecru",
		// "/fecru/login" matches but "/fecru/login/" does not.
		return (req.getContextPath() + "/login").equals(req.getRequestURI());
	}     

	public boolean isPasswordLoginRequest(HttpServletRequest req) {
		// Either a normal or an admin password field makes this a password login; empty or
		// whitespace-only values are ignored.
		return StringUtils.isNotBlank(req.getParameter("password")) || StringUtils.isNotBlank(req.getParameter("adminPassword"));
	}

	public String getLoginRequestUsername(HttpServletRequest req) {
		return req.getParameter("username");
	}
	@Override
	public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {

		String reqUrl = (String) req.getAttribute("javax.servlet.forward.request_uri");
		if (reqUrl == null)
			return false;

		// True only when the request was forwarded from the login URL and neither an origUrl
		// parameter nor a stored original URL exists, that is, when the login page was opened
		// directly.
		return ((req.getContextPath() + "/login").equals(reqUrl) && getRedirectTarget(req) == null);
	}

	@Override
	protected boolean isAppLoggedIn(HttpSession session) {
		// Pairs with authenticateWithProduct, which stores this attribute.
		return (session.getAttribute("feuser") != null);
	}
	
	@Override
	public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain)
			throws IOException {
		preventCaching(res);

		String origUrl = req.getParameter("origUrl");
		if (origUrl != null) {
			// An explicit origUrl takes priority and goes through SafeRedirect rather than a plain
			// sendRedirect.
			safeRedirect.sendRedirect(origUrl, req, res);
		} else {
			// Otherwise the user goes back to the forward source if there is one, else to the
			// current URI, with this request's query string appended; e.g. "/fecru/browse" and
			// query "r=2" give "/fecru/browse?r=2".
			String url = (String) req.getAttribute("javax.servlet.forward.request_uri");
			if (url == null)
				url = req.getRequestURI();
			
			if (url != null) {

				String queryString = req.getQueryString();
				if (queryString != null) {
					url += "?" + queryString;
				}

				res.sendRedirect(url);
			} else
				res.sendRedirect(req.getContextPath() + "/");
		}
	}

	public String getRedirectTarget(HttpServletRequest req) {

		// The request parameter takes precedence, and the attribute stored under the login
		// servlet's key is the fallback; the method returns null when neither exists.
		String returnUrl = req.getParameter("origUrl");
		if (returnUrl == null) {
			if (req.getSession() != null) {
				returnUrl = (String) req.getSession().getAttribute("com.cenqua.fisheye.web.LoginServlet.ORIG_URL");
			}
		}

		return returnUrl;
	}

	public boolean isSMTPSupported() {
		// Always reports support; whether mail can actually be sent is answered by isSMTPEnabled
		// from the mail service's configuration.
		return true;
	}
	
	public boolean isSMTPEnabled() {
		return mailService.isConfigured();
	}

	public void sendEmail(String recipient, String subject, String body) {
		// Builds a plain-text message with a single recipient; errors from the mail service are
		// not caught here.
		final MailMessageData message = new MailMessageData();
		message.addRecipient(recipient);
		message.setSubject(subject);
		message.setBodyText("text/plain", body);
		mailService.sendMessage(message);
	}

	@Override
	public boolean isRestApi(String internalPath) {
		// A null path becomes an empty Option and yields false; otherwise any of the three REST
		// prefixes matches, e.g. "/rest/api/1" is true.
		return Option.of(internalPath)
				.map(path -> path.startsWith("/rest-service-fecru/") ||
						path.startsWith("/rest-service/") ||
						path.startsWith("/rest/"))
				.getOrElse(false);
	}

	@Override
	public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
		// A null request or a non-REST path gives false; a REST path counts as internal only when
		// it contains "applinks" somewhere.
		return 
			Option.of(request)
				.map(HttpUrlUtils::getInternalPath)
				.filter(this::isRestApi)
				.map(internalPath -> internalPath.contains("applinks"))
				.getOrElse(false);
	}

	@Override
	public List<String> getUserProfileKeys() {
		// Profile sync is not supported for this product: there are no keys, values read as empty
		// strings, writes are ignored, and setting a picture throws.
		return List.empty();
	}

	@Override
	public void setUserProfileValue(String username, String key, String value) {
		// This is a noop.
	}

	@Override
	public String getUserProfileValue(String username, String key) {
		return "";
	}

	@Override
	public void setUserProfilePicture(String username, String url) {
		throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
	}
}
