// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import hoststub.platform.StubRememberMeTokenDao;
import hoststub.sal.StubRememberMeService;
import hoststub.sal.StubSecurityConfig;

import java.util.List;

/**
 * Static access to the host's security configuration. The host sets it when it starts; until then it is
 * a DefaultAuthenticator that keeps the session on login.
 */
public final class SecurityConfigFactory {
    private static volatile SecurityConfig instance;

    private SecurityConfigFactory() {
    }

    public static void setInstance(SecurityConfig securityConfig) {
        instance = securityConfig;
    }

    public static synchronized SecurityConfig getInstance() {
        if (instance == null) {
            instance = new StubSecurityConfig(new DefaultAuthenticator(new StubRememberMeService(new StubRememberMeTokenDao())), false, List.of());
        }
        return instance;
    }
}
