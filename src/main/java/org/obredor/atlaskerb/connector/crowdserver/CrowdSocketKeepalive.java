package org.obredor.atlaskerb.connector.crowdserver;

/**
 * Keeps a long-running answer's connection from idling out while items are still being fetched.
 */
public interface CrowdSocketKeepalive {
    /**
     * Called often while work goes on; writes something harmless only when the connection has been
     * quiet for a while.
     */
    void keepalive();
}
