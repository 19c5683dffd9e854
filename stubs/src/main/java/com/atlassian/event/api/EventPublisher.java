// Stand-in for the host's API, written for this project from the plug-in's callers.
package com.atlassian.event.api;

public interface EventPublisher {
    /** Hands the event to every registered listener's @EventListener methods whose parameter type accepts it. */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
