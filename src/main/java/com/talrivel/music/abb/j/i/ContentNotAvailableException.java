/*
 * A ParsingException subclass, so handlers of ParsingException catch it too.
 */
package com.talrivel.music.abb.j.i;

/**
 * The content is not available (not found, or an error page).
 */
public class ContentNotAvailableException extends ParsingException {
    public ContentNotAvailableException(String message) {
        super(message);
    }
}
