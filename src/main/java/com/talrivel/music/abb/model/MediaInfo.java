/*
 * Mutable holder that extractors fill and DownloadManager reads; videoId and title are fixed at
 * construction, everything else can change. Both source lists start empty and are handed out
 * directly, so adding a source means adding to the returned list.
 */
package com.talrivel.music.abb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A track or video to play or download, and the sources the extractors found for it.
 */
public class MediaInfo {
    private StreamType streamType;
    private final String videoId;
    private final String title;
    private String uploader;
    private String thumbnailUrl;
    /**
     * Whole units as set; DownloadManager multiplies it by 1000 for the media store.
     */
    private long duration;
    private boolean ringtone;
    private boolean resolved;
    private String localId;
    private final List<AudioSource> audioSources = new ArrayList<>();
    private final List<VideoSource> videoSources = new ArrayList<>();

    public MediaInfo(StreamType streamType, String videoId, String title) {
        this.streamType = streamType;
        this.videoId = videoId;
        this.title = title;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the uploader; there is no separate artist field.
     */
    public String getArtist() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getThumbnail() {
        return thumbnailUrl;
    }

    /**
     * Same field as getThumbnail.
     */
    public String getImageUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * ringtone and resolved have setters but no getters in this class.
     */
    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public List<AudioSource> getAudioSources() {
        return audioSources;
    }

    /**
     * Same list as getAudioSources, not a copy.
     */
    public List<AudioSource> getSources() {
        return audioSources;
    }

    public List<VideoSource> getVideoSources() {
        return videoSources;
    }
}
