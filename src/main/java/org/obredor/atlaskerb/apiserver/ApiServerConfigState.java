package org.obredor.atlaskerb.apiserver;

/**
 * One saved configuration of the API server. The state id changes on every save, so a server
 * started from a state can tell whether the stored configuration has moved on.
 */
public class ApiServerConfigState {

    private final String stateId;
    private final boolean enabled;
    private final String address;
    private final int port;

    public ApiServerConfigState(String stateId, boolean enabled, String address, int port) {
        this.stateId = stateId;
        this.enabled = enabled;
        this.address = address;
        this.port = port;
    }

    public String getStateId() {
        return stateId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /**
     * A null id matches only a state that was also read with a null id, before any save.
     */
    public boolean isCurrent(String stateId) {
        // Checked first so that equals is never called on null; two null ids count as the same
        // state.
        if (stateId == null) {
            return this.stateId == null;
        }
        // A non-null id never matches a state that was read with a null id.
        return stateId.equals(this.stateId);
    }
}
