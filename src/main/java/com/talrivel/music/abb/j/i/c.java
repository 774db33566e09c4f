package com.talrivel.music.abb.j.i;

/**
 * The search found nothing: the reply holds a promo message instead of results.
 */
public class c extends b {
    public c(String message) {
        super(message);
    }
}
