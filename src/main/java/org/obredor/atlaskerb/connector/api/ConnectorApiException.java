package org.obredor.atlaskerb.connector.api;

import com.atlassian.json.jsonorg.JSONObject;

/**
 * A remote directory answered a request with an error status. Unchecked, so it can leave the
 * handler callbacks and batch callbacks of the connectors.
 */
public class ConnectorApiException extends RuntimeException {

    /**
     * @param status          the HTTP status (or the status of a batch sub-request)
     * @param responseMessage the status text or a description of the failed request
     * @param json            the error body sent back, or null when there was none
     */
    public ConnectorApiException(int status, String responseMessage, JSONObject json) {
        // The message reads like "404 Not Found: {...}", and the colon part is left out when json
        // is null. No cause is attached.
        super(status + " " + responseMessage + (json != null ? ": " + json : ""));
    }
}
