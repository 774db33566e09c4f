// Stand-in for the stream-extraction library's VideoStream, as StreamInfo reads it.
package com.talrivel.music.abb.extraction.stream;

public class VideoStream extends AudioStream {
    private final String resolution;

    public VideoStream(String url, int formatId, String quality, String codec, int bitrate, String resolution) {
        super(url, formatId, quality, codec, bitrate);
        this.resolution = resolution;
    }

    public String getResolution() {
        return resolution;
    }
}
