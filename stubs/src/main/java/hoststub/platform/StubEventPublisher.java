// Stand-in for the host's event system, written for this project: nothing in the stand-in listens to events.
package hoststub.platform;

import com.atlassian.event.api.EventPublisher;

public class StubEventPublisher implements EventPublisher {
    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
    }
}
