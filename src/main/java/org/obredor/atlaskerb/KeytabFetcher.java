/*
 * Obtains Kerberos keys for a host's HTTP service principal by logging in to a given KDC with the
 * account password through JAAS, and can write such keys out as a keytab file. fetch() temporarily
 * points the JVM-wide krb5 system properties at the supplied KDC and realm, logs in through an
 * in-memory configuration holding one required Krb5LoginModule, and returns the keys found in the
 * subject's private credentials.
 */
package org.obredor.atlaskerb;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.obredor.atlaskerb.keytab.KeytabEntry;
import org.obredor.atlaskerb.keytab.PrincipalName;

public class KeytabFetcher {

  private final static String KDC_PROPERTY = "java.security.krb5.kdc";
  private final static String REALM_PROPERTY = "java.security.krb5.realm";
  private final static String CONF_PROPERTY = "java.security.krb5.conf";


  public KeytabFetchResult fetch(String realm, String host, String kdc, String password) throws LoginException {
    final String spn = "HTTP/" + host + "@" + realm;

    final Configuration conf = createConfiguration();

    LoginContext ctx;

    // The current values are saved before being overwritten because these properties are
    // process-wide; the finally block restores each one, or clears it if it was unset.
    String prevKdc = System.getProperty(KDC_PROPERTY);
    String prevConf = System.getProperty(CONF_PROPERTY);
    String prevRealm = System.getProperty(REALM_PROPERTY);

    try {
      System.setProperty(KDC_PROPERTY, kdc);
      // The config-file property points at a path that does not exist, so the login depends on the
      // kdc and realm properties set around it.
      System.setProperty(CONF_PROPERTY, "/file/does/not/exists");
      System.setProperty(REALM_PROPERTY, realm);
      try {
        ctx = new NameAndPasswordLoginContext(conf, spn, password);
        ctx.login();
        return new KeytabFetchResult(ctx.getSubject().getPrivateCredentials(KerberosKey.class));
      } catch (LoginException e) {

        // Retry with a trailing newline appended to the password
        ctx = new NameAndPasswordLoginContext(conf, spn, password + "\n");
        try {
          ctx.login();
          return new KeytabFetchResult(ctx.getSubject().getPrivateCredentials(KerberosKey.class));
        } catch (LoginException e1) {
          return KeytabFetchResult.LOGIN_FAILED;
        }
      }

    } finally {
      if (prevKdc != null) {
        System.setProperty(KDC_PROPERTY, prevKdc);
      } else {
        System.clearProperty(KDC_PROPERTY);
      }

      if (prevRealm != null) {
        System.setProperty(REALM_PROPERTY, prevRealm);
      } else {
        System.clearProperty(REALM_PROPERTY);
      }

      if (prevConf != null) {
        System.setProperty(CONF_PROPERTY, prevConf);
      } else {
        System.clearProperty(CONF_PROPERTY);
      }
    }
  }


  /**
   * Builds one keytab entry per key, giving every entry the caller's kvno, and writes them all to
   * test.keytab in the working directory, replacing any existing file.
   */
  static public void writeKeys(Set<KerberosKey> keys, int kvno) throws IOException {
    List<KeytabEntry> entries = new ArrayList<>();

    for (KerberosKey key : keys) {
      entries.add(new KeytabEntry(
              PrincipalName.parse(key.getPrincipal().getName(), key.getPrincipal().getNameType()),
              0,
              kvno,
              key.getKeyType(),
              key.getEncoded()
      ));
    }

    try (FileOutputStream out = new FileOutputStream("test.keytab")) {
      new org.obredor.atlaskerb.keytab.Keytab().write(entries, out);
    }

  }


  private static Configuration createConfiguration() {
    final Map<String, String> options = new HashMap<>();

    // useTicketCache defaults to false but can be switched on through a system property of the
    // same name; storeKey makes the module keep the derived keys in the subject, where fetch()
    // reads them back.
    options.put("useTicketCache", System.getProperty("useTicketCache", "false"));
    options.put("storeKey", "true");
    options.put("debuginfo", "true");
    options.put("refreshKrb5Config", "true");

    final AppConfigurationEntry entry = new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            options);

    return new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String s) {
        // The same single entry is returned for any application name, so the name passed to the
        // login context has no effect on which module runs.
        return new AppConfigurationEntry[]{entry};
      }

      @Override
      public void refresh() {
      }
    };
  }

  private static class NameAndPasswordLoginContext extends LoginContext {
    public NameAndPasswordLoginContext(final Configuration conf, final String user, final String password) throws LoginException {
      // The handler answers name and password prompts with the supplied values and ignores every
      // other callback type.
      super("GSSClientConfig", null, new CallbackHandler() {
        @Override
        public void handle(Callback[] callbacks) {
          for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
              ((NameCallback) callback).setName(user);
            } else if (callback instanceof PasswordCallback) {
              ((PasswordCallback) callback).setPassword(password.toCharArray());
            }
          }
        }
      }, conf);
    }
  }

}
