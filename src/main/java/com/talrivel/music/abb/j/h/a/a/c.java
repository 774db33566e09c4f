/*
 * LinkedHashMap keeps keys in JSON order; only d can return null and no getter throws, so lookups
 * can be chained.
 */
package com.talrivel.music.abb.j.h.a.a;

import java.util.LinkedHashMap;

/**
 * A JSON object. The getters give an empty object or array, null for a string and 0 for a number
 * when the key is missing or holds another kind of value.
 */
public class c extends LinkedHashMap<String, Object> {

    public c c(String key) {
        Object value = get(key);
        return value instanceof c ? (c) value : new c();
    }

    public a a(String key) {
        Object value = get(key);
        return value instanceof a ? (a) value : new a();
    }

    public String d(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public int b(String key) {
        Object value = get(key);
        // Truncates toward zero, e.g. 3.9 gives 3.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean e(String key) {
        // True even when the key holds JSON null, which d stores as a null value.
        return containsKey(key);
    }
}
