package com.talrivel.music.abb.j.i;

/**
 * The content is not available (not found, or an error page).
 */
public class a extends d {
    public a(String message) {
        super(message);
    }
}
