/*
 * Immutable once built; format, bitrate and extractorName are stored, but only getUrl reads
 * anything back, which is what DownloadManager.save uses.
 */
package com.talrivel.music.abb.model;

public class AudioSource {
    private final String url;
    private final AudioFormat format;
    private final int bitrate;
    private final String extractorName;

    public AudioSource(String url, AudioFormat format, int bitrate, String extractorName) {
        this.url = url;
        this.format = format;
        this.bitrate = bitrate;
        this.extractorName = extractorName;
    }

    public String getUrl() {
        return url;
    }
}
