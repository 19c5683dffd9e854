// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.mail;

/** A plain-text mail to one or more comma-separated recipients. */
public class Email {
    private final String to;
    private String subject;
    private String body;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }
}
