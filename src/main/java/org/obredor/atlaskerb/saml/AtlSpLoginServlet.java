/*
 * Handles GET and POST requests to a service provider's login path, taking the provider id found
 * between the fixed prefix and "/login" and looking up an enabled identity provider configuration
 * for it. Before branching on the provider type, GET stores the "username" parameter in the
 * session. For OIDC providers it redirects to an authorization URL built by InitiateOidcLogin. For
 * any other provider type it flags the request for SAML POST binding and hands it to the inherited
 * SAML login. POST and the service-provider lookup both use AtlSpServletSupport, and either
 * answers with a 404 page when the id resolves to nothing.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.samllib.SpLoginServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;

/**
 * The idea is that this servlet handles /plugins/servlet/no.obredor.saml/sp/{id}/login.
 * and initiates authentication at the corresponding IdP
 */
@Scanned
public class AtlSpLoginServlet extends SpLoginServlet {

    private final static String PATH_POSTFIX = "/login";
    /**
     * Measured after the context path in getSpId, so
     * "/ctx/plugins/servlet/no.obredor.saml/sp/abc/login" yields the id "abc".
     */
    private final static String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    private final AtlSpServletSupport atlSpServletSupport;
    private final ApplicationProperties applicationProperties;
    private final OidcDataCache oidcDataCache;
    private final IdpConfManager idpConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public AtlSpLoginServlet(AtlSpServletSupport atlSpServletSupport, ApplicationProperties applicationProperties, IdpConfManager idpConfManager, OidcDataCache oidcDataCache,
                             OidcLibWrapper oidcLibWrapper, ErrorPageRenderer errorPageRenderer) {
        this.atlSpServletSupport = atlSpServletSupport;
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
        this.oidcDataCache = oidcDataCache;
        this.oidcLibWrapper = oidcLibWrapper;
        this.errorPageRenderer = errorPageRenderer;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Read up front and only forwarded to InitiateOidcLogin; the SAML branch ignores it.
        boolean isTest = TestUtils.isTest(req);

        // Empty when "/login" is missing or is not the exact end of the path, and also when the id
        // names no enabled provider.
        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getIdpConfig);

        if (!maybeIdpConfig.isPresent()) {
            // the .../sp/{id}/login URL is invalid or we do not recognize the eventual {id}
            // that means we cannot safely initiate authentication procedure, so lets 404
            atlSpServletSupport.renderNotFound(req, resp);
            return;
        }

        // Null when the parameter is absent; the null is passed on unchanged to the session helper
        // and to the OIDC login as its hint.
        String loginHint = req.getParameter("username");

        // We store the login hint in an HTTP Session. It is also passed on as the login hint of an OIDC login.
        CookieUtil.keepUsernameInSession(req, loginHint);

        IdpConfiguration idpConfig = maybeIdpConfig.get();

        if (idpConfig.isOidc()) {
            OidcIdpConfiguration oidcConfig = (OidcIdpConfiguration) idpConfig;

            String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);

            String redirectTargetUrl = req.getParameter("target");

            // domainHint stays null unless the provider is hosted-domain and has at least one
            // known domain, and only the first domain in iteration order is used.
            Iterator<String> knownDomainsIterator = idpConfig.getKnownDomains().iterator();

            String domainHint = null;
            if (idpConfig.isHostedDomain() && knownDomainsIterator.hasNext()){
                domainHint = knownDomainsIterator.next();
            }

            // The result carries either an authorization URL or an error, and isSuccess selects
            // which one is read below.
            InitiateOidcLogin.OidcLoginResult result = InitiateOidcLogin.run(oidcConfig, idpConfManager, callbackUrl, loginHint, domainHint, oidcDataCache, redirectTargetUrl, oidcLibWrapper, isTest);

            if (result.isSuccess()) {

                String idpRedirectUrl = result.getAuthorizationUrl();

                // A substring test on the raw query string, so "?target=x&ForceAuthn=true"
                // matches, while a query without that exact text does not.
                if (StringUtils.contains(req.getQueryString(), "ForceAuthn=true")) {
                    req.getSession().setAttribute("ForceAuthInitiated", "true");
                    // prompt=login and max_age=0 ask the OIDC provider for a fresh sign-in; the
                    // "&" relies on the authorization URL already having a query string.
                    idpRedirectUrl = idpRedirectUrl + "&prompt=login&max_age=0";
                }

                resp.sendRedirect(idpRedirectUrl);
            } else {
                // A failed OIDC setup becomes a 400 error page naming the requested URI instead of
                // a redirect.
                errorPageRenderer.renderError(Response.Status.BAD_REQUEST, result.getError(), req.getRequestURI(), resp);
            }
        } else {
            // last case -> it is a SAML IdP
            SamlIdpConfiguration samlConfig = (SamlIdpConfiguration) idpConfig;
            // Set before super.doGet so the attribute is already on the request when the inherited
            // SAML login runs.
            req.setAttribute("usePostBinding", samlConfig.isUsePostBinding());
            super.doGet(req, resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ServiceProviderSpi serviceProvider = getServiceProviderSpi(req);

        // A path or id that resolves to no SAML service provider gets the 404 page, and the
        // inherited POST handling is never reached.
        if (serviceProvider==null){
            atlSpServletSupport.renderNotFound(req, resp);
        }else {
            super.doPost(req, resp);
        }
    }

    @Override
    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequest req) {
        // Returns null rather than an Optional because the overridden signature requires a plain
        // value; doPost in this class checks for that null.
        return AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }
}
