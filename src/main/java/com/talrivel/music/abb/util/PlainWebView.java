/*
 * A WebView with scripts on that opens a video's page from a format string.
 */
package com.talrivel.music.abb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The video page's web view without fullscreen handling.
 */
public class PlainWebView extends WebView implements VideoViewClient {

    @SuppressLint("SetJavaScriptEnabled")
    public PlainWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void loadVideo(String source, String videoId) {
        // source is used as the format pattern, so a source with %s and the id abc gives that
        // string with abc in place of %s.
        loadUrl(String.format(source, videoId));
    }
}
