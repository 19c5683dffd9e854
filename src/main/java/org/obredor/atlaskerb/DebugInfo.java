package org.obredor.atlaskerb;

import org.json.JSONObject;

/**
 * A component that can describe its configuration and state for the support page
 * ({@link DebugInfoServlet}).
 */
public interface DebugInfo {

    /**
     * Describes this component's configuration and state as one JSON object.
     */
    JSONObject asJson();
}
