/*
 * d.a() and d.c() each return a new reader that parses with Gson, converts the tree into plain a,
 * c, String, Boolean and Number values, and then checks that the top level is the expected kind.
 * Both Gson syntax errors and a wrong top-level kind end as the checked exception e.
 */
package com.talrivel.music.abb.j.h.a.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * JSON parser: d.a() parses an array, d.c() an object. Gson reads the text; its tree is copied
 * into the a/c classes.
 */
public class d {

    public static b<a> a() {
        return new b<>(a.class);
    }

    public static b<c> c() {
        return new b<>(c.class);
    }

    public static class b<T> {
        private final Class<T> type;

        b(Class<T> type) {
            this.type = type;
        }

        public T a(String json) throws e {
            Object value;
            try {
                value = convert(JsonParser.parseString(json));
            } catch (JsonParseException ex) {
                throw new e("Could not parse JSON", ex);
            }
            // Example: "[1,2]" given to d.c() parses but fails here, as does a bare number such as
            // "5" for either reader.
            if (!type.isInstance(value)) {
                throw new e("Expected a JSON " + (type == a.class ? "array" : "object"), null);
            }
            return type.cast(value);
        }
    }

    /**
     * Recursive, so nested objects and arrays become nested c and a.
     */
    private static Object convert(JsonElement element) {
        if (element.isJsonObject()) {
            c object = new c();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.put(entry.getKey(), convert(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            a array = new a();
            for (JsonElement item : element.getAsJsonArray()) {
                array.add(convert(item));
            }
            return array;
        }
        // JSON null becomes a null value in the map or list, which the c getters treat like a
        // missing key.
        if (element.isJsonNull()) {
            return null;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            // Kept as a Number, so c.b later decides the int value.
            return element.getAsNumber();
        }
        return element.getAsString();
    }
}
