/*
 * Shows the config's privacy page in a WebView built in code. It closes at once with an error
 * toast when no config is loaded, so the page only appears after the config has been loaded.
 */
package com.talrivel.music.abb;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The privacy policy: the config's privacy URL in a web view.
 */
public class PrivacyActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_policy);
        // Without a loaded config there is no URL to show.
        if (AppState.getInstance().response == null) {
            Toast.makeText(this, R.string.state_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        webView = new WebView(this);
        // A plain WebViewClient keeps link taps inside this view instead of passing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(AppState.getInstance().response.menu.privacyUrl);
    }

    @Override
    protected void onDestroy() {
        // webView is still null when onCreate returned early for a missing config.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
