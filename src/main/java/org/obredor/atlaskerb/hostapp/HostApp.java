/*
 * Declares the contract between the authentication plugin and the product it runs in. It covers
 * request classification (mapped, preemptive, REST, login), the login flow, directory and user
 * management, group membership, mail and profile data. HostAppFactory picks one implementation per
 * platform and hands it out; FecruHostApp, built on DefaultHostApp, is the FishEye/Crucible one.
 * Callers work only through this interface, so every difference between products has to be
 * expressed through these methods.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DelegatedAuthenticationDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public interface HostApp extends DebugInfo {

	boolean isRequestMapped(HttpServletRequest req, String requestUrl);

	boolean isRESTRequestMapped(HttpServletRequest req, String requestUrl);

	/**
	 * FecruHostApp maps only forwarded requests whose path starts with a product path; all other
	 * requests return false.
	 */
	boolean isPreemptiveRequestMapped(HttpServletRequest req);

	boolean isAuthTokenRequest(HttpServletRequest req);

	/**
	 * Login detection is split in two: this method checks the URL, and isPasswordLoginRequest
	 * checks for submitted password fields, so a login URL without a password is not a password
	 * login.
	 */
	boolean isLoginRequest(HttpServletRequest req);
	
	boolean isPasswordLoginRequest(HttpServletRequest req);
	
	Option<String> getAnonymousBrowsingSettingsUrl();

	boolean isLoggedIn(HttpServletRequest req);

	boolean isOAuth(HttpServletRequest req);
	
	boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl);

	boolean isMainLoginPage(String requestUrl);

	void addAuthenticatedAnonymousBrowsingSession(String name, IdpConfiguration idpConfiguration, HttpServletRequest req, HttpServletResponse res) throws IOException;

	boolean isAlwaysSyncGroups(Directory remoteDirectory);

	boolean isSyncGroupsOnFirstCreated(Directory remoteDirectory);

	/**
	 * FecruHostApp returns true only for a forwarded login page that has no redirect target.
	 */
	boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res);

	/**
	 * May either write the response or pass the request along the chain; FecruHostApp chooses by
	 * whether a query string is present.
	 */
	void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException;

	boolean shouldRequireCanLogin(HttpServletRequest req);

	/**
	 * Returns the principal the product now treats as logged in; FecruHostApp returns the input
	 * unchanged after recording the login.
	 */
	Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user);

	/**
	 * Runs after a successful Kerberos login to send the user on; FecruHostApp ends every path
	 * with a redirect.
	 */
	void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException;

	boolean isProductMatch(String product);

	CrowdDirectoryService getCrowdDirectoryService();

	TransactionTemplate getTransactionTemplate();

	CrowdService getCrowdService();

	ApplicationService getApplicationService();

	DelegatedAuthenticationDirectoryInstanceLoader getDelegatedInstanceLoader();

	/**
	 * Paths that get preemptive authentication; FecruHostApp adds its product paths to this list
	 * in its constructor.
	 */
	List<String> getPreemptivePathMappings();

	/**
	 * Returns a multipart request with support for localization 
	 * and memory limitations for copying file streams.
	 * 
	 * @param req the request
	 * @param sizeThreshold
	 *            the size threshold of a file
	 *          
	 * @return a {@link MultipartHttpRequest} 
	 * @throws IOException
	 */
	MultipartHttpRequest getMultipartRequest(HttpServletRequest req, long sizeThreshold) throws IOException;
	
	DirectoryManager getDirectoryManager();

	boolean isPublicAccessEnabled();

	String hasNonStandardAuthenticator();

	String getStandardAuthenticatorClassName();

	void publishUserAuthenticatedEvent(Principal userPrincipal);

	boolean hasRestApi();

	boolean canLogin(Principal user, HttpServletRequest request);

	String getLoginRequestUsername(HttpServletRequest req);

	String getUserManagerLink();

	boolean supportsRemoveAllRememberMeTokens();

	void removeAllRememberMeTokens();

	void setRememberMeCookie(HttpServletRequest req, HttpServletResponse res, String username);

	boolean canAddUser();

	boolean isWritableAndActive(Directory dir);

	Set<Directory> getWritableUserDirectories();

	Optional<Directory> getDefaultJitDirectory();

	Directory getDirectoryForUser(String username);

	void addUser(Directory jitDirectory, String username, String fullname, String email, Set<String> groups);

	void updateUser(Directory jitDirectory, String username, String fullname, String email, boolean active);

    String normalizeUsername(String username);

	boolean isSMTPSupported();
	
	boolean isSMTPEnabled();

	void sendEmail(String recipient, String subject, String body);

	/**
	 * May return null when no target is known, as FecruHostApp does; FecruHostApp's
	 * shouldLoginManually relies on that null.
	 */
	String getRedirectTarget(HttpServletRequest req);

	/**
	 * HostAppFactory registers this method with KerbConfManager as the home directory resolver.
	 */
	File getHomeDirectory();

	/**
	 * Both methods report success as a boolean instead of throwing; FecruHostApp turns any
	 * exception during removal into false.
	 */
	boolean addUserToGroup(Principal user, String groupName);
	
	boolean removeUserFromGroup(Principal user, String groupName);

	boolean isUserInGroup(String username, String groupName);

	boolean isUserInRequiredGroups(String username);
	
	boolean isExistingGroup(String requiredGroup);

	boolean shouldDisableHardRedirect(HttpServletRequest req);

	boolean shouldDisableRedirect(HttpServletRequest req);

	/**
	 * Relative to the context path; FecruHostApp uses "/login" and "/logout".
	 */
	String getLoginPage();

	String getLogoutPage();

	int getDefaultApiServerPort();

	void optionallyUpdateUserFromRemoteDirectory(String username, Directory dir, boolean alwaysSyncGroups) throws OperationFailedException, UserNotFoundException, InactiveAccountException;

	boolean createDelegatedUser(Directory dir, String username);

	void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory ldap) throws UserNotFoundException, OperationFailedException;

	void optionallyUpdateDelegatedUser(Directory dir, User user);

	void optionallyAddCrowdGroups(User user);

	String optionallyDecryptLdapPassword(String password);

	/**
	 * Maps a caching directory to the remote directory that holds the real data;
	 * FecruRemoteUserUpdater reads users from it to refresh the cache.
	 */
	RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory dbCachingDir);

	boolean setDefaultGroups(Principal user, Directory directory);

	/**
	 * Takes an internal path without the context path; FecruHostApp returns false for null.
	 */
	boolean isRestApi(String internalPath);

	boolean isRestApiExcluded(String url);

	boolean isRequestFromHostApp(HttpServletRequest req);

	boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest req);

	boolean shouldTryApiTokenAuthentication(HttpServletRequest req);

	boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest req);

	void invalidateSession(HttpServletResponse res, HttpServletRequest req);

	Optional<Directory> findJitDirectory(Optional<Long> directoryId);

	boolean shouldCheckUserAccess();

	boolean removeNonIdpGroupsFromUser(Principal user, Set<String> groups);

	void addGroup(String name);

	boolean isSyncDirCompatible();

	boolean isScimRequest(HttpServletRequest req);

	/**
	 * Uses a vavr List, unlike the java.util.List elsewhere in this interface; an empty list means
	 * the product offers no profile keys.
	 */
	io.vavr.collection.List<String> getUserProfileKeys();

	String getUserProfileValue(String username, String key);

	void setUserProfileValue(String username, String key, String value);

	/**
	 * Not all products support profile pictures in our way of implementing.
	 * So this is an optional action to perform.
	 * 
	 * @param username
	 * @param url
	 */
	@Deprecated
	void setUserProfilePicture(String username, String url);

	boolean isJiraCrowdRequest(HttpServletRequest req);
}
