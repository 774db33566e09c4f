/*
 * Each show builds a fresh dialog with a multi-line text field. The send button passes the typed
 * text to send, which builds an e-mail intent; the address and the subject (the app name) come
 * from string resources.
 */
package com.talrivel.music.abb.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talrivel.music.abb.R;

/**
 * The user writes a message; sending hands it to an e-mail app, addressed to contact_email.
 */
public class ContactDialog {
    private final Activity activity;

    public ContactDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        EditText input = new EditText(activity);
        input.setHint(R.string.contact_hint);
        input.setMinLines(3);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.t_contact)
                .setView(input)
                .setPositiveButton(R.string.btn_send, (d, which) -> send(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void send(String message) {
        // ACTION_SENDTO with a bare mailto: URI lets only e-mail apps answer; the recipient goes
        // in EXTRA_EMAIL rather than in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.contact_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
