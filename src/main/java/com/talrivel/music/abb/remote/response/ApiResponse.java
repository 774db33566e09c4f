/*
 * A map of reply values with typed getters that fall back instead of failing: getString gives null
 * for a missing key, and getInt gives 0 for anything that is not a number.
 */
package com.talrivel.music.abb.remote.response;

import java.util.HashMap;

/**
 * A reply of the "record" servers, kept as key/value pairs.
 */
public class ApiResponse extends HashMap<String, Object> {
    /**
     * A plain field, kept apart from the map's entries.
     */
    public boolean success = false;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        Object value = get(key);
        // Non-integers are truncated, so 3.7 gives 3.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
