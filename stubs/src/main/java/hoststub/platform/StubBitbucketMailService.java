// Stand-in for the host's mail service, written for this project: sends to the mail outbox.
package hoststub.platform;

import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;

public class StubBitbucketMailService implements MailService {
    private final MailOutbox outbox;

    public StubBitbucketMailService(MailOutbox outbox) {
        this.outbox = outbox;
    }

    @Override
    public boolean isHostConfigured() {
        return outbox != null;
    }

    @Override
    public void submit(MailMessage message) {
        outbox.add(String.join(", ", message.getTo()), message.getSubject(), message.getText());
    }
}
