/*
 * Extends ExtractionException directly; Downloader.get declares it beside IOException.
 */
package com.talrivel.music.abb.j.i;

import com.talrivel.music.abb.extraction.exceptions.ExtractionException;

/**
 * The server refused the request (blocked, or it asks for a captcha).
 */
public class ReCaptchaException extends ExtractionException {
    public ReCaptchaException(String message) {
        super(message);
    }
}
