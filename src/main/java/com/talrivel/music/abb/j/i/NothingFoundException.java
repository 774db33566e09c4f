/*
 * Extends ExtractionException directly, not ParsingException, so catch blocks for ParsingException
 * let it pass.
 */
package com.talrivel.music.abb.j.i;

import com.talrivel.music.abb.extraction.exceptions.ExtractionException;

/**
 * The search found nothing: the reply holds a promo message instead of results.
 */
public class NothingFoundException extends ExtractionException {
    public NothingFoundException(String message) {
        super(message);
    }
}
