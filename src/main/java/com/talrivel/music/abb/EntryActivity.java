/*
 * Launch screen with no layout of its own: it hands ConfigLoader a callback that opens
 * MainActivity and then finishes this activity, so back does not return here.
 */
package com.talrivel.music.abb;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talrivel.music.abb.network.ConfigLoader;
import com.talrivel.music.player.MainActivity;

/**
 * The launcher: loads the remote config, then opens the main screen (with loadFailed set when the
 * config could not be had).
 */
public class EntryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigLoader.load(this, () -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
