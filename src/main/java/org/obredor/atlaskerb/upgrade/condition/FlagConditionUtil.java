/*
 * Combines the request path and the remote user's admin status into one boolean: true only for a
 * system admin whose request URI does not contain a fixed plugin-key substring.
 */
package org.obredor.atlaskerb.upgrade.condition;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;

import io.vavr.control.Option;

import javax.servlet.http.HttpServletRequest;

public class FlagConditionUtil {
    public static boolean isAdminAndOutsideKssoContext(HttpContext httpContext, UserManager userManager) {
        // A null httpContext gives false here, so the path check then does not block the result.
        boolean isKssoUrl = Option.of(httpContext)
                .map(HttpContext::getRequest)
                .map(HttpServletRequest::getRequestURI)
                .map(path -> path.contains("no.obredor.kerberosauth.kerberosauth-plugin"))
                .getOrElse(false);

        boolean isAdmin = Option.of(userManager)
                .map(UserManager::getRemoteUserKey)
                .exists(userManager::isSystemAdmin);

        return isAdmin && !isKssoUrl;
    }
}
