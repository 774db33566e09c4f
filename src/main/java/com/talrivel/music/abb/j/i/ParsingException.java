/*
 * Base of the parse failures, including Parser.RegexException and ContentNotAvailableException;
 * the second constructor keeps the underlying cause.
 */
package com.talrivel.music.abb.j.i;

import com.talrivel.music.abb.extraction.exceptions.ExtractionException;

/**
 * A page or reply could not be read as expected.
 */
public class ParsingException extends ExtractionException {
    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
