/*
 * Wraps a JSON property object with getters that return the given fallback when the object is null
 * or the key is absent or of another type. Identity rests on the "id" property: two objects are
 * equal only when they share a runtime class and both carry the same non-null id; without an id an
 * object equals only itself.
 */
package com.briveto;

import org.json.JSONArray;
import org.json.JSONObject;

public class SObject {

    protected JSONObject properties = null;

    public SObject(JSONObject properties) {
        setProperties(properties);
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public boolean equals(Object obj) {
        return (this == obj || (obj != null && obj.getClass() == this.getClass()
                && getIdentifier() != null
                && ((SObject) obj).getIdentifier() != null
                && getIdentifier().equals(((SObject) obj).getIdentifier())));
    }

    /**
     * Uses the same "id" as equals, so equal objects hash alike; without an id, as the instance.
     */
    public int hashCode() {
        return getIdentifier() != null ? getIdentifier().hashCode() : super.hashCode();
    }

    public String getIdentifier() {
        // A missing id gives null rather than an empty string, so the object counts as having no
        // identity.
        return getString("id", null);
    }

    public String getName() {
        // Missing name yields an empty string.
        return getString("name");
    }

    public int getInt(String key, int fallback) {
        return properties != null ? properties.optInt(key, fallback) : fallback;
    }

    public double getDouble(String key, double fallback) {
        return properties != null ? properties.optDouble(key, fallback) : fallback;
    }

    public String getString(String key, String fallback) {
        return properties != null ? properties.optString(key, fallback) : fallback;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public JSONObject getObject(String key, JSONObject fallback) {
        // Falls back when the value is absent or not a JSON object.
        return properties != null ? properties.optJSONObject(key) != null ? properties.optJSONObject(key) : fallback : fallback;
    }

    public JSONObject getObject(String key) {
        return getObject(key, null);
    }

    public JSONArray getArray(String key, JSONArray fallback) {
        return properties != null ? properties.optJSONArray(key) != null ? properties.optJSONArray(key) : fallback : fallback;
    }

    public JSONArray getArray(String key) {
        return getArray(key, null);
    }
}
