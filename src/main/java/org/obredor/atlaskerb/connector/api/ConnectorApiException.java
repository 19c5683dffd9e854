package org.obredor.atlaskerb.connector.api;

import com.atlassian.json.jsonorg.JSONObject;

/**
 * A remote directory answered a request with an error status. Unchecked, so it can leave the
 * handler callbacks and batch callbacks of the connectors.
 */
public class ConnectorApiException extends RuntimeException {

    private final int status;
    private final String responseMessage;
    private final JSONObject json;

    /**
     * @param status          the HTTP status (or the status of a batch sub-request)
     * @param responseMessage the status text or a description of the failed request
     * @param json            the error body sent back, or null when there was none
     */
    public ConnectorApiException(int status, String responseMessage, JSONObject json) {
        super(status + " " + responseMessage + (json != null ? ": " + json : ""));
        this.status = status;
        this.responseMessage = responseMessage;
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public JSONObject getJson() {
        return json;
    }
}
