// Stand-in for the host's event system, written for this project: synchronous dispatch to @EventListener methods.
package hoststub.platform;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Events are delivered on the publishing thread. A listener that throws is logged and the others still
 * get the event.
 */
public class StubEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(StubEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener " + listener + " failed on " + event, e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener method " + method + " is not accessible", e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
