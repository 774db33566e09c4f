package com.talrivel.music.abb.j.i;

/**
 * The server refused the request (blocked, or it asks for a captcha).
 */
public class e extends b {
    public e(String message) {
        super(message);
    }
}
