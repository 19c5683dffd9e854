/*
 * Records one login attempt for later display: the reason, client IP, optional exception, optional
 * Kerberos token and user, stamped with the time the record was built. Instances are immutable and
 * are made through attempt(reason, remoteIp), which returns a Builder whose optional fields stay
 * null unless set.
 */
package org.obredor.atlaskerb;

import java.util.Date;

import org.simplericity.serberuhs.DecodedKerberosToken;

public class LoginAttempt {

    private final String reason;
    private final String remoteIp;
    private final Throwable exception;
    private final String token;
    private final Date timestamp;
    private final String user;

    public LoginAttempt(String reason, String remoteIp, Throwable exception, String token, String user) {
        this.reason = reason;
        this.remoteIp = remoteIp;
        this.exception = exception;
        this.token = token;
        // The timestamp is taken here, so it marks when build() ran, not when the attempt began.
        this.timestamp = new Date();
        this.user = user;
    }

    public String getReason() {
        return reason;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public Throwable getException() {
        return exception;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSPNRealmEncoding() {
        try {
            DecodedKerberosToken decodedKerberosToken = KerbConfManager.decodeKerberosToken(token);
            return String.format("%s/%s@%s, EncType: %s", decodedKerberosToken.getService(), decodedKerberosToken.getHost(), decodedKerberosToken.getRealm(), decodedKerberosToken.getEncType());
        } catch(Exception e) {
            return null;
        }
    }


    public Date getTimestamp() {
        return timestamp;
    }

    public String getUser() {
        return user;
    }

    public static Builder attempt(String reason, String remoteIp) {
        return new Builder(reason, remoteIp);
    }

    public static class Builder {
        private final String reason;
        private final String remoteIp;
        private Throwable exception;
        private String token;
        private String user;

        public Builder(String reason, String remoteIp) {
            this.reason = reason;
            this.remoteIp = remoteIp;
        }

        public Builder exception(Throwable exception) {
            this.exception = exception;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public LoginAttempt build() {
            return new LoginAttempt(reason, remoteIp, exception, token, user);
        }

    }
}
