package com.talrivel.music.abb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The video page's web view, with scripts and media playback on; fullscreen goes through a
 * VideoChromeHelper.
 */
public class VideoWebview extends WebView implements VideoViewClient {

    @SuppressLint("SetJavaScriptEnabled")
    public VideoWebview(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    public void loadVideo(String source, String videoId) {
        loadUrl(String.format(source, videoId));
    }
}
