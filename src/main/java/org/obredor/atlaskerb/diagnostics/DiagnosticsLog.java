package org.obredor.atlaskerb.diagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes failed login attempts to a log of their own, for troubleshooting client setups.
 */
@Component
public class DiagnosticsLog {
    /**
     * The logger has a fixed name rather than the class name, so logging settings must refer to
     * this name.
     */
    private final Logger log = LoggerFactory.getLogger("com.obtetro.DiagnosticsLog");

    /**
     * One line per failure with the time of the attempt, the login method and the reason. The reason
     * may hold client-supplied text, so it goes through SanitizedLogStatement.
     */
    public void loginFailed(String authType, String reason, Date timestamp) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe. A null
        // timestamp uses the current time. The offset is that of the server's time zone, for
        // example "+0100".
        String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(timestamp != null ? timestamp : new Date());
        String message = String.format("%s login failed at %s: %s", authType, time, reason);
        // The whole formatted line is sanitized, so authType is covered too.
        SanitizedLogStatement.of(message).andThenLog(msg -> log.warn(msg));
    }
}
