package com.valvotra.scim.event;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimResponse;

/**
 * Told about every parsed SCIM request and the response about to be written for it.
 */
public interface ScimEventListener {
    /**
     * Runs before the response is written; res is that response.
     */
    void onScimResponse(ScimRequest req, ScimResponse res);
}
