package org.obredor.atlaskerb.jaas;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration for logging in as a service principal from a keytab file, as an acceptor only:
 * the login reads the principal's keys from the keytab into the Subject and never contacts the KDC.
 * The same Krb5LoginModule entry is returned for every application name.
 */
public class JaasConfig extends Configuration {

    private final AppConfigurationEntry entry;

    public JaasConfig(File keytabFile, String principal) {
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        // An absolute path, so the module does not resolve it against the working directory.
        options.put("keyTab", keytabFile.getAbsolutePath());
        options.put("principal", principal);
        // Keeps the service keys in the Subject, which accepting incoming tickets needs.
        options.put("storeKey", "true");
        // No callback is asked for input. Without a matching key in the keytab, the login fails
        // instead.
        options.put("doNotPrompt", "true");
        options.put("isInitiator", "false");
        // Re-reads the Kerberos configuration on each login, so changes apply without a restart.
        options.put("refreshKrb5Config", "true");

        entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The name is ignored. A new array is returned each call so a caller cannot alter the one
        // shared entry list.
        return new AppConfigurationEntry[]{entry};
    }

    @Override
    public void refresh() {
    }
}
