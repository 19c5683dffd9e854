/*
 * Records failed logins when client failure collection is enabled. Each attempt gets a summary of
 * its Kerberos token and request, which is sent to the diagnostics log. The attempt is also kept
 * in a bounded, newest-first in-memory history that failures() copies out. The deque is the shared
 * state, and every access to it synchronizes on the deque itself.
 */
package org.obredor.atlaskerb.diagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.LoginAttempt;
import org.simplericity.serberuhs.DecodedKerberosToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FailureListener {

    private final Logger log = LoggerFactory.getLogger(FailureListener.class);

    /**
     * Sets the capacity of the history; entries beyond it are dropped, oldest first.
     */
    private final int numFailures = 200;
    private final ArrayDeque<LoginAttempt> failures = new ArrayDeque<>(numFailures);

    private final KerbConfManager kerbConfManager;
    private final DiagnosticsLog diagnosticsLog;

    @Inject
    public FailureListener(KerbConfManager kerbConfManager, DiagnosticsLog diagnosticsLog) {
        this.kerbConfManager = kerbConfManager;
        this.diagnosticsLog = diagnosticsLog;
    }

    public List<LoginAttempt> failures() {
        synchronized (failures) {
            // Returns a copy made under the lock, so callers can iterate over it while new
            // failures are added.
            return new ArrayList<>(failures);
        }
    }

    public void failed(LoginAttempt.Builder loginAttempt, String requestUri) {
        failed(loginAttempt.build(), requestUri);
    }

    public void failed(LoginAttempt loginAttempt, String requestUri) {
        log.debug("Registering failed LoginAttempt, reason='{}'", loginAttempt.getReason());
        // When collection is disabled, only the debug line above is written.
        if (kerbConfManager.isClientFailureCollectionEnabled()) {
            String exceptionMessage = null;
            DecodedKerberosToken decodedKerberosToken = null;
            try {
                decodedKerberosToken = KerbConfManager.decodeKerberosToken(loginAttempt.getToken());
            } catch (Exception e) {
                exceptionMessage = e.getMessage();
                log.debug("Unable to decode Kerberos token during failure analysis", e);
            }

            // If decoding threw, the reason carries the exception's message, which reads "null"
            // when the exception had none. A decoded token replaces this with service/host@realm
            // and the encryption type.
            String reason = String.format("Unable to parse KerberosTicket: %s", exceptionMessage);
            if (decodedKerberosToken != null) {
                reason = String.format("KerberosTicket: %s/%s@%s, EncType: %s", decodedKerberosToken.getService(),
                        decodedKerberosToken.getHost(), decodedKerberosToken.getRealm(), decodedKerberosToken.getEncType());
            }
            reason += String.format(", RequestUri: %s, RemoteIP: %s, Reason: %s, Exception: %s", requestUri,
                    loginAttempt.getRemoteIp(), loginAttempt.getReason(),
                    loginAttempt.getException());

            diagnosticsLog.loginFailed("Kerberos", reason, loginAttempt.getTimestamp());

            synchronized (failures) {
                failures.addFirst(loginAttempt);
                // For example, the 201st failure is added at the front, the size becomes 201, and
                // the oldest entry at the back is removed, leaving 200.
                while (failures.size() > numFailures) {
                    failures.removeLast();
                }
            }
        }
    }
}
