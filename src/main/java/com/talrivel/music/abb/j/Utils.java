/*
 * Static helpers; getString walks a c tree using its lenient getters.
 */
package com.talrivel.music.abb.j;

import com.talrivel.music.abb.j.h.a.a.c;
import com.talrivel.music.abb.j.i.ParsingException;

import java.util.Collection;
import java.util.Map;

/**
 * Null-or-empty checks and a string lookup by dotted path in a JSON object.
 */
public class Utils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The value at path, whose parts are separated by dots: "a.b" is object a's string b.
     */
    public static String getString(c object, String path) throws ParsingException {
        // Example: "a.b.c" splits into a, b and c; the loop steps into objects a then b, and c is
        // read as a string. A missing or non-object step gives an empty object, so only the last
        // key can fail.
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            object = object.c(keys[i]);
        }
        String value = object.d(keys[keys.length - 1]);
        // Null covers both a missing key and a value that is not a string, e.g. a number.
        if (value == null) {
            throw new ParsingException("Unable to get " + path);
        }
        return value;
    }
}
