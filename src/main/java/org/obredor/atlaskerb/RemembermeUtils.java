/*
 * Sets the host's remember-me cookie for a user by calling the authenticator's
 * getRememberMeService through reflection and asking the returned service to add the cookie.
 */
package org.obredor.atlaskerb;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.RememberMeService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemembermeUtils {
    private static final Logger log = LoggerFactory.getLogger("RemembermeUtils");

    public static void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        try {
            // The cast fails when the configured authenticator is not a DefaultAuthenticator. That
            // ClassCastException is caught below along with the reflection errors, so such
            // failures are logged and the caller's login goes on without the cookie.
            DefaultAuthenticator authenticator = (DefaultAuthenticator) SecurityConfigFactory.getInstance().getAuthenticator();
            final Class<?> authClass = DefaultAuthenticator.class;
            // Looked up on DefaultAuthenticator itself, so the lookup also works when the
            // configured authenticator is a subclass; setAccessible lets the call through whatever
            // the method's access level.
            final Method getRememberMeMethod = authClass.getDeclaredMethod("getRememberMeService");
            getRememberMeMethod.setAccessible(true);
            RememberMeService rememberMeService = (RememberMeService) getRememberMeMethod.invoke(authenticator);
            rememberMeService.addRememberMeCookie(request, response, username);
            log.debug("Remember My Login cookie was set for " + username);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassCastException e) {
            log.error("Problem calling authenticator to set Remember My Login cookie" + e);
        }
    }

}
