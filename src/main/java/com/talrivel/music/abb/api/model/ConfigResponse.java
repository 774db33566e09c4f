/*
 * Plain data tree that the rest of the app reads once the config has loaded. Nested static classes
 * group the settings by area: extractors, servers, search parsing, UI switches, ads, links, video
 * page and menu. Any key missing from the JSON leaves its field null, false or 0.
 */
package com.talrivel.music.abb.api.model;

import com.talrivel.music.abb.extractor.model.config.MenuConfig;
import com.talrivel.music.abb.model.ExtractorConfig;

import java.util.List;

/**
 * The app's remote config, read from the backend's JSON by Gson (field names are the JSON keys).
 */
public class ConfigResponse {
    /** 1 searches through the proxy API. */
    public int isProxy;
    public int searchMode;
    public int mode;
    /** Base URL of the backend's own calls (proxy search, suggestions, playlists, rating, report). */
    public String apiUrl;
    /** Hits to hide: video ids, and uploader titles. */
    public List<String> videoKeys;
    public List<String> audioKeys;
    public Extractors extractors;
    public Server server;
    public SearchConfig searchConfig;
    public Settings settings;
    public Features features;
    public Ads ads;
    public AdPlacement adPlacement;
    public Links links;
    public Video video;
    public MenuConfig menu;

    /**
     * Extractor settings are kept in two lists, one for audio and one for video.
     */
    public static class Extractors {
        public List<ExtractorConfig> audio;
        public List<ExtractorConfig> video;
    }

    /**
     * AppState.buildStreamUrl puts "?v=...&type=..." straight after streamUrl or
     * secondaryStreamUrl, so those two should not carry a query string of their own.
     */
    public static class Server {
        /** The "record" extractor's server config. */
        public String url;
        public String passme;
        public String packageName;
        public String versionName;
        /** The "api" extractor's process URL, and its backup. */
        public String streamUrl;
        public String secondaryStreamUrl;
    }

    /**
     * URL formats, request header names and JSON key names used when searching and reading the
     * results; all of them come from the backend rather than being fixed in the app.
     */
    public static class SearchConfig {
        public String searchUrlFormat;
        public String clientNameHeader;
        public String clientVersionHeader;
        public String clientVersion;
        public String versionCheckUrl;
        public String initialDataUrl;
        public String contentsKey;
        public String resultsKey;
        public String sectionListKey;
        public String itemSectionKey;
        public String continuationsKey;
        public String correctionTextKey;
    }

    /**
     * UI switches; false when the JSON leaves them out.
     */
    public static class Settings {
        public boolean showButtons;
        public boolean videoButtonEnabled;
        public boolean thumbnailClickEnabled;
    }

    /**
     * All false when missing from the JSON, and externalPlayer is then null.
     */
    public static class Features {
        public boolean downloadDisabled;
        public boolean mp4Enabled;
        public boolean watchEnabled;
        public ExternalPlayer externalPlayer;
    }

    /**
     * The texts here line up with ActionDialog's setters: title, message, subtitle and the button
     * labels.
     */
    public static class ExternalPlayer {
        public String packageName;
        public String title;
        public String message;
        public String subtitle;
        public String negativeLabel;
        public String positiveLabel;
    }

    /**
     * Ad unit ids and ad display settings; missing strings stay null and interstitialFrequency
     * stays 0.
     */
    public static class Ads {
        public String consentPublisherId;
        public String adAction;
        public String actionUrl;
        public String bannerAdUnit;
        public int interstitialFrequency;
        public String appId;
        public String interstitialAdUnit;
        public String adViewSection;
        public String bannerImage;
        public String bannerClickUrl;
        public String imageAdUrl;
        public String nativeAdUnitId;
    }

    public static class AdPlacement {
        public int placement;
    }

    public static class Links {
        public String homepageUrl;
        public String adUnitId;
    }

    public static class Video {
        /** The video page, with %s for the video id. */
        public String source;
    }
}
