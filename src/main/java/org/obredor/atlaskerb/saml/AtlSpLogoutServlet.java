/*
 * Handles a service provider's logout path, taking the id that ends in "/logout" in the same way
 * as the login servlet does. GET dispatches on provider type. OIDC invalidates the local session
 * through HostApp and then redirects to the URL from InitiateOidcLogout. SAML checks the XSRF
 * token when action=init, then defers to the inherited SAML logout, and any other type raises
 * SecurityException. POST goes to the inherited handler only when a SAML service provider resolves
 * for the id, and otherwise renders the 404 page. The logout helper, HostApp, application
 * properties and OIDC wrapper are fetched once in the constructor and shared by all requests.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogout;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.samllib.SpLogoutServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deals with /plugins/servlet/no.obredor.saml/sp/{spId}/logout
 */
@Scanned
public class AtlSpLogoutServlet extends SpLogoutServlet {

    private static final Logger log = LoggerFactory.getLogger(AtlSpLogoutServlet.class);
    private final static String PATH_POSTFIX = "/logout";
    private final static String PATH_PREFIX = "/plugins/servlet/no.obredor.saml/sp/";
    /**
     * Only the value "init" of this parameter triggers the XSRF check in performSamlSingleLogout.
     */
    private static final String PARAM_ACTION = "action";
    private final AtlSpServletSupport atlSpServletSupport;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public AtlSpLogoutServlet(AtlSpServletSupport atlSpServletSupport, SingleLogoutAppHelperFactory singleLogoutAppHelperFactory,
                              RequireAdminServletDependencyBucket bucket) {
        this.atlSpServletSupport = atlSpServletSupport;
        // Factory instances are resolved once here, so each request reuses the same helper and
        // HostApp objects.
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.applicationProperties = bucket.getApplicationProperties();
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        Optional<IdpConfiguration> maybeIdpConfig = AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getIdpConfig);

        if (!maybeIdpConfig.isPresent()) {
            // the .../sp/{id}/logout URL is invalid or we do not recognize the eventual {id}
            // that means we cannot safely initiate the logout procedure, so lets 404
            atlSpServletSupport.renderNotFound(req, resp);
            return;
        }


        IdpConfiguration idpConfig = maybeIdpConfig.get();

        if (idpConfig.isOidc()) {
            OidcIdpConfiguration oidcConfig = (OidcIdpConfiguration) idpConfig;
            performOidcSingleLogout(req, resp, oidcConfig);

        } else if (idpConfig.isSaml()) {
            performSamlSingleLogout(req, resp);

        } else {
            // Reached only when the configuration reports neither OIDC nor SAML; it ends the
            // request with an unchecked exception rather than a rendered page.
            throw new SecurityException("Does not recognize the identity provider type.");
        }


    }



    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Unlike GET, POST is gated only on a SAML service provider existing for the id, not on
        // the provider type.
        if (!checkExists(req)){
            atlSpServletSupport.renderNotFound(req, resp);
        }else{
            super.doPost(req, resp);
        }
    }

    @Override
    protected ServiceProviderSpi getServiceProviderSpi(HttpServletRequest req) {
        return AtlSpServletSupport.getSpId(req, PATH_PREFIX, PATH_POSTFIX)
                .flatMap(atlSpServletSupport::getServiceProviderSpi)
                .orElse(null);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // private methods
    // ---------------------------------------------------------------------------------------------------------------

    private boolean checkExists(HttpServletRequest req){
        // True only when the path parses and the id maps to an enabled provider, which
        // AtlSpServletSupport then casts to a SAML configuration.
        return getServiceProviderSpi(req) != null;
    }

    /**
     * The local session is invalidated before the logout URL is built, so the user is logged out
     * locally even if building the URL throws.
     */
    private  void performOidcSingleLogout(HttpServletRequest req, HttpServletResponse resp, OidcIdpConfiguration oidcConf) throws IOException {

        // mark local session as logged out
        hostApp.invalidateSession(resp, req);

        // build the logout request
        String logoutUrl = InitiateOidcLogout.run(oidcConf, applicationProperties, oidcLibWrapper, hostApp);

        // redirect to the logout request
        resp.sendRedirect(logoutUrl);
    }


    private void performSamlSingleLogout(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Only action=init needs a token; other GETs, such as ones without an action, go straight
        // to the inherited SAML logout handling.
        if ("init".equals(req.getParameter(PARAM_ACTION))) {
            if (!logoutAppHelper.optionallyValidateXsrfToken(req, resp)) {
                log.debug("Invalid XSRF token, aborting");
                // A bad token gets the same 404 page as an unknown id, and the return keeps
                // super.doGet from running.
                atlSpServletSupport.renderNotFound(req, resp);
                return;
            }
        }

        super.doGet(req, resp);

    }
}
