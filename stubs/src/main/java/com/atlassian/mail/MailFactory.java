// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/** Static access to the host's mail servers; the host (the launcher) sets the manager at start. */
public final class MailFactory {
    private static volatile MailServerManager serverManager;

    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return serverManager;
    }

    public static void setServerManager(MailServerManager manager) {
        serverManager = manager;
    }
}
