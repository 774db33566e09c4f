/*
 * List of converted JSON values; f never returns null, and a fresh empty c stands in for a missing
 * or non-object element.
 */
package com.talrivel.music.abb.j.h.a.a;

import java.util.ArrayList;

/**
 * A JSON array.
 */
public class a extends ArrayList<Object> {

    /**
     * The object at index, or an empty object when the index is out of range or holds no object.
     */
    public c f(int index) {
        if (index >= 0 && index < size() && get(index) instanceof c) {
            return (c) get(index);
        }
        return new c();
    }
}
