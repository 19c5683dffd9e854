/*
 * Sends each finished request and response pair to every listener, in list order.
 */
package com.valvotra.scim.event;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimResponse;

import io.vavr.collection.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable list of listeners; a failing listener is logged and does not stop the others or the
 * response.
 */
public class ScimEventDispatcher {
    private static final Logger log = LoggerFactory.getLogger(ScimEventDispatcher.class);

    private final List<ScimEventListener> listeners;

    public ScimEventDispatcher(List<ScimEventListener> listeners) {
        this.listeners = listeners;
    }

    public List<ScimEventListener> getListeners() {
        return listeners;
    }

    public void notifyResponse(ScimRequest req, ScimResponse res) {
        for (ScimEventListener listener : listeners) {
            try {
                listener.onScimResponse(req, res);
            } catch (RuntimeException e) {
                // Because e is passed after the placeholder's argument, SLF4J logs its stack trace
                // as well as the message.
                log.warn("SCIM event listener failed: {}", e.getMessage(), e);
            }
        }
    }
}
