// Stand-in: the base exception of the stream-extraction library the "internal" extractor uses.
package com.talrivel.music.abb.extraction.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }

    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
