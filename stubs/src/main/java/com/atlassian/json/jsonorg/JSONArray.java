// Stand-in for the host's API, written for this project from the plug-in's callers; hands on to org.json.
package com.atlassian.json.jsonorg;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONTokener;

/**
 * An org.json array whose nested objects and arrays are this package's JSONObject and JSONArray, and
 * whose failures are this package's JSONException.
 */
public class JSONArray extends org.json.JSONArray {
    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        this(parse(source), true);
    }

    public JSONArray(Collection<?> collection) {
        super(collection);
    }

    JSONArray(JSONTokener tokener) {
        super(tokener);
    }

    private JSONArray(JSONArray parsed, boolean copy) {
        super();
        for (int i = 0; i < parsed.length(); i++) {
            super.put(parsed.opt(i));
        }
    }

    private static JSONArray parse(String source) {
        if (source == null) {
            throw new JSONException("Source is null");
        }
        return JSONException.translate(() -> new JSONArray(new Tokener(source)));
    }

    private Object adapted(int index, Object value) {
        Object result = Tokener.adapt(value);
        if (result != value) {
            super.put(index, result);
        }
        return result;
    }

    @Override
    public Object get(int index) {
        return adapted(index, JSONException.translate(() -> super.get(index)));
    }

    @Override
    public Object opt(int index) {
        return index < 0 || index >= length() ? null : adapted(index, super.opt(index));
    }

    @Override
    public Iterator<Object> iterator() {
        for (int i = 0; i < length(); i++) {
            opt(i);
        }
        return super.iterator();
    }

    @Override
    public String getString(int index) {
        return JSONException.translate(() -> super.getString(index));
    }

    @Override
    public boolean getBoolean(int index) {
        return JSONException.translate(() -> super.getBoolean(index));
    }

    @Override
    public int getInt(int index) {
        return JSONException.translate(() -> super.getInt(index));
    }

    @Override
    public long getLong(int index) {
        return JSONException.translate(() -> super.getLong(index));
    }

    @Override
    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    @Override
    public JSONArray getJSONArray(int index) {
        Object value = get(index);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray optJSONArray(int index) {
        Object value = opt(index);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public JSONArray put(Object value) {
        JSONException.translate(() -> super.put(value));
        return this;
    }

    @Override
    public JSONArray put(boolean value) {
        return put((Object) value);
    }

    @Override
    public JSONArray put(int value) {
        return put((Object) value);
    }

    @Override
    public JSONArray put(long value) {
        return put((Object) value);
    }

    @Override
    public JSONArray put(double value) {
        return put((Object) value);
    }

    @Override
    public JSONArray put(float value) {
        return put((Object) value);
    }

    @Override
    public JSONArray put(Collection<?> value) {
        return put((Object) new JSONArray(value));
    }

    @Override
    public JSONArray put(Map<?, ?> value) {
        return put((Object) new JSONObject(value));
    }

    @Override
    public JSONArray put(int index, Object value) {
        JSONException.translate(() -> super.put(index, value));
        return this;
    }
}
