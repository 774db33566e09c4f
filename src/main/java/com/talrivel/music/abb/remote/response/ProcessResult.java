/*
 * Plain public fields that RemoteExtractor.process fills through Gson; success stays false unless
 * the reply sets it.
 */
package com.talrivel.music.abb.remote.response;

/**
 * A reply of the "api" extractor: action "download" with the media url when success is set.
 */
public class ProcessResult {
    public boolean success = false;
    public String action;
    public String url;
}
