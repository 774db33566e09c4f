/*
 * Glide target bound to one activity: each bitmap that arrives is set on two image views of that
 * activity, the art image and the background image behind it.
 */
package com.talrivel.music.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talrivel.music.abb.R;

/**
 * Puts a loaded artwork bitmap on the player's art image and its background image.
 */
public class ArtworkTarget extends CustomTarget<Bitmap> {
    private final Activity activity;

    public ArtworkTarget(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks both views up again on each delivery and gives them the same bitmap object.
     */
    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        ((ImageView) activity.findViewById(R.id.image)).setImageBitmap(resource);
        ((ImageView) activity.findViewById(R.id.bg_image)).setImageBitmap(resource);
    }

    /**
     * Leaves both images showing the last bitmap when the load is cleared.
     */
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
