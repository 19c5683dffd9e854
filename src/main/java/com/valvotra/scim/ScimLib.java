/*
 * Holds process-wide SCIM state: the event dispatcher that receives listener notifications, and
 * the Prometheus metrics shared by the servlet and the routes.
 */
package com.valvotra.scim;

import com.valvotra.scim.event.ScimEventDispatcher;
import com.valvotra.scim.event.ScimEventListener;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;
import io.vavr.collection.List;

public class ScimLib {
    /**
     * Replaced as a whole on each registration rather than changed in place. volatile makes the
     * new dispatcher visible to dispatcher() callers on other threads without locking.
     */
    private static volatile ScimEventDispatcher eventDispatcher = new ScimEventDispatcher(List.empty());

    public static ScimEventDispatcher dispatcher() {
        return eventDispatcher;
    }

    public static synchronized void registerListener(ScimEventListener listener) {
        // Synchronized so that two concurrent registrations cannot both read the old list and lose
        // one listener. Listeners keep registration order, and duplicates are not filtered.
        eventDispatcher = new ScimEventDispatcher(eventDispatcher.getListeners().append(listener));
    }

    public static final class Metrics {
        public static final Histogram serviceLatency = Histogram.build()
                .name("scim_service_latency_seconds")
                .help("ScimServlet service latency in seconds").register();
        public static final Histogram routeLatency = Histogram.build()
                .name("scim_route_latency_seconds")
                .labelNames("method", "resource", "version")
                .help("ScimRoute latency in seconds").register();
        public static final Counter filterTransformationsTotal = Counter.build()
                .name("scim_filter_transformation_total")
                .labelNames("success")
                .help("SCIM filter transformation count")
                .register();
    }
}
