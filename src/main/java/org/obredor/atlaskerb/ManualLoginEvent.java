package org.obredor.atlaskerb;

/**
 * Names the log that records username/password login attempts when manual login logging is
 * enabled ({@link AtlasKerberosFilter}); the log's category is this class.
 */
public final class ManualLoginEvent {

    /**
     * Never instantiated; only the class serves, as the logger category.
     */
    private ManualLoginEvent() {
    }
}
