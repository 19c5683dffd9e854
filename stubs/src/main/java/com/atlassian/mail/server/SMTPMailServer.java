// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {
    void send(Email email) throws MailException;
}
