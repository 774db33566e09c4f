/*
 * Immutable record of one video stream, with its url, format and resolution set once in the
 * constructor; only the url is read back.
 */
package com.talrivel.music.abb.model;

public class VideoSource {
    private final String url;
    private final AudioFormat format;
    private final String resolution;

    public VideoSource(String url, AudioFormat format, String resolution) {
        this.url = url;
        this.format = format;
        this.resolution = resolution;
    }

    public String getUrl() {
        return url;
    }
}
