// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bitbucket.mail;

public interface MailService {
    /** Whether a mail server is configured. */
    boolean isHostConfigured();

    void submit(MailMessage message);
}
