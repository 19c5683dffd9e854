// Stand-in for the host's mail service, written for this project: sends to the mail outbox.
package hoststub.platform;

import com.atlassian.fisheye.spi.data.MailMessageData;
import com.atlassian.fisheye.spi.services.MailService;

public class StubFecruMailService implements MailService {
    private final MailOutbox outbox;

    public StubFecruMailService(MailOutbox outbox) {
        this.outbox = outbox;
    }

    @Override
    public boolean isConfigured() {
        return outbox != null;
    }

    @Override
    public void sendMessage(MailMessageData message) {
        outbox.add(String.join(", ", message.getRecipients()), message.getSubject(), message.getBodyText());
    }
}
