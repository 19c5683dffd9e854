// Stand-in for the host's mail server settings, written for this project: one default server that sends to the outbox.
package hoststub.platform;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

/** Creating it makes it the host's mail server manager, the one MailFactory.getServerManager() returns. */
public class StubMailServerManager implements MailServerManager {
    private final SMTPMailServer server;

    public StubMailServerManager(MailOutbox outbox) {
        this.server = email -> {
            try {
                outbox.add(email.getTo(), email.getSubject(), email.getBody());
            } catch (IllegalArgumentException e) {
                throw new MailException(e.getMessage(), e);
            }
        };
        MailFactory.setServerManager(this);
    }

    @Override
    public boolean isDefaultSMTPMailServerDefined() {
        return true;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return server;
    }
}
