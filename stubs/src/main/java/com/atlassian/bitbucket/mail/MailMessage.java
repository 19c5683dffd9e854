// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.bitbucket.mail;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A plain-text mail, made with its Builder. */
public final class MailMessage {
    private final Set<String> to;
    private final String subject;
    private final String text;

    private MailMessage(Builder builder) {
        this.to = Collections.unmodifiableSet(new LinkedHashSet<>(builder.to));
        this.subject = builder.subject;
        this.text = builder.text;
    }

    public Set<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private final Set<String> to = new LinkedHashSet<>();
        private String subject;
        private String text;

        public Builder to(String address) {
            to.add(address);
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public MailMessage build() {
            if (to.isEmpty()) {
                throw new IllegalStateException("A mail needs a recipient");
            }
            return new MailMessage(this);
        }
    }
}
