/*
 * Adapts the plugin's host-application behaviour to Bamboo. It decides which request paths trigger
 * a preemptive Kerberos attempt, sends other requests to Bamboo's login page with a destination,
 * and records a successful login in a fresh session. Inherited user and group changes run inside a
 * SAL transaction while Bamboo's per-request cache is flagged as mutative; that cache is reached
 * through a reflective method handle that the constructor resolves. Checked Crowd exceptions
 * travel through the transaction template wrapped in an unchecked carrier and are rethrown with
 * their original type afterwards. Uploaded files are read by an extractor chosen from the Bamboo
 * version string.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.UserManager;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

class BambooHostApp extends DefaultHostApp {

  /**
   * Key set to true in Bamboo's request cache for the span of every transactional write, then
   * restored only when it held a value before.
   */
  private static final String HTTP_REQUEST_IS_MUTATIVE_KEY = "bamboo.http.request.isMutative";
  private final UserManager userManager;
  private final BambooFileExtractor fileExtractor;
  /**
   * Reflective handle to the static getRequestCache method; it is resolved once in the constructor
   * and invoked by getRequestCache().
   */
  private final Method getRequestCache;

  public BambooHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, SafeRedirect safeRedirect, KerbConfManager kerbConfManager) {
    super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager);
    preemptivePathMappings.add("/");
    preemptivePathMappings.add("/browse/*");
    preemptivePathMappings.add("/allPlans.action");
    preemptivePathMappings.add("/currentActivity.action");
    preemptivePathMappings.add("/myBamboo.action");
    preemptivePathMappings.add("/reports/*");
    preemptivePathMappings.add("/authors/*");
    preemptivePathMappings.add("/deploy/viewAllDeploymentProjects.action");
    hasRestApi = true;
    userManager = (UserManager) ComponentLocator.getComponent(UserManager.class);
    // A version such as "5.14.1" selects the reflective Bamboo 5 extractor; any other, e.g.
    // "6.10.2", selects Bamboo6FileExtractor.
    fileExtractor = applicationProperties.getVersion().startsWith("5.") ? new Bamboo5FileExtractor() : new Bamboo6FileExtractor();
    try {
      // The class is looked up through the parent of this class's loader; if it or its method is
      // missing, construction fails with an unchecked exception, so the host app cannot exist
      // without this handle.
      final Class<?> clz = getClass().getClassLoader().getParent().loadClass("com.atlassian.bamboo.util.RequestCacheThreadLocal");
      getRequestCache = clz.getMethod("getRequestCache");
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new RuntimeException("Cannot RequestCacheThreadLocal", e);
    }
  }

  public boolean isProductMatch(String product) {
    return "bamboo".equals(product);
  }

  public boolean isRequestMapped(HttpServletRequest req, String r) {
    // Only paths under Bamboo's userlogin! actions count as mapped; the request itself is not
    // consulted.
    return  r.startsWith("/userlogin!");
  }

  @Override
  public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
    // Strips the context path and any ";jsessionid" suffix, so
    // "/bamboo/allPlans.action;jsessionid=AB" with context "/bamboo" becomes "/allPlans.action".
    String r = req.getRequestURI().substring(req.getContextPath().length());
    int jsessionIdx = r.indexOf(";jsessionid");
    if (jsessionIdx != -1) {
      r = r.substring(0, jsessionIdx);
    }
    if (super.isPreemptiveRequestMapped(req) ||
        r.equals("/") ||
        r.equals("/allPlans.action") ||
        r.equals("/currentActivity.action") ||
        r.equals("/myBamboo.action") ||
        r.startsWith("/reports/") ||
        r.startsWith("/authors/") ||
        r.startsWith("/deploy/viewAllDeploymentProjects.action")) {
      return true;
    }
    // Browse pages match only when the request was forwarded: the original URI from the forward
    // attribute, minus the context path, must start with "/browse/".
    String forwardededRequestUri = (String)req.getAttribute("javax.servlet.forward.request_uri");
    if (forwardededRequestUri != null) {
      forwardededRequestUri = forwardededRequestUri.substring(req.getContextPath().length());
      return forwardededRequestUri.startsWith("/browse/");
    }
    return false;
  }

  @Override
  public boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl) {
    return isMainLoginPage(requestUrl);
  }

  @Override
  public boolean isMainLoginPage(String requestUrl) {
    return requestUrl.startsWith(getLoginPage());
  }

  @Override
  public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
    String requestPath = req.getRequestURI().substring(req.getContextPath().length());
    final String queryString = req.getQueryString();
    // A preemptive page redirects to the login action with trykerberos and an os_destination made
    // of the encoded path, "%3F" and the encoded query string.
    if (isPreemptiveRequestMapped(req) && shouldDispatchToLoginPage()) {
      resp.sendRedirect(req.getContextPath()+"/userlogin!doDefault.action?trykerberos&os_destination="+HttpUrlUtils.urlEncode(requestPath)+"%3F"+HttpUrlUtils.urlEncode(req.getQueryString()));
    } else if (isPageWithLoginForm(req, requestPath) || shouldDispatchToLoginPage()) {
      // Prevents a loop: a request already on the login page that carries nokerberos or
      // trykerberos passes through to the filter chain.
      if (!requestPath.startsWith(getLoginPage()) || (!StringUtils.contains(queryString, "nokerberos") && !StringUtils.contains(queryString, "trykerberos"))) {
        String nokerberos = "nokerberos&";
        // The nokerberos flag is added unless the incoming query string asked for trykerberos.
        if (req.getQueryString() != null && req.getQueryString().contains("trykerberos")) {
          nokerberos = "";
        }
        // The referer is preferred as the destination; the current path and query are the fallback
        // when it encodes to blank.
        String targetUrl = HttpUrlUtils.urlEncode(req.getHeader("referer"));
        if (StringUtils.isBlank(targetUrl)) {
          targetUrl = HttpUrlUtils.urlEncode(requestPath)+"%3F" + HttpUrlUtils.urlEncode(req.getQueryString());
        }
        // A destination that points at a SAML logout response is dropped, so logging in does not
        // lead straight back to logout.
        if (targetUrl.contains("logout%3FSAMLResponse")) {
          targetUrl = "";
        }
        metaRefresh(resp, req.getContextPath() + "/userlogin!doDefault.action?" + nokerberos + "os_destination=" + targetUrl);
      } else {
        chain.doFilter(req, new StatusPreservingResponse(resp));
      }
    } else {
      chain.doFilter(req, new StatusPreservingResponse(resp));
    }
  }

  public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, final Principal user) {
    // Any existing session is replaced before success is reported, and the user is stored under
    // the attribute isAppLoggedIn checks.
    invalidateSession(req);
    authenticationListener.authenticationSuccess(new Authenticator.Result.Success(user), req, res);
    req.getSession().setAttribute("seraph_defaultauthenticator_user", user);
    return user;
  }

  @Override
  public void publishUserAuthenticatedEvent(Principal user) {
    // The overrides below run the inherited operation through runTxUnchecked, runTx or runTx2, so
    // each write happens in a SAL transaction with the mutative flag set.
    runTxUnchecked(() -> super.publishUserAuthenticatedEvent(user));
  }

  @Override
  public void optionallyUpdateUserFromRemoteDirectory(String username, Directory localDirectory, boolean createLocalUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
    // runTx2 lets InactiveAccountException through, which this method declares, whereas runTx
    // converts it to a RuntimeException.
    runTx2(() -> super.optionallyUpdateUserFromRemoteDirectory(username, localDirectory, createLocalUser));
  }

  @Override
  public boolean createDelegatedUser(Directory localDirectory, String username) {
    // The lambda returns a value, so the TransactionCallback overload is chosen and its boxed
    // result is unboxed by the cast.
    return (boolean)runTxUnchecked(() -> super.createDelegatedUser(localDirectory, username));
  }


  @Override
  public void addOrUpdateLdapUser(final String username, final DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException {
    runTx(() -> {
      super.addOrUpdateLdapUser(username, remote);
    });
  }

  @Override
  public void optionallyUpdateDelegatedUser(Directory d, User user) {
    runTxUnchecked(() -> super.optionallyUpdateDelegatedUser(d, user));
  }


  @Override
  public void optionallyAddCrowdGroups(User principal) {
    runTxUnchecked(() -> super.optionallyAddCrowdGroups(principal));
  }


  public boolean setDefaultGroups(Principal principal, Directory localDirectory) {
    return (boolean)runTxUnchecked(() -> super.setDefaultGroups(principal, localDirectory));
  }

  public boolean addUserToGroup(Principal principal, String groupname) {
    return (boolean)runTxUnchecked(() -> super.addUserToGroup(principal, groupname));
  }

  public boolean removeUserFromGroup(Principal principal, String groupname) {
    return (boolean)runTxUnchecked(() -> super.removeUserFromGroup(principal, groupname));
  }

  public void addUser(Directory directory, String username, String displayName, String email, Set<String> groups) {
    runTxUnchecked(() -> super.addUser(directory, username, displayName, email, groups));
  }

  public void updateUser(Directory directory, String username, String displayName, String email, boolean isActive) {
    runTxUnchecked(() -> super.updateUser(directory, username, displayName, email, isActive));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> getRequestCache() {
    try {
      // The static method is invoked with ComponentLocator's class loader as the context class
      // loader; any failure is rethrown unchecked.
      return (Map<String, Object>) ContextClassLoaderSwitchingUtil.runInContext(ComponentLocator.class.getClassLoader(), () -> (Map<String, Object>) getRequestCache.invoke(null));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void invalidateSession(HttpServletRequest req) {
    // Only an existing session is invalidated and immediately replaced; when there is none, the
    // later getSession() call creates it.
    HttpSession session = req.getSession(false);
    if (session != null) {
      session.invalidate();
      req.getSession(true);
    }
  }



  public boolean isLoginRequest(HttpServletRequest req) {
    // A login submission is a POST whose URI begins with the context path followed by
    // "/userlogin.action".
    return "POST".equals(req.getMethod()) && req.getRequestURI().startsWith(req.getContextPath() + "/userlogin.action");
  }

  public String getLoginRequestUsername(HttpServletRequest req) {
    return req.getParameter("os_username");
  }


  protected boolean isAppLoggedIn(HttpSession session) {
    return session.getAttribute("seraph_defaultauthenticator_user") != null;
  }

  @Override
  public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
    // Delegates to checkTempCookie with the Bamboo-specific cookie name krb_bamboo_logout.
    return checkTempCookie(req, res,"krb_bamboo_logout");
  }

  public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException {
    // Redirect order: a preemptive page returns to its own possibly forwarded URL; otherwise
    // os_destination is appended to the context path and sent through safeRedirect; with neither,
    // the context root is used.
    preventCaching(res);

    if (isPreemptiveRequestMapped(req)) {
      final String url = getPossiblyForwardedRedirectURL(req);
      if (url != null) {
        res.sendRedirect(url);
        return;
      }
    }
    final String origUrl = req.getParameter("os_destination");
    if(origUrl != null) {
      safeRedirect.sendRedirect(req.getContextPath()+origUrl, req, res);
    } else {
      res.sendRedirect(req.getContextPath() + "/");
    }
  }

  private String getPossiblyForwardedRedirectURL(HttpServletRequest req) {
    // A forwarded request's original URI is used as is; otherwise the request URI gets its query
    // string, e.g. "/bamboo/browse/X" plus "?a=1".
    String url = (String)req.getAttribute("javax.servlet.forward.request_uri");
    String queryString = null;
    if (url == null) {
      url = req.getRequestURI();
      queryString = req.getQueryString();
    }
    if (url != null) {
      if (queryString != null) {
        url += "?"+queryString;
      }
      return url;
    }
    return null;
  }


  public MultipartHttpRequest getMultipartRequest(HttpServletRequest req, long maxSize) {
    // Searches the wrapper chain for Struts' multipart wrapper; when none is found, parameters
    // come from the plain request and the file and filename lookups return null.
    final MultiPartRequestWrapper wrapper = unwrap(req, MultiPartRequestWrapper.class);
    return new MultipartHttpRequest(wrapper) {
      @Override
      public String getParameter(String name) {
        if (wrapper != null) {
          return wrapper.getParameter(name);
        } else {
          return req.getParameter(name);
        }
      }

      @Override
      public byte[] getFile(String name) {
        if (wrapper != null) {
          return fileExtractor.extractBytes(wrapper, name);
        }
        return null;
      }

      @Override
      public String getFilename(String name) {
        if (wrapper == null) {
          return null;
        }
        // Only the first file name sent under the field is reported.
        String[] fileNames = wrapper.getFileNames(name);
        return fileNames == null || fileNames.length == 0 ? null : fileNames[0];
      }
    };
  }

  public <T extends HttpServletRequestWrapper> T unwrap(HttpServletRequest request, Class<T> clazz) {
    // Follows getRequest() inward from the outermost request and returns the first one whose class
    // is assignable to clazz; a request that is not a wrapper ends the search with null.
    while (request != null) {
      if (clazz.isAssignableFrom(request.getClass())) {
        return clazz.cast(request);
      }
      request =
              request instanceof HttpServletRequestWrapper ? (HttpServletRequest) ((HttpServletRequestWrapper) request).getRequest()
                      : null;
    }
    return null;
  }


  @Override
  public String getStandardAuthenticatorClassName() {
    return "com.atlassian.bamboo.user.authentication.BambooAuthenticator";
  }

  @Override
  public String getUserManagerLink() {
    return "/admin/user/viewUsers.action";
  }

  @Override
  public boolean canAddUser() {
    // Adding users is allowed only when Bamboo's UserManager reports that it can create users.
    return userManager.isCreative();
  }

  @Override
  public String normalizeUsername(String username) {
    // Lower-cases with the default locale so that usernames compare without regard to case.
    return username.toLowerCase();
  }

  @Override
  public String getLoginPage() {
    return "/userlogin!doDefault.action";
  }

  @Override
  public String getLogoutPage() {return "/start.action"; }

  @Override
  public int getDefaultApiServerPort() {
    return 5504;
  }

  /**
   * Adapts a Runnable to a TransactionCallback that returns null, so both variants share one path.
   */
  private void runTxUnchecked(Runnable runnable) {
    TransactionCallback<Void> cb = () -> {
      runnable.run();
      return null;
    };
    runTxUnchecked(cb);
  }

  private <T> T runTxUnchecked(TransactionCallback<T> callback) {
    // The flag is set before the transaction starts; in finally the previous value is put back
    // only when it was non-null.
    Map<String, Object> cache = getRequestCache();
    Object prev = cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, true);
    try {
      return transactionTemplate.execute(callback);
    } finally {
      if (prev != null) {
        cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, prev);
      }
    }
  }

  private void runTx(UserDirectoryRunnable runnable) throws UserNotFoundException, OperationFailedException {
    // For callers that do not declare InactiveAccountException, it is rethrown as a
    // RuntimeException.
    UserDirectoryCallable<Void> callable = runnable.asCallable();
    try {
      runTx(callable);
    } catch (InactiveAccountException e) {
      throw new RuntimeException("Unexpected checked exception", e);
    }
  }
  /**
   * Same as runTx above, but InactiveAccountException reaches the caller unchanged.
   */
  private void runTx2(UserDirectoryRunnable runnable) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
    UserDirectoryCallable<Void> callable = runnable.asCallable();
    runTx(callable);
  }


  private <T> T runTx(UserDirectoryCallable<T> callable) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
    Map<String, Object> cache = getRequestCache();
    Object prev = cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, true);
    try {
      // Checked exceptions cannot leave a TransactionCallback, so wrap turns them into
      // WrappedCrowdException, which is caught here and restored by unwrap.
      TransactionCallback<T> cb = wrap(callable);
      return transactionTemplate.execute(cb);
    } catch (WrappedCrowdException e) {
      return unwrap(e);
    } finally {
      if (prev != null) {
        cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, prev);
      }
    }
  }

  /**
   * Never returns normally; the type parameter only lets callers write return unwrap(e). A cause
   * of any other type rethrows the wrapper itself.
   */
  private <T> T unwrap(WrappedCrowdException e) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
    final Throwable cause = e.getCause();
    if (cause instanceof UserNotFoundException) {
      throw (UserNotFoundException) cause;
    } else if (cause instanceof  OperationFailedException) {
      throw (OperationFailedException) cause;
    } else if (cause instanceof InactiveAccountException) {
      throw (InactiveAccountException) cause;
    } else {
      throw e;
    }
  }

  private <T> TransactionCallback<T> wrap(UserDirectoryCallable<T> callback) {
    return () -> {
      try {
        return callback.call();
      } catch (UserNotFoundException | OperationFailedException | InactiveAccountException e) {
        // Wrapping carries the checked exception out of the callback so that runTx can unwrap it.
        throw new WrappedCrowdException((CrowdException) e);
      }
    };
  }


  /**
   * Abstracts file extraction in multipart HTTP request, making it compatible for Bamboo 5 and 6
   */
  abstract static class BambooFileExtractor {

    /**
     * Returns the bytes of the first uploaded file under the field name, or null when there is
     * none.
     */
    public abstract byte[] extractBytes(MultiPartRequestWrapper wrapper, String name);

  }

  static class Bamboo5FileExtractor extends BambooFileExtractor {

    private final Method getFile;

    Bamboo5FileExtractor() {
      try {
        // getFiles is resolved reflectively because its return type here is File[], unlike the
        // UploadedFile[] that Bamboo6FileExtractor calls directly.
        getFile = MultiPartRequestWrapper.class.getMethod("getFiles", String.class);
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException("Bamboo5FileExtractor cannot be instanciated on Bamboo >=6", e);
      }
    }

    public byte[] extractBytes(MultiPartRequestWrapper wrapper, String name) {
      final File[] files;
      try {
        files = (File[]) getFile.invoke(wrapper, name);
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new RuntimeException(e);
      }
      if (files != null) {
        // The loop returns on its first element, so only the first file is read; an IOException is
        // rethrown unchecked.
        for (File file : files) {
          try {
            return FileUtils.readFileToByteArray(file);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      }
      return null;
    }
  }

  static class Bamboo6FileExtractor extends BambooFileExtractor {

    public byte[] extractBytes(MultiPartRequestWrapper wrapper, String name) {
      UploadedFile[] files = wrapper.getFiles(name);
      if (files != null) {
        for (UploadedFile file : files) {
          // Entries that are not files are skipped, and the first real file's content is read as a
          // File.
          if (file.isFile()) {
            try {
              return FileUtils.readFileToByteArray((File) file.getContent());
            } catch (IOException e) {
              throw new RuntimeException(e);
            }
          }
        }
      }
      return null;
    }
  }

  @FunctionalInterface
  interface UserDirectoryRunnable {
    void run() throws UserNotFoundException, OperationFailedException, InactiveAccountException;

    /**
     * Lets void operations use the callable-based runTx, which returns null for them.
     */
    default UserDirectoryCallable<Void> asCallable() {
      return () -> {
        run();
        return null;
      };
    }
  }

  @FunctionalInterface
  interface UserDirectoryCallable<T> {
    T call() throws UserNotFoundException, OperationFailedException, InactiveAccountException;
  }

  /**
   * Unchecked carrier that only wrap throws and only runTx catches, to move a CrowdException
   * through the transaction template.
   */
  private static class WrappedCrowdException extends RuntimeException {
    public WrappedCrowdException(CrowdException e) {
      super(e);
    }
  }

  @Override
  public List<String> getUserProfileKeys() {
    // No profile keys are offered; the getter always returns an empty string, and the setter
    // ignores its values.
    return List.empty();
  }

  @Override
  public void setUserProfileValue(String username, String key, String value) {
    // profile values are not stored for Bamboo
  }

  @Override
  public String getUserProfileValue(String username, String key) {
    return "";
  }

  @Override
  public void setUserProfilePicture(String username, String imageURL) {
    // Picture updates are rejected with an error instead of being stored.
    throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
  }
}
