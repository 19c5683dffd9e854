/*
 * Keeps running counts of authentication outcomes, each in an AtomicLong that a void method raises
 * by one and a matching getter reads, so concurrent request threads can update them without locks.
 * Every count starts at zero when the object is built, and the construction time is kept so
 * readers can show the period the counts cover.
 */
package org.obredor.atlaskerb;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class Stats {
    private final AtomicLong attempts = new AtomicLong();
    /**
     * Set once in the constructor; every counter is zero at that moment, so it marks the start of
     * the counting window.
     */
    private final Date since;
    private final AtomicLong successes = new AtomicLong();
    private final AtomicLong wrongTokenBasic = new AtomicLong();
    private final AtomicLong wrongTokenNtlm = new AtomicLong();
    private final AtomicLong wrongTokenNotNegotiate = new AtomicLong();
    private final AtomicLong failedParsingToken = new AtomicLong();
    private final AtomicLong authFailed = new AtomicLong();
    private final AtomicLong missingUsers = new AtomicLong();
    private final AtomicLong lacksPermission = new AtomicLong();
    private final AtomicLong lacksRequiredGroup = new AtomicLong();
    private final AtomicLong wrongTokenNotKerberos = new AtomicLong();
    private final AtomicLong failedDecodingToken = new AtomicLong();
    private final AtomicLong kerberosLockout = new AtomicLong();

    public Stats() {
        this.since = new Date();
    }

    public void attempt() {
        // incrementAndGet is atomic, so two requests counting at the same time never lose an
        // increment.
        attempts.incrementAndGet();
    }

    public long getAttempts() {
        return attempts.get();
    }

    public long getSuccesses() {
        return successes.get();
    }

    public void success() {
        successes.incrementAndGet();
    }

    public void missingUser() {
        missingUsers.incrementAndGet();
    }

    public long getMissingUsers() {
        return missingUsers.get();
    }

    public void authFailed() {
        authFailed.incrementAndGet();
    }

    public void wrongTokenBasic() {
        wrongTokenBasic.incrementAndGet();
    }

    public void wrongTokenNtlm() {
        wrongTokenNtlm.incrementAndGet();
    }

    public void wrongTokenNotNegotiate() {
        wrongTokenNotNegotiate.incrementAndGet();

    }

    public void wrongTokenNotKerberos() {
        wrongTokenNotKerberos.incrementAndGet();
    }

    public void failedDecodingToken() {
        failedDecodingToken.incrementAndGet();
    }

    public void failedParsingToken() {
        failedParsingToken.incrementAndGet();
    }

    public void lacksPermission() { lacksPermission.incrementAndGet(); }

    public void lacksRequiredGroup() { lacksRequiredGroup.incrementAndGet(); }

    public void kerberosLockout() { kerberosLockout.incrementAndGet(); }

    public long getLacksPermission() {
        return lacksPermission.get();
    }

    public long getLacksRequiredGroup() { return lacksRequiredGroup.get(); }

    public long getWrongTokenBasic() {
        return wrongTokenBasic.get();
    }

    public long getWrongTokenNtlm() {
        return wrongTokenNtlm.get();
    }

    public long getWrongTokenNotNegotiate() {
        return wrongTokenNotNegotiate.get();
    }

    public long getFailedParsingToken() {
        return failedParsingToken.get();
    }

    public long getAuthFailed() {
        return authFailed.get();
    }

    public long getWrongTokenNotKerberos() {
        return wrongTokenNotKerberos.get();
    }

    public long getFailedDecodingToken() {
        return failedDecodingToken.get();
    }

    /**
     * Returns the held Date instance itself, not a copy, so a caller changing it would change this
     * object's start time.
     */
    public Date getSince() {
        return since;
    }

    /**
     * Unlike the other getters this returns the AtomicLong itself rather than its current value,
     * so callers read it with get().
     */
    public AtomicLong getKerberosLockout() {
        return kerberosLockout;
    }
}
