/*
 * Builds a fresh single-line EditText and dialog on each show(), prefilled with currentName, and
 * calls onRename only from the positive button.
 */
package com.talrivel.music.abb.dialogs;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talrivel.music.abb.R;

/**
 * Edits a name; a confirmed, non-blank name is handed back trimmed.
 */
public class RenameDialog {

    public interface OnRename {
        void onRename(String newName);
    }

    private final Activity activity;
    private final OnRename onRename;
    private String currentName;

    public RenameDialog(Activity activity, OnRename onRename) {
        this.activity = activity;
        this.onRename = onRename;
    }

    /**
     * Read when show() runs, so call this first; later calls affect only the next show().
     */
    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public void show() {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(currentName);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.item_rename)
                .setView(input)
                .setPositiveButton(R.string.item_rename, (d, which) -> {
                    // Trimmed before the check, e.g. "  Mix  " gives "Mix", while a name of only
                    // spaces reports nothing; in both cases the button still closes the dialog.
                    String name = input.getText().toString().trim();
                    if (name.length() > 0) {
                        onRename.onRename(name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
