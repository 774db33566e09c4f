/*
 * Shows a video page on its own screen. start() passes the video id as an intent extra. onCreate
 * stacks a full-size web view under a hidden full-size layer, and that layer is passed to
 * VideoChromeHelper for fullscreen playback. loadVideo gets the config's video source and the id.
 */
package com.talrivel.music.abb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.talrivel.music.abb.util.VideoChromeHelper;
import com.talrivel.music.abb.util.VideoViewClient;
import com.talrivel.music.abb.util.VideoWebview;

/**
 * A video's page (the config's video source) on its own screen, with fullscreen playback.
 */
public class WatchActivity extends AppCompatActivity {
    private static final String EXTRA_VIDEO_ID = "videoId";

    private VideoWebview webView;

    public static void start(Context context, String videoId) {
        Intent intent = new Intent(context, WatchActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        FrameLayout videoLayout = new FrameLayout(this);
        // Hidden at first; it is added after the web view, so it draws on top once shown.
        videoLayout.setVisibility(View.GONE);
        webView = new VideoWebview(this);
        webView.setWebViewClient(new VideoViewClient.WebClient());
        webView.setWebChromeClient(new VideoChromeHelper(webView, videoLayout, null, webView));
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(videoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Needs a loaded config: with response null this throws NullPointerException.
        webView.loadVideo(AppState.getInstance().response.video.source, getIntent().getStringExtra(EXTRA_VIDEO_ID));
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
