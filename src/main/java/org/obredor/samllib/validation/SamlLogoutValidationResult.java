package org.obredor.samllib.validation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;

/**
 * Findings for one LogoutRequest or LogoutResponse received from the identity provider.
 */
public class SamlLogoutValidationResult extends AbstractSamlValidationResult {

    /**
     * Every time check on the message compares with this now, so one message is judged against a
     * single instant.
     */
    public SamlLogoutValidationResult(HttpServletRequest request, HttpServletResponse response, ServiceProviderSpi serviceProviderSpi, DateTime now) {
        super(request, response, serviceProviderSpi, now);
    }
}
