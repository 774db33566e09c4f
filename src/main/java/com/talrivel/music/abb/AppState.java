/*
 * Process-wide holder, built once, for the remote config and the flags the screens share. The
 * config feeds the hide lists and the stream URL, while other fields keep the load outcome, the
 * record servers' settings and a pending download. Static helpers check whether a package is
 * installed and enabled and open a package's store page.
 */
package com.talrivel.music.abb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.download.DownloadItem;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.remote.response.ApiResponse;

import java.io.File;

/**
 * What the app keeps for the life of the process: the remote config and its load state, the
 * "record" servers' settings, a download waiting for the storage permission, and the music folder.
 */
public class AppState {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final AppState INSTANCE = new AppState();

    /** The remote config; null until it is loaded. */
    public ConfigResponse response;
    public boolean loadFailed;
    public ApiResponse settings;
    public DownloadItem session;
    /** The downloads folder's name, under the device's music folder. */
    public String rootFolderName = "TalrivelMusic";
    /**
     * Computed once, when the instance is built, from rootFolderName's initial value; assigning
     * rootFolderName later does not change musicDir.
     */
    public String musicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), rootFolderName).getPath();

    public static AppState getInstance() {
        return INSTANCE;
    }

    /** True for a video id the config says to hide. */
    public boolean isVideoKey(String videoId) {
        // The null checks make this false before the config loads or when the config has no list.
        return response != null && response.videoKeys != null && response.videoKeys.contains(videoId);
    }

    /** True for an uploader the config says to hide. */
    public boolean isAudioKey(String uploaderTitle) {
        return response != null && response.audioKeys != null && response.audioKeys.contains(uploaderTitle);
    }

    /** The "api" extractor's process URL for a video, on the primary or the backup server. */
    public static String buildStreamUrl(StreamType streamType, String videoId, boolean primary) {
        // Needs a loaded config: with response or its server null this throws
        // NullPointerException. Example: id "a b" on the primary server with VIDEO_STREAM gives
        // streamUrl + "?v=a%20b&type=mp4"; any other stream type gets mp3.
        ConfigResponse.Server server = getInstance().response.server;
        return String.format("%s?v=%s&type=%s", primary ? server.streamUrl : server.secondaryStreamUrl,
                Uri.encode(videoId), streamType == StreamType.VIDEO_STREAM ? "mp4" : "mp3");
    }

    public static boolean isAppEnabled(String packageName, PackageManager packageManager) {
        try {
            // A package that is not installed counts as not enabled.
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInPlayStore(Context context, String packageName) {
        try {
            // Tries the store app's market: link first; when no app handles it, the web page is
            // opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
