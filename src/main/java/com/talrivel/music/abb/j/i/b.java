package com.talrivel.music.abb.j.i;

import com.talrivel.music.abb.extraction.exceptions.ExtractionException;

/**
 * Base of the search and extraction exceptions.
 */
public class b extends ExtractionException {
    public b(String message) {
        super(message);
    }

    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
