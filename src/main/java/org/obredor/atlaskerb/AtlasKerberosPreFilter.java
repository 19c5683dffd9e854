/*
 * Servlet filter that, for the configured products, decides whether a request goes on down the
 * chain, is refused, or is answered directly. SCIM requests pass through with their Authorization
 * header renamed, so normal login does not see it. Basic Auth is refused with 403 when it is
 * disabled, unless an API token or a Jira Crowd request is involved. When traditional login is
 * disabled, password login requests are checked against the directories and the allow and deny
 * groups that still permit passwords. init must run first to fill the product list, which every
 * doFilter call reads.
 */
package org.obredor.atlaskerb;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.obredor.atlaskerb.apitokens.ApiTokenService;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.utils.AuthorizationUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AtlasKerberosPreFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final KerbConfManager kerbConfManager;
    private final ApiTokenService apiTokenService;
    /**
     * Set only by init from the comma-separated products parameter; isProductMatch iterates it on
     * every request.
     */
    private String[] products;

    private final UserLookupService userLookupService;

    private final HostApp hostApp;

    @Inject
    public AtlasKerberosPreFilter(KerbConfManager kerbConfManager, ApiTokenService apiTokenService, HostAppFactory hostAppFactory, UserLookupService userLookupService) {
        this.kerbConfManager = kerbConfManager;
        this.apiTokenService = apiTokenService;
        this.hostApp = hostAppFactory.getInstance();
        this.userLookupService = userLookupService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // Requests for products that are not listed pass straight through untouched.
        if (!isProductMatch()) {
            chain.doFilter(request, response);
            return;
        }

        // SCIM requests skip normal login; their Authorization header is hidden from the rest of the chain
        if (hostApp.isScimRequest(req)) {
            // Later filters receive the wrapper, so they find no Authorization header but can
            // still read its value as ScimAuthorization.
            chain.doFilter(wrapScimAuthHeader(req), res);
            log.debug("Request to SCIM server. Avoid normal login");

        } else if (kerbConfManager.isBasicAuthDisabled() && AuthorizationUtil.isBasicAuth(req) && !apiTokenService.requestHasApiToken(req) && !hostApp.isJiraCrowdRequest(req)) {
            // Reached only when Basic Auth is disabled in the configuration, the request has no
            // API token, and it is not a Jira Crowd request. It gets a 403 and never reaches the
            // chain.
            log.debug("Blocking BasicAuth authentication request");
            sendError(res);

        } else if (kerbConfManager.isTraditionalLoginDisabled() && hostApp.isPasswordLoginRequest(req)) {

            // Starts empty, so a failed directory lookup below leaves an empty list rather than
            // null, and the decision then rests on the groups alone.
            List<Directory> dirsAllowing = new ArrayList<>();
            try {
                dirsAllowing = userLookupService.getDirectoriesAllowingTraditionalLogin();
            } catch (RuntimeException e) {
                log.warn("Not able to search for directories: " + e.getMessage());
            }

            // No directories or groups configured for traditional login
            if (dirsAllowing.size() <= 0 && kerbConfManager.getAllowTraditionalLoginGroups().size() <= 0 && kerbConfManager.getDisallowTraditionalLoginGroups().size() <= 0) {

                // With nothing configured, the JSD flag decides. If it is off, users for whom
                // hasUserAccess is true get a JSON login-failed body and all others continue. If
                // it is on, every such request is refused with 403.
                if (!kerbConfManager.isTraditionalLoginDisabledJSD()) {
                    if (userLookupService.hasUserAccess(req)) {
                        log.debug("Blocking request giving incorrect password because no rights to use passwords with roles");
                        res.setContentType("application/json");
                        // The body reports loginSucceeded false with every error flag false, and
                        // the chain is not called.
                        res.getWriter().print("{\"loginSucceeded\":false,\"loginError\":false,\"communicationError\":false,\"elevatedSecurityCheckShown\":false,\"captchaFailure\":false,\"loginFailedByPermissions\":false,\"passwordResetRequired\":false}");
                    } else {
                        chain.doFilter(request, response);
                    }

                } else {
                    log.debug("Blocking request containing password parameter");
                    sendError(res);
                }

            } else if (userLookupService.hasUserAccess(req) && userLookupService.isUserInAllowedDirectoryOrGroup(req, dirsAllowing, hostApp, kerbConfManager.getAllowTraditionalLoginGroups(), kerbConfManager.getDisallowTraditionalLoginGroups(), hostApp.getLoginRequestUsername(req))) {
                // Both hasUserAccess and the allowed-directory-or-group check must pass for the
                // password login to continue.
                chain.doFilter(request, response);

            } else if (kerbConfManager.isTraditionalLoginDisabledJSD() && !userLookupService.isUserInAllowedDirectoryOrGroup(req, dirsAllowing, hostApp, kerbConfManager.getAllowTraditionalLoginGroups(), kerbConfManager.getDisallowTraditionalLoginGroups(), hostApp.getLoginRequestUsername(req)) || userLookupService.hasUserAccess(req)) {
                // Because && binds tighter than ||, this branch runs when the JSD flag is on and
                // the user is not allowed, or whenever hasUserAccess is true. Given the previous
                // branch, that second case means the allow check failed.
                String errorPage = kerbConfManager.getTraditionalLoginDisabledMessage();
                // A message containing %s%s is used as a format template filled with the context
                // path and the host login page. For example, href="%s%s" with context /app and
                // page /login becomes href="/app/login".
                if (StringUtils.contains(kerbConfManager.getTraditionalLoginDisabledMessage(), "%s%s")) {
                    errorPage = String.format(kerbConfManager.getTraditionalLoginDisabledMessage(), req.getContextPath(), hostApp.getLoginPage());
                }
                res.setContentType("text/html");
                res.getWriter().print(errorPage);

            } else {
                // Reached when hasUserAccess is false and either the JSD flag is off or the allow
                // check passes; the request continues unchanged.
                chain.doFilter(request, response);
            }

        } else {
            // Requests matched by none of the rules above pass through.
            chain.doFilter(request, response);
        }
    }

    /**
     * Finds the login username's account and decides whether it may use a password. Membership in
     * an allowed directory or in any allow group grants it. Otherwise, when deny groups exist, it
     * is granted unless the user belongs to one of them. A missing username, no account found, no
     * deny groups, or any runtime failure all give false.
     */
    private boolean userInAllowedDirectoryOrGroup(HttpServletRequest req, List<Directory> dirsAllowing) {
        try {
            String username = hostApp.getLoginRequestUsername(req);

            List<UsernameSearchResult> usernameSearchResult = null;
            if (username != null) {
                usernameSearchResult = userLookupService.searchUserAccount(username, IdpConfiguration.UserNotFoundPolicy.REJECT, IdpConfiguration.UserLookupAttribute.USERNAME, false);
            }
            if (usernameSearchResult != null) {

                UsernameSearchResult userFound = null;
                // If several results carry a user profile, the last one wins.
                for (UsernameSearchResult userResult : usernameSearchResult) {
                    if (userResult != null && userResult.getUserProfile() != null) {
                        userFound = userResult;
                    }
                }

                if (userFound != null) {
                    Directory usernameDirectory = userFound.getDirectory();

                    for (Directory dir : dirsAllowing) {
                        if (dir.getId().equals(usernameDirectory.getId())) return true;
                    }

                    for (String group : kerbConfManager.getAllowTraditionalLoginGroups()) {
                        if (hostApp.isUserInGroup(username, group)) return true;
                    }

                    // Deny groups apply only when some are configured; with none, a user outside
                    // the allowed directories and groups is refused.
                    if (kerbConfManager.getDisallowTraditionalLoginGroups().size() > 0) {

                        boolean allowUsernamePassword = true;
                        for (String group : kerbConfManager.getDisallowTraditionalLoginGroups()) {
                            if (hostApp.isUserInGroup(username, group)) {
                                allowUsernamePassword = false;
                                break;
                            }
                        }
                        return allowUsernamePassword;
                    }
                }
            }

        } catch (RuntimeException r) {
            // Lookup errors are logged with a fixed error code, and the method then returns false.
            log.error(ErrorUtils.createErrorMessage("KSSO-KILKDR1VEI", "Problem when searching for user in directory: " + r));
        }

        return false;
    }

    private void sendError(HttpServletResponse res) throws IOException {
        // Sends 403 with a fixed message; sendError commits the response, so nothing may be
        // written to it afterwards.
        res.sendError(403, "Username and password authentication has been disabled by the administrator.");
    }

    @Override
    public void destroy() {

    }

    private boolean isProductMatch() {
        // Returns true as soon as any configured product matches the running host application.
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        String productsParam = filterConfig.getInitParameter("products");

        if (productsParam != null) {
            // For example, " Foo, BAR" becomes "foo" and "bar", matching the lower-case comparison
            // in isProductMatch.
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    private HttpServletRequest wrapScimAuthHeader(HttpServletRequest request) {
        HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(request) {
            // Filled lazily on the first getHeaderNames call and then reused for later calls on
            // this request.
            private Set<String> headerNameSet;

            @Override
            public Enumeration<String> getHeaderNames() {
                if (headerNameSet == null) {
                    headerNameSet = new HashSet<String>();
                    Enumeration<String> wrappedHeaderNames = super.getHeaderNames();
                    while (wrappedHeaderNames.hasMoreElements()) {
                        String headerName = wrappedHeaderNames.nextElement();

                        // The comparison ignores case, so Authorization in any spelling is listed
                        // under the name ScimAuthorization and never under its own name.
                        if ("Authorization".equalsIgnoreCase(headerName)) {
                            headerNameSet.add("ScimAuthorization");
                        } else {
                            headerNameSet.add(headerName);
                        }
                    }
                }

                return Collections.enumeration(headerNameSet);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                // getHeaders and getHeader agree on this: Authorization reads as absent, and
                // ScimAuthorization, in any case, returns the real Authorization values.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return Collections.emptyEnumeration();
                } else if ("ScimAuthorization".equalsIgnoreCase(name)) {
                    return super.getHeaders("Authorization");
                } else {
                    return super.getHeaders(name);
                }
            }

            @Override
            public String getHeader(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    return null;
                } else if ("ScimAuthorization".equalsIgnoreCase(name)) {
                    return super.getHeader("Authorization");
                } else {
                    return super.getHeader(name);
                }
            }
        };

        return wrapper;
    }
}
