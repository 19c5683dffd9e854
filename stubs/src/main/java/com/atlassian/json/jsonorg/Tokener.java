// Stand-in for the host's API, written for this project from the plug-in's callers; hands on to org.json.
package com.atlassian.json.jsonorg;

import org.json.JSONTokener;

/** Parses nested objects and arrays into this package's JSONObject and JSONArray. */
final class Tokener extends JSONTokener {
    Tokener(String source) {
        super(source);
    }

    @Override
    public Object nextValue() {
        char c = nextClean();
        back();
        if (c == '{') {
            return new JSONObject(this);
        }
        if (c == '[') {
            return new JSONArray(this);
        }
        return super.nextValue();
    }

    /** An org.json object or array turned into this package's type (a shallow copy); other values as they are. */
    static Object adapt(Object value) {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject copy = new JSONObject();
            for (String key : source.keySet()) {
                copy.put(key, adapt(source.opt(key)));
            }
            return copy;
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                copy.put(adapt(source.opt(i)));
            }
            return copy;
        }
        return value;
    }
}
