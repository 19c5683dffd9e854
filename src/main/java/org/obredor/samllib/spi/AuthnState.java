package org.obredor.samllib.spi;

import java.io.Serializable;

/**
 * State kept for one AuthnRequest in flight, stored under the request ID when the request is sent
 * and removed when the Response answering it arrives. Its presence is what counts: a Response
 * whose InResponseTo finds no state was not asked for, or was already consumed. Serializable so
 * a replicated cache can copy it between nodes.
 */
public class AuthnState implements Serializable {

    /**
     * Fixed, so nodes can read each other's copies as long as the class keeps no fields.
     */
    private static final long serialVersionUID = 1L;
}
