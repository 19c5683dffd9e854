/*
 * Builds login success and failure messages and writes them at info level, through
 * SanitizedLogStatement, to one fixed audit logger name.
 */
package org.obredor.atlaskerb.diagnostics;

import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogFacade {
    private final Logger log = LoggerFactory.getLogger("com.obtetro.AuditLog");

    public void loginSuccess(String username, String authtype) {
        String message = String.format("The user '%s' has PASSED authentication", username);
        // For example, user "u1" with authtype "Kerberos" gives "The user 'u1' has PASSED
        // authentication using Kerberos."; a null authtype just ends the sentence with a period.
        message = authtype != null ? String.format("%s using %s.", message, authtype) : message + ".";

        SanitizedLogStatement.of(message).andThenLog(msg -> log.info(msg));
    }

    public void loginFailed(String username, String authtype, String reason) {
        String message = String.format("The user '%s' has FAILED authentication", username);
        message = authtype != null ? String.format("%s using %s.", message, authtype) : message + ".";
        // When a reason is given, it follows after that period.
        if(reason != null) {
            message += " Reason: " + reason;
        }

        SanitizedLogStatement.of(message).andThenLog(msg -> log.info(msg));
    }
}
