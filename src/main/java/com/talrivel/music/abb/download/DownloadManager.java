/*
 * Runs each download as an RxJava chain: the extractor resolves a source, save() streams the file
 * over HTTP on an io thread and inserts it into the media store, and the outcome sets the final
 * status. The downloads list and the listener iterations are touched only inside posts to
 * mainHandler, so they need no locking. Every status change goes through update(), which also
 * posts, so listeners see added, state and removed events in the order they were posted.
 */
package com.talrivel.music.abb.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.network.NetworkClientFactory;
import com.talrivel.music.abb.util.PermissionUtils;
import com.talrivel.music.extractor.AudioSourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads tracks (MP3) and videos (MP4) into AppState.musicDir and adds them to the media
 * store. Status: 0 to 4 follow the source resolve (wait, queue, preparing, converting, resolved),
 * 5 downloading, 6 saving, 7 done, -1 failed (the item is then removed). Listeners are added,
 * removed and called on the main thread.
 */
public class DownloadManager {
    private static final int STATUS_DOWNLOADING = 5;
    private static final int STATUS_SAVING = 6;
    private static final int STATUS_DONE = 7;
    private static final int STATUS_FAILED = -1;

    /**
     * Every item enqueued in this process that has not failed; finished items stay in it, and it
     * lives only as long as the process.
     */
    private static final ArrayList<DownloadItem> downloads = new ArrayList<>();
    private static final ArrayList<DownloadListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so every posted block runs on the main thread in posting order.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadListener {
        void onDownloadAdded(DownloadItem item);

        void onDownloadUpdated(DownloadItem item);

        void onDownloadsLoaded(ArrayList<DownloadItem> downloadItems);

        void onDownloadRemoved(DownloadItem item);

        void onDownloadStateChanged(DownloadItem item);
    }

    public static void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the downloads of this session to the listeners.
     */
    public static void loadDownloads() {
        // Posted rather than run at once, so the snapshot includes adds already queued by enqueue;
        // each listener gets its own copy.
        mainHandler.post(() -> {
            for (DownloadListener listener : new ArrayList<>(listeners)) {
                listener.onDownloadsLoaded(new ArrayList<>(downloads));
            }
        });
    }

    /**
     * Without the storage permission the item is kept in AppState.session until the permission
     * answer enqueues it again.
     */
    public static void enqueue(DownloadItem item, Activity activity) {
        // Returns before touching status or progress; a second call without permission replaces
        // the item held in session.
        if (!PermissionUtils.hasPermission(activity, 1)) {
            AppState.getInstance().session = item;
            return;
        }
        Context context = activity.getApplicationContext();
        // Anything that is not VIDEO_STREAM is downloaded as audio, so the resolver and save()
        // always see one of these two types.
        StreamType type = item.info.getStreamType() == StreamType.VIDEO_STREAM ? StreamType.VIDEO_STREAM : StreamType.AUDIO_STREAM;
        item.status = 0;
        item.progress = 0;
        // Posted before the chain starts, so onDownloadAdded reaches listeners ahead of any update
        // from this download on the same FIFO handler.
        mainHandler.post(() -> {
            downloads.add(item);
            for (DownloadListener listener : new ArrayList<>(listeners)) {
                listener.onDownloadAdded(item);
            }
        });

        // A -1 or -2 from one extractor is not final: the next one may still find a source.
        AudioSourceManager.resolveSource(context, item.info, type, (state, percent) -> {
            if (state >= 0 && state <= 4) {
                update(item, state, percent);
            }
        })
                .subscribeOn(Schedulers.io())
                .map(info -> {
                    // Blocking: the whole download and insert run inside map, and any IOException
                    // thrown ends the chain in the error callback.
                    save(context, item, info, type);
                    return info;
                })
                .subscribe(info -> update(item, STATUS_DONE, 100), e -> {
                    e.printStackTrace();
                    // Posted ahead of the removal below, so listeners see the -1 state change
                    // before onDownloadRemoved; progress keeps its last value.
                    update(item, STATUS_FAILED, item.progress);
                    mainHandler.post(() -> {
                        downloads.remove(item);
                        for (DownloadListener listener : new ArrayList<>(listeners)) {
                            listener.onDownloadRemoved(item);
                        }
                    });
                });
    }

    private static void save(Context context, DownloadItem item, MediaInfo info, StreamType type) throws IOException {
        String url;
        if (type == StreamType.VIDEO_STREAM) {
            if (info.getVideoSources().isEmpty())
                throw new IOException("no video source");
            // Takes the last entry of the list; an empty list fails the download through the
            // thrown IOException.
            url = info.getVideoSources().get(info.getVideoSources().size() - 1).getUrl();
        } else {
            if (info.getAudioSources().isEmpty())
                throw new IOException("no audio source");
            url = info.getAudioSources().get(info.getAudioSources().size() - 1).getUrl();
        }

        File dir = new File(AppState.getInstance().musicDir);
        dir.mkdirs();
        // Replaces characters not allowed in file names, e.g. "AC/DC: Live" becomes "AC_DC_ Live";
        // two items with the same title map to the same file, and the later one overwrites it.
        String name = info.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(dir, name + (type == StreamType.VIDEO_STREAM ? ".mp4" : ".mp3"));

        update(item, STATUS_DOWNLOADING, 0);
        try (Response response = NetworkClientFactory.get().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // Any non-2xx code, e.g. 404, becomes an IOException and fails the whole download.
            if (!response.isSuccessful() || body == null)
                throw new IOException("HTTP " + response.code());
            // -1 when the server sends no length; then no percent updates go out while copying,
            // and progress jumps from 0 to 100 at saving.
            long length = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // Example: 2,500,000 of 10,000,000 bytes gives 25; done is a long, so done
                        // * 100 does not overflow on large files.
                        update(item, STATUS_DOWNLOADING, (int) (done * 100 / length));
                    }
                }
            }
        }

        update(item, STATUS_SAVING, 100);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, info.getTitle());
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_ADDED is in seconds, hence the division.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.ARTIST, info.getArtist());
        // The stored duration is multiplied by 1000 before insert, e.g. 215 becomes 215000.
        values.put(MediaStore.Audio.Media.DURATION, info.getDuration() * 1000);
        Uri uri;
        if (type == StreamType.VIDEO_STREAM) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // A null Uri means no row was added; the item then takes the failure path even though the
        // file was already written.
        if (context.getContentResolver().insert(uri, values) == null)
            throw new IOException("media store insert failed");
    }

    /**
     * A new status goes out as a state change, a new percent at the same status as an update.
     */
    private static void update(DownloadItem item, int status, int progress) {
        mainHandler.post(() -> {
            // Drops repeats, e.g. many reads that all compute 25% at status 5 produce one
            // callback.
            if (item.status == status && item.progress == progress)
                return;
            boolean stateChanged = item.status != status;
            item.status = status;
            item.progress = progress;
            for (DownloadListener listener : new ArrayList<>(listeners)) {
                if (stateChanged) {
                    listener.onDownloadStateChanged(item);
                } else {
                    listener.onDownloadUpdated(item);
                }
            }
        });
    }
}
