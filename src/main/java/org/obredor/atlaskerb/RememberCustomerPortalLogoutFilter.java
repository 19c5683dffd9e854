/*
 * Servlet filter that sets the krb_custport_logout cookie on each response it handles, then passes
 * the request on. The value is "true" unless the session points to an identity provider with
 * single logout enabled; in that case it carries the provider id and the SAML session
 * identification in Base64. The provider comes from the SAML session identification JSON in the
 * session, or from the OIDC provider id in the session when that is present.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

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
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.security.CookieSecurity;
import org.obredor.samllib.validation.SAMLSessionIdentification;

@Scanned
public class RememberCustomerPortalLogoutFilter implements Filter {
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;

    @Inject
    RememberCustomerPortalLogoutFilter(@ComponentImport ApplicationProperties applicationProperties, IdpConfManager idpConfManager) {
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
    }


    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        String cookieValue = "true";
        SAMLSessionIdentification sessionIdentification = null;
        String oidcSessionIdKey = null;
        IdpConfiguration idpConf = null;
        // getSession() creates a session when none exists, so every request through this filter
        // ends up with one.
        if (StringUtils.isNotBlank((String)req.getSession().getAttribute("sessionIdentification"))) {
            sessionIdentification = Optional.ofNullable(req.getSession(false))
                .flatMap(sess -> Optional.ofNullable((String) sess.getAttribute("sessionIdentification"))).map(SessionIdentificationHelper::fromJson)
                .orElse(null);
            if (sessionIdentification != null) {
                idpConf = idpConfManager.getIdentityProviderById(sessionIdentification.getIdpId());
            }
        }

        // Checked after the SAML branch, so an OIDC provider id in the session takes precedence
        // over the provider found through the SAML session identification.
        if (StringUtils.isNotBlank((String) req.getSession().getAttribute("ksso.oidc.idp.id"))) {
            idpConf = idpConfManager.getIdentityProviderById((String) req.getSession().getAttribute("ksso.oidc.idp.id"));
        }

        if (idpConf != null && idpConf.isSingleLogoutEnabled()) {
            // Encodes "<idp id>#<session identification text>" in UTF-8, e.g. id abc and text S
            // give the Base64 of "abc#S". On the OIDC path sessionIdentification can still be
            // null, which %s writes as the text null.
            cookieValue = Base64.getEncoder().encodeToString(String.format("%s#%s", idpConf.getId(), sessionIdentification).getBytes(StandardCharsets.UTF_8));
        }


        Cookie cookie = CookieSecurity.cookieWithDynamicSecurity(applicationProperties, "krb_custport_logout", cookieValue);
        // Scoped to the context root, e.g. "/app/", so the browser sends the cookie for every path
        // of the application.
        cookie.setPath(req.getContextPath() + "/");
        // Added before the chain runs, because headers can no longer be set once the response is
        // committed.
        res.addCookie(cookie);

        chain.doFilter(req,res);
    }

    @Override
    public void destroy() {

    }
}
