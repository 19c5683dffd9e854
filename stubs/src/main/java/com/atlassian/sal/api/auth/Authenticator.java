// Stand-in for the host's API (SAL), written for this project from the plug-in's callers.
package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.message.Message;

import java.security.Principal;

public interface Authenticator {
    abstract class Result {
        private final Principal principal;

        Result(Principal principal) {
            this.principal = principal;
        }

        public Principal getPrincipal() {
            return principal;
        }

        public static class Success extends Result {
            public Success(Principal principal) {
                super(principal);
            }

            /**
             * Drops the message; SAL's result keeps it.
             */
            public Success(Message message, Principal principal) {
                super(principal);
            }
        }
    }
}
