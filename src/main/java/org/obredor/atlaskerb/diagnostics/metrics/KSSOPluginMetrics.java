/*
 * Declares two Prometheus summaries that are registered in the default registry when the class
 * loads, so login code can time resolving a user in a directory and the optional update of a user
 * from a remote directory.
 */
package org.obredor.atlaskerb.diagnostics.metrics;

import io.prometheus.client.Summary;

/**
 * registers KSSO plugin relevant metrics
 */
public class KSSOPluginMetrics {
    public static final Summary resolveUserInDirectoryLatency = Summary.build()
            .name("ksso_resolve_user_in_directory_latency_seconds")
            .help("Time to resolve (and update) username in a directory when logging in.")
            .register();
    public static final Summary optionalUserUpdateLatency = Summary.build()
            .name("ksso_optional_user_update_latency_seconds")
            .help("Time to update a user and groups from a remote directory during login.")
            .register();
}
