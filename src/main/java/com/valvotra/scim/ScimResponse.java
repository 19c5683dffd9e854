/*
 * Holds a response as immutable values: a status, a body that is present only when the JSON
 * constructor is used, and headers. Both public constructors delegate to the private one.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

/**
 * A SCIM response: status, optional JSON body and the headers to send.
 */
public class ScimResponse {
    private final ScimResponseCode status;
    private final Option<JSONObject> responseJson;
    private final Map<String, List<String>> responseHeaders;
    /**
     * Taken from System.nanoTime when the response is created. Subtracting ScimRequest.getTs gives
     * the elapsed nanoseconds; the raw value means nothing on its own.
     */
    private final long ts = System.nanoTime();

    public ScimResponse(ScimResponseCode status, JSONObject responseJson, Map<String, List<String>> responseHeaders) {
        // Option.of turns a null body into none, so passing null behaves like the header-only
        // constructor.
        this(status, Option.of(responseJson), responseHeaders);
    }

    public ScimResponse(ScimResponseCode status, Map<String, List<String>> responseHeaders) {
        this(status, Option.none(), responseHeaders);
    }

    private ScimResponse(ScimResponseCode status, Option<JSONObject> responseJson, Map<String, List<String>> responseHeaders) {
        this.status = status;
        this.responseJson = responseJson;
        this.responseHeaders = responseHeaders;
    }

    public ScimResponseCode getStatus() {
        return status;
    }

    public Option<JSONObject> getResponseJson() {
        return responseJson;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Creation time in nanoseconds (System.nanoTime).
     */
    public long getTs() {
        return ts;
    }

    @Override
    public String toString() {
        // Prints only the numeric status, for example "ScimResponse{404}" for NOT_FOUND; the body
        // and headers are left out.
        return "ScimResponse{" + status.intValue() + "}";
    }
}
