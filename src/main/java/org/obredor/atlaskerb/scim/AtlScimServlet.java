/*
 * Guards SCIM requests before passing them to the `ScimServlet` base class. An instance not marked
 * as API server answers 404 while the base-URL SCIM endpoint is disabled. Any instance answers 500
 * with a plain-text message when the app license is missing or invalid. Otherwise `super.service`
 * handles the request. Tenant lookups map a tenant with no configured SPI to an error text.
 */
package org.obredor.atlaskerb.scim;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.valvotra.scim.ScimServlet;
import com.valvotra.scim.spi.ScimServerSpi;

import io.vavr.control.Either;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class AtlScimServlet extends ScimServlet
{
    private static final Logger log = LoggerFactory.getLogger( AtlScimServlet.class );

    private final ScimConfManager scimConfManager;
    private final PluginLicenseManager licenseManager;
    /**
     * False for the injected instance. Only the three-argument constructor can set it, and true
     * skips the base-URL enable check.
     */
    private final boolean iAmApiServer;


    @Inject
    public AtlScimServlet(final ScimConfManager scimConfManager, final PluginLicenseManager licenseManager) {
        this.scimConfManager = scimConfManager;
        this.licenseManager = licenseManager;
        this.iAmApiServer = false;
    }

    public AtlScimServlet(final ScimConfManager scimConfManager, final PluginLicenseManager licenseManager, final boolean iAmApiServer) {
        this.scimConfManager = scimConfManager;
        this.licenseManager = licenseManager;
        this.iAmApiServer = iAmApiServer;
    }


    @Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // The enable check runs before the license check, so a disabled endpoint returns 404
        // without reading the license.
        if ( ! iAmApiServer && ! scimConfManager.isScimBaseUrlEndpointEnabled() ) {
            log.warn( "SCIM on baseURL has been disabled" );
            res.setStatus( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        if (! isLicenseValid() ) {
            // The status is set before the writer is obtained and the message printed, so it takes
            // effect.
            res.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            String msg ="License error: App license for Obredor SSO is not valid. Consult UPM for details.";
            res.getWriter().print( msg );
            log.warn( msg );
            return;
        }
        super.service( req, res );
    }

    @Override
    protected Either<String,ScimServerSpi> getScimServerSpi(String tenantId) {
        // Yields the tenant's SPI when the config has one. Otherwise it yields an error text, e.g.
        // tenant "t1" gives "Tenant 't1' is unknown or disabled".
        return scimConfManager.getScimServerSpi(tenantId).toEither( String.format( "Tenant '%s' is unknown or disabled", tenantId ) );
    }

    /**
     * An absent license counts as invalid. A present one is judged by its own `isValid`.
     */
    private boolean isLicenseValid() {
        Option<PluginLicense> license = licenseManager.getLicense();
        if (! license.isDefined()) {
            return false;
        }
        return license.get().isValid();
    }

}
