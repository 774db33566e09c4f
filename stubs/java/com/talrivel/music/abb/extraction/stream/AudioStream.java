// Stand-in for the stream-extraction library's AudioStream, as StreamInfo reads it.
package com.talrivel.music.abb.extraction.stream;

public class AudioStream {
    private final String url;
    private final MediaFormat format;
    private final String quality;
    private final String codec;
    private final int bitrate;

    public AudioStream(String url, int formatId, String quality, String codec, int bitrate) {
        this.url = url;
        this.format = new MediaFormat(formatId);
        this.quality = quality;
        this.codec = codec;
        this.bitrate = bitrate;
    }

    public String getUrl() {
        return url;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public String getQuality() {
        return quality;
    }

    public String getCodec() {
        return codec;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getAverageBitrate() {
        return bitrate;
    }
}
