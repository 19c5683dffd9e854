/*
 * Outcome of a keytab fetch: either the shared LOGIN_FAILED instance, whose keys are null, or a
 * successful login carrying the Kerberos keys, so check isLoginSuccessful before reading the keys.
 */
package org.obredor.atlaskerb;

import java.util.Set;

import javax.security.auth.kerberos.KerberosKey;

public class KeytabFetchResult {

    private final boolean loginSuccessful;
    private final Set<KerberosKey> keys;

    public static final KeytabFetchResult LOGIN_FAILED = new KeytabFetchResult(false);

    private KeytabFetchResult(boolean loginSuccessful) {
        this.loginSuccessful = loginSuccessful;
        this.keys = null;
    }

    public KeytabFetchResult(Set<KerberosKey> keys) {
        this.loginSuccessful = true;
        this.keys = keys;
    }

    public boolean isLoginSuccessful() {
        return loginSuccessful;
    }

    public Set<KerberosKey> getKeys() {
        return keys;
    }
}
