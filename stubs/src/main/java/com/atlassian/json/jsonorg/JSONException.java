// Stand-in for the host's API, written for this project from the plug-in's callers; hands on to org.json.
package com.atlassian.json.jsonorg;

/** Thrown by this package's JSONObject and JSONArray for every org.json failure. */
public class JSONException extends org.json.JSONException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }

    static <T> T translate(java.util.function.Supplier<T> call) {
        try {
            return call.get();
        } catch (JSONException e) {
            throw e;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }
}
