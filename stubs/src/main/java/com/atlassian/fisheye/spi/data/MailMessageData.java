// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.List;

/** A mail to send: recipients, subject and a body; the outbox keeps the text whatever its content type. */
public class MailMessageData {
    private final List<String> recipients = new ArrayList<>();
    private String subject;
    private String bodyText;

    public void addRecipient(String recipient) {
        recipients.add(recipient);
    }

    public List<String> getRecipients() {
        return new ArrayList<>(recipients);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBodyText(String contentType, String text) {
        this.bodyText = text;
    }

    public String getBodyText() {
        return bodyText;
    }
}
