// Stand-in for the host's outgoing mail server, written for this project: keeps sent mail for the launcher to print.
package hoststub.platform;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Every mail the host's mail services send ends up here, oldest first. */
public class MailOutbox {
    private final List<Message> messages = new ArrayList<>();

    public synchronized void add(String to, String subject, String body) {
        if (to == null || to.isBlank()) {
            throw new IllegalArgumentException("A mail needs a recipient");
        }
        messages.add(new Message(to, subject, body));
    }

    public synchronized void printTo(PrintStream out) {
        for (Message m : messages) {
            out.println("To: " + m.to);
            out.println("Subject: " + m.subject);
            out.println();
            out.println(m.body);
            out.println("----");
        }
    }

    private static final class Message {
        private final String to;
        private final String subject;
        private final String body;

        Message(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }
}
