/*
 * A WebView that runs one extraction at a time: load opens the extractor's page for a video, and
 * progress goes to the listener until a result arrives. After that exactly one of onFinished or
 * onError is delivered. The page reaches the app through a JavaScript interface named extractor,
 * whose calls are posted to the view's thread before they touch state. Main-frame load errors and
 * HTTP errors take the same error path as the page's own onError.
 */
package com.talrivel.music.abb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrivel.music.abb.model.ExtractorConfig;

/**
 * The web-view extractor's browser: loads the extractor's page for a video and reports the page's
 * load progress, then either the media URL the page hands over (it calls
 * {@code extractor.onMediaUrl(url)}, or {@code extractor.onError(message)}) or the load error.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewLoader extends WebView {

    private WebViewListener listener;
    /**
     * True once a result or an error has been delivered for the current load; it is only set when
     * a listener is present.
     */
    private boolean finished;

    public WebViewLoader(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageBridge(), "extractor");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress after a result is dropped, so a listener never sees progress after
                // onFinished or onError.
                if (!finished && listener != null) {
                    listener.onProgress(newProgress, WebViewLoader.this);
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for subresources such as images or scripts are ignored; the load ends
                // only when the page itself fails.
                if (request.isForMainFrame()) {
                    error(String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    error("HTTP " + errorResponse.getStatusCode());
                }
            }
        });
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    public void load(ExtractorConfig config, String videoId) {
        // Reset before loading, so this load can deliver its own result even after an earlier load
        // finished.
        finished = false;
        // videoId is put into pageUrl by String.format.
        loadUrl(String.format(config.pageUrl, videoId));
    }

    private void finish(String mediaUrl) {
        // The listener check comes first, so with no listener a result reaches no one and does not
        // mark the load finished.
        if (!finished && listener != null) {
            finished = true;
            listener.onFinished(mediaUrl, this);
        }
    }

    private void error(String message) {
        if (!finished && listener != null) {
            finished = true;
            listener.onError(message, this);
        }
    }

    /** What the page calls (on the web view's JavaScript thread). */
    private class PageBridge {
        @JavascriptInterface
        public void onMediaUrl(String url) {
            // Bridge methods run on a WebView background thread; post moves finish onto the view's
            // thread, where the flag and the listener are otherwise used.
            post(() -> finish(url));
        }

        @JavascriptInterface
        public void onError(String message) {
            post(() -> error(message));
        }
    }

    public interface WebViewListener {
        void onProgress(int progress, WebViewLoader webViewLoader);

        void onFinished(String mediaUrl, WebViewLoader webViewLoader);

        void onError(String message, WebViewLoader webViewLoader);
    }
}
