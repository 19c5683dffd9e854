// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
