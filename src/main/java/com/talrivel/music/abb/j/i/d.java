package com.talrivel.music.abb.j.i;

/**
 * A page or reply could not be read as expected.
 */
public class d extends b {
    public d(String message) {
        super(message);
    }

    public d(String message, Throwable cause) {
        super(message, cause);
    }
}
