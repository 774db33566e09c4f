/*
 * The three ways an item's media is reached: audio stream, video stream or local file.
 */
package com.talrivel.music.abb.model;

public enum StreamType {
    AUDIO_STREAM,
    VIDEO_STREAM,
    FILE
}
