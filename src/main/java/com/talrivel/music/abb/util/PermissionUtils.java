/*
 * Checks both storage permissions and, when either is missing, starts the system request in the
 * same call.
 */
package com.talrivel.music.abb.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The storage permission the local lists and the downloads need.
 */
public class PermissionUtils {
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * True when storage may be read and written. Otherwise asks for it; the answer comes back to
     * the activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean hasPermission(Activity activity, int requestCode) {
        for (String permission : STORAGE) {
            // The first missing permission stops the loop, and both permissions are requested
            // together even if one is already granted. The caller gets false and must wait for the
            // result callback.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, STORAGE, requestCode);
                return false;
            }
        }
        return true;
    }
}
