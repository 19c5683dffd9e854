/*
 * Intercepts logout requests for the configured products and, when the session belongs to an
 * identity provider with single logout enabled, redirects to the plugin's logout init endpoint
 * through the product helper. In that case the rest of the chain, and so the host's own logout,
 * does not run for the request. The IdP id comes first from the helper's logout cookie, otherwise
 * from session attributes: the SAML session identification JSON, then an OIDC IdP id. init must
 * run before doFilter, since it fills the product list that doFilter reads. Requests that cannot
 * be tied to such an IdP continue down the chain unchanged.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import io.vavr.control.Try;

import java.io.IOException;
import java.util.Objects;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class SingleLogoutFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(SingleLogoutFilter.class);

    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final ApplicationProperties applicationProperties;

    private String[] products;


    @Inject
    public SingleLogoutFilter(
            IdpConfManager idpConfManager,
            HostAppFactory hostAppFactory,
            SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
            ApplicationProperties applicationProperties) {

        this.idpConfManager = idpConfManager;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // The parameter is comma-separated; entries are trimmed and lowercased, so " Jira,
        // Confluence" becomes "jira" and "confluence".
        String productsParam = filterConfig.getInitParameter("products");
        if (productsParam != null) {
            products = productsParam.split(",");
            for (int i = 0; i < products.length; i++) {
                products[i] = products[i].trim().toLowerCase();
            }
        }
    }

    /**
     * Returns true at the first configured product the host application matches.
     */
    private boolean isProductMatch() {
        for (String product : products) {
            if (hostApp.isProductMatch(product)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFilter(
            ServletRequest request,
            ServletResponse response,
            FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // The nosaml and nosso parameters opt out, which lets helper redirects such as Bitbucket's
        // "?nosaml" finish logout without being intercepted again.
        if (!isProductMatch() || req.getParameter("nosaml") != null || req.getParameter("nosso") != null) {
            chain.doFilter(req, res);
            return;
        }

        // Service desk URIs are intercepted only when the query has logout=true and lacks
        // slo=finished. A null query counts as not containing logout=true, so it passes through.
        String qs = req.getQueryString();
        if (StringUtils.contains(req.getRequestURI(), "/servicedesk/") &&
                 (!StringUtils.contains(qs, "logout=true") || StringUtils.contains(qs, "slo=finished"))) {
            chain.doFilter(request,response);
            return;
        }

        log.debug("Intercepting logout request: {}", req.getRequestURI());
        String idpConfigId = logoutAppHelper.getIdFromCookieAndSetSessionId(req,res);
        if (!StringUtils.isBlank(idpConfigId)) {
            // Remembers the current URI so the Jira helper can return the user here after logout;
            // the path matches the one removeCookie uses to expire it.
            Cookie cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "krb_logout_uri", req.getRequestURI());
            cookie.setPath(req.getContextPath() + "/");
            cookie.setComment("HttpOnly");
            res.addCookie(cookie);
        } else {
            // Any failed step in the SAML branch (no session, missing attribute, unparsable JSON)
            // falls back to the OIDC attribute. The debug message is logged only when neither
            // source gives an id. The configuration found is then kept only if single logout is
            // enabled for it.
            Try<IdpConfiguration> maybeIdpConfigId = Try.of(() -> req.getSession(false)).filterTry(Objects::nonNull)
                    .mapTry(s -> s.getAttribute("sessionIdentification")).filterTry(Objects::nonNull)
                    .mapTry(Object::toString).mapTry(SessionIdentificationHelper::fromJson)
                    .mapTry(SAMLSessionIdentification::getIdpId)
                    .orElse(Try.of(() -> req.getSession(false)).filterTry(Objects::nonNull)
                            .mapTry(s -> s.getAttribute("ksso.oidc.idp.id")).filterTry(Objects::nonNull)
                            .mapTry(Object::toString))
                    .onFailure(_e -> log.debug("Unable to identify a 3rd party as an authority for this session."))
                    .mapTry(idpConfManager::getIdentityProviderById)
                    .filterTry(IdpConfiguration::isSingleLogoutEnabled);
            
            // A failure anywhere in the chain leaves the Try empty, so the request falls back to
            // the host's normal logout.
            if (maybeIdpConfigId.isEmpty()) {
                chain.doFilter(request,response);
                return;
            }
            
            idpConfigId = maybeIdpConfigId.get().getId();
        }
        
        logoutAppHelper.initiateLogout(req, res, idpConfigId);
    }

    @Override
    public void destroy() {}
}
