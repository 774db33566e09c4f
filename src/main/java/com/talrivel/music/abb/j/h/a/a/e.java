/*
 * Thrown by d's readers; cause is Gson's error, or null on a kind mismatch.
 */
package com.talrivel.music.abb.j.h.a.a;

/**
 * The text is not JSON of the expected kind.
 */
public class e extends Exception {
    public e(String message, Throwable cause) {
        super(message, cause);
    }
}
