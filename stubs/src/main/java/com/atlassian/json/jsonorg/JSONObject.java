// Stand-in for the host's API, written for this project from the plug-in's callers; hands on to org.json.
package com.atlassian.json.jsonorg;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONTokener;

/**
 * An org.json object whose nested objects and arrays are this package's JSONObject and JSONArray, and
 * whose failures are this package's JSONException.
 */
public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        this(parse(source), true);
    }

    public JSONObject(Map<?, ?> map) {
        super(map);
    }

    /** A copy of the named keys of another object (missing keys are left out). */
    public JSONObject(org.json.JSONObject source, String... names) {
        super(source, names);
    }

    JSONObject(JSONTokener tokener) {
        super(tokener);
    }

    private JSONObject(JSONObject parsed, boolean copy) {
        super();
        for (String key : parsed.keySet()) {
            super.put(key, parsed.opt(key));
        }
    }

    private static JSONObject parse(String source) {
        if (source == null) {
            throw new JSONException("Source is null");
        }
        return JSONException.translate(() -> new JSONObject(new Tokener(source)));
    }

    /** Stores the adapted value back, so that changes to a nested object or array show in this one. */
    private Object adapted(String key, Object value) {
        Object result = Tokener.adapt(value);
        if (result != value) {
            super.put(key, result);
        }
        return result;
    }

    /** The keys, like keys(). */
    public Iterator<String> iterator() {
        return keys();
    }

    @Override
    public Object get(String key) {
        return adapted(key, JSONException.translate(() -> super.get(key)));
    }

    @Override
    public Object opt(String key) {
        return key == null ? null : adapted(key, super.opt(key));
    }

    @Override
    public String getString(String key) {
        return JSONException.translate(() -> super.getString(key));
    }

    @Override
    public boolean getBoolean(String key) {
        return JSONException.translate(() -> super.getBoolean(key));
    }

    @Override
    public int getInt(String key) {
        return JSONException.translate(() -> super.getInt(key));
    }

    @Override
    public long getLong(String key) {
        return JSONException.translate(() -> super.getLong(key));
    }

    @Override
    public double getDouble(String key) {
        return JSONException.translate(() -> super.getDouble(key));
    }

    @Override
    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    @Override
    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public JSONObject put(String key, Object value) {
        JSONException.translate(() -> super.put(key, value));
        return this;
    }

    @Override
    public JSONObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSONObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSONObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSONObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSONObject put(String key, float value) {
        return put(key, (Object) value);
    }

    @Override
    public JSONObject put(String key, Collection<?> value) {
        return put(key, (Object) new JSONArray(value));
    }

    @Override
    public JSONObject put(String key, Map<?, ?> value) {
        return put(key, (Object) new JSONObject(value));
    }
}
