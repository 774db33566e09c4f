package com.talrivel.music.abb.util;

import android.webkit.WebViewClient;

/**
 * A web view that shows a video's page, and the WebViewClient it uses.
 */
public interface VideoViewClient {

    /** Loads the page source (a format with %s for the id) gives for videoId. */
    void loadVideo(String source, String videoId);

    /** Keeps the page's links inside the web view. */
    class WebClient extends WebViewClient {
    }
}
