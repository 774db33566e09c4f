/*
 * Moves the page's fullscreen view in and out of videoLayout when the WebView asks, and remembers
 * that view and its callback between the two calls. Showing hides nonVideoLayout, adds the view to
 * fill videoLayout and makes it visible. Hiding undoes those steps and then tells the WebView
 * through the saved callback. The listener is told last in both cases, after the layouts have
 * changed.
 */
package com.talrivel.music.abb.util;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Fullscreen video for a web view: the page's fullscreen view goes into videoLayout while
 * nonVideoLayout (which holds the web view) is hidden, and back. The listener hears each change.
 */
public class VideoChromeHelper extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean isFullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private FullscreenListener fullscreenListener;
    /**
     * Non-null exactly while fullscreen; show and hide both use it to ignore a call that does not
     * match the current state.
     */
    private View customView;
    private CustomViewCallback customViewCallback;

    /**
     * @param loadingView shown while the fullscreen video loads; null for the default
     * @param webView     the web view whose page goes fullscreen
     */
    public VideoChromeHelper(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoViewClient webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Already fullscreen: the new view is turned away at once through its own callback, and
        // the current one stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // INVISIBLE rather than GONE keeps the web view's layout space while the video covers it.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Not fullscreen, so there is nothing to remove or restore.
        if (customView == null) {
            return;
        }
        videoLayout.removeView(customView);
        videoLayout.setVisibility(View.GONE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // With no loading view given, WebChromeClient's own choice is returned.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
