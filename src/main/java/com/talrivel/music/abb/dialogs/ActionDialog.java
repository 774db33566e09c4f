/*
 * Collects texts through setters and builds the AlertDialog only in show. Every show builds a
 * fresh dialog, and setters called afterwards do not change a dialog already on screen.
 */
package com.talrivel.music.abb.dialogs;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

/**
 * A message with up to three buttons: the positive one runs the action, the negative and neutral
 * ones only close the dialog. Buttons without a text are left out; the positive one falls back to
 * "OK".
 */
public class ActionDialog {
    private final Activity activity;
    private final Runnable action;
    private String titleText;
    private String subtitleText;
    private String messageText;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    private boolean dismissible = true;
    private boolean positiveOnly;

    public ActionDialog(Activity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    /** Shown under the message. */
    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    /** False keeps the dialog open on back and outside taps. */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }

    /** True shows only the positive button. */
    public void setPositiveOnly(boolean positiveOnly) {
        this.positiveOnly = positiveOnly;
    }

    public void show() {
        // Folds the subtitle into the message body: message "A" with subtitle "B" gives "A\n\nB".
        // With no message the subtitle is shown alone; with no subtitle the message stays as set,
        // even if null.
        String message = messageText;
        if (!TextUtils.isEmpty(subtitleText)) {
            message = TextUtils.isEmpty(message) ? subtitleText : message + "\n\n" + subtitleText;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleText)
                .setMessage(message)
                .setCancelable(dismissible);
        if (TextUtils.isEmpty(positiveText)) {
            // The positive button is always added, because it is the only way to run the action.
            builder.setPositiveButton(android.R.string.ok, (d, which) -> action.run());
        } else {
            builder.setPositiveButton(positiveText, (d, which) -> action.run());
        }
        // positiveOnly leaves out the negative and neutral buttons even when they have text.
        if (!positiveOnly) {
            if (!TextUtils.isEmpty(negativeText)) {
                // A null listener just closes the dialog.
                builder.setNegativeButton(negativeText, null);
            }
            if (!TextUtils.isEmpty(neutralText)) {
                builder.setNeutralButton(neutralText, null);
            }
        }
        builder.show();
    }
}
