/*
 * Maps reported format ids back to formats.
 */
package com.talrivel.music.abb.model;

/**
 * Container formats, with the format ids the extraction library reports.
 */
public enum AudioFormat {
    MPEG_4(0),
    MP3(256);

    public final int id;

    AudioFormat(int id) {
        this.id = id;
    }

    /**
     * Linear search over values(); an id with no entry gives null, so callers must check.
     */
    public static AudioFormat getFormatById(int id) {
        for (AudioFormat format : values()) {
            if (format.id == id) {
                return format;
            }
        }
        return null;
    }
}
