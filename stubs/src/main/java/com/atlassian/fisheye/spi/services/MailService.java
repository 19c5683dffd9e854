// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.MailMessageData;

public interface MailService {
    /** Whether a mail server is configured. */
    boolean isConfigured();

    void sendMessage(MailMessageData message);
}
