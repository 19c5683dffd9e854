// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.mail.server;

public interface MailServerManager {
    boolean isDefaultSMTPMailServerDefined();

    /** The default outgoing server, or null when none is defined. */
    SMTPMailServer getDefaultSMTPMailServer();
}
