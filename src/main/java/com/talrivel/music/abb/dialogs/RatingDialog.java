/*
 * Builds a new centred five-star bar and dialog on every show(), using whatever title and message
 * were set before that call.
 */
package com.talrivel.music.abb.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks for a rating of 1 to 5 stars; tapping a star closes the dialog and hands the stars back.
 */
public class RatingDialog {

    public interface OnRating {
        void onRating(int stars);
    }

    private final Activity activity;
    private final OnRating onRating;
    /**
     * Read only inside show(), so set the texts first; a later change affects only the next
     * show().
     */
    private String titleText;
    private String messageText;

    public RatingDialog(Activity activity, OnRating onRating) {
        this.activity = activity;
        this.onRating = onRating;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER);
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Whole-star steps mean the bar reports 1.0 to 5.0 only, so Math.round merely converts,
        // e.g. 4.0 to 4.
        ratingBar.setStepSize(1);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleText)
                .setMessage(messageText)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set after create() so the lambda can reach the dialog it dismisses.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Ignores changes not made by the user and a rating of 0, so the dialog stays open
            // until a star is picked.
            if (fromUser && rating >= 1) {
                // Dismissed before the callback runs, so by then the dialog is already closing.
                dialog.dismiss();
                onRating.onRating(Math.round(rating));
            }
        });
        dialog.show();
    }
}
