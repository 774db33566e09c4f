/*
 * Runs playback as a started and bound service. A starter parks a queue in a static map and sends
 * its id in the intent, and onStartCommand takes it out and either replaces the controller's queue
 * or appends to it. Controller keeps three things in step: the queue, a Playlist with one slot per
 * queue item, and the ExoPlayer timeline, so a window index is a queue index. Queue changes reach
 * it through queueListener and player events through playerListener. Each current item is resolved
 * in the background and inserted as a playable or failed slot, and the CLOSE broadcast or
 * onDestroy releases everything.
 */
package com.talrivel.music.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.player.playback.LanguageTrackSelector;
import com.talrivel.music.abb.player.playback.PlaybackHost;
import com.talrivel.music.abb.player.playback.PlayerControlAdapter;
import com.talrivel.music.abb.player.queue.PlayQueue;
import com.talrivel.music.abb.player.session.PlayWhenReadyListener;
import com.talrivel.music.abb.player.session.SessionQueueNavigator;
import com.talrivel.music.abb.player.source.ExpiringMediaSource;
import com.talrivel.music.abb.player.source.FailedMediaSource;
import com.talrivel.music.abb.player.source.ItemMediaSource;
import com.talrivel.music.abb.player.source.Playlist;
import com.talrivel.music.player.PlayQueue.QueueAdapter;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * The playback service. It is started with a queue (QueueUtils.playQueue), bound by the player
 * screens, and stops on the CLOSE broadcast.
 */
public class BackgroundPlayer extends Service {

    /**
     * Broadcast action that releases the controller and stops the service; the receiver is
     * registered in onCreate and unregistered in onDestroy.
     */
    public static final String ACTION_CLOSE = "com.talrivel.music.abb.player.BackgroundPlayer.CLOSE";
    static final String EXTRA_QUEUE = "queue";
    static final String EXTRA_REPLACE = "replace";
    static final String EXTRA_SHUFFLE = "shuffle";

    // Queues are not parcelable: the starter leaves them here under the id the intent carries.
    private static final Map<Integer, PlayQueue> handedOver = new HashMap<>();
    /**
     * Last id handed out; ids start at 1, so 0, the default when the extra is missing, never finds
     * a queue.
     */
    private static int nextId;

    private Controller controller;

    /**
     * Releases before stopSelf so playback ends at once; onDestroy calls release again, and the
     * released flag turns that second call into a no-op.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controller.release();
            stopSelf();
        }
    };

    /**
     * Stores the queue under a fresh id and builds the start intent; the map entry lives until
     * onStartCommand takes it. Synchronized with takeOver because both touch the static map and
     * counter.
     */
    public static synchronized Intent handOver(Context context, PlayQueue queue, boolean replace, boolean shuffle) {
        handedOver.put(++nextId, queue);
        return new Intent(context, BackgroundPlayer.class).putExtra(EXTRA_QUEUE, nextId)
                .putExtra(EXTRA_REPLACE, replace).putExtra(EXTRA_SHUFFLE, shuffle);
    }

    /**
     * Removes the entry, so each queue is taken once; a null intent, a missing id or an id already
     * taken all yield null.
     */
    private static synchronized PlayQueue takeOver(Intent intent) {
        return intent == null ? null : handedOver.remove(intent.getIntExtra(EXTRA_QUEUE, 0));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new Controller(this);
        registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PlayQueue queue = takeOver(intent);
        if (queue != null) {
            // replace defaults to true, so an intent without the extra replaces; appending also
            // needs an existing queue. Example: 5 items, playback ended, 3 handed over: from is 5,
            // the new items become 5 to 7, and select(5) starts the first of them.
            if (intent.getBooleanExtra(EXTRA_REPLACE, true) || controller.getQueue() == null)
                controller.setQueue(queue, intent.getBooleanExtra(EXTRA_SHUFFLE, false));
            else {
                int from = controller.getQueue().size();
                controller.getQueue().append(queue.getItems());
                // After the end of the queue an added item plays at once.
                if (controller.getPlayer().getPlaybackState() == Player.STATE_ENDED)
                    controller.getQueue().select(from);
            }
            // Sent only when a queue actually arrived; an intent without one just returns.
            Broadcaster.notifyChanged();
        }
        // Not sticky: after the process is killed the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder over the same controller, so every screen drives one player.
        return new PlayerBinder(controller);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(closeReceiver);
        controller.release();
        super.onDestroy();
    }

    /**
     * Owns the ExoPlayer, the Playlist (one slot per queue item: window index = queue index), the
     * queue and the media session. Runs on the main thread.
     */
    public static class Controller implements PlayerController, PlaybackHost {

        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours; a resolved slot is stamped with now plus
         * this.
         */
        private static final long EXPIRY_MS = 2 * 60 * 60 * 1000L;

        private final Context context;
        private final SimpleExoPlayer player;
        private final PlaybackListener listener;
        private final MediaSessionCompat session;
        private final Map<DownloadTracker, Disposable> loads = new HashMap<>();
        private PlayQueue queue;
        private QueueAdapter adapter;
        private Playlist playlist;
        /**
         * Set by the first release, so the close receiver and onDestroy release only once between
         * them.
         */
        private boolean released;
        /** The current slot was replaced: seek to it once the timeline holds the new one. */
        private boolean restartCurrent;

        /**
         * Mirrors each queue change into the playlist at the same index, so the window count keeps
         * matching the queue size.
         */
        private final PlayQueue.Listener queueListener = new PlayQueue.Listener() {
            @Override
            public void onAppended(int from, int count) {
                // Only placeholders; items are resolved when they become current or next.
                for (int i = 0; i < count; i++) playlist.appendPlaceholder();
            }

            @Override
            public void onRemoved(int index) {
                playlist.removeItem(index);
                // The removal may change the current item, so it is announced and resolved again;
                // an emptied queue is left alone.
                if (queue.size() > 0) onCurrent();
            }

            @Override
            public void onMoved(int from, int to) {
                playlist.moveItem(from, to);
            }

            @Override
            public void onSelected(int index) {
                // A slot the player doesn't have yet is sought once it arrives (onTimelineChanged).
                if (player.getCurrentWindowIndex() != index && index < player.getCurrentTimeline().getWindowCount())
                    player.seekTo(index, 0);
                // Always announces and resolves the selected item and the one after it, whether or
                // not the seek happened.
                onCurrent();
            }
        };

        /**
         * Keeps the player on the queue's current index after timeline changes, lets the queue
         * follow automatic advances, and turns playback errors into a refetch or a skip.
         */
        private final Player.EventListener playerListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // After playlist changes the player may stand elsewhere than the queue, or on a
                // current slot that was replaced (where it may pass it, end at once or stall).
                if (queue != null && timeline.getWindowCount() == queue.size() && queue.size() > 0
                        && (player.getCurrentWindowIndex() != queue.getCurrentIndex() || restartCurrent)) {
                    // Cleared before the seek, which starts the current item from 0, so a replaced
                    // slot plays from its beginning. Example: slot 2 of 4 resolved, restartCurrent
                    // set; the next timeline with 4 windows seeks to (2, 0).
                    restartCurrent = false;
                    player.seekTo(queue.getCurrentIndex(), 0);
                }
            }

            // User skips reach the player through queue.select, so only automatic advances need
            // this; the window check skips it while timeline and queue differ in size.
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Played to the end of an item: the queue follows the player.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                        && player.getCurrentTimeline().getWindowCount() == queue.size())
                    queue.select(player.getCurrentWindowIndex());
            }

            // Deals with the queue's current item: an expired slot is rebuilt, anything else is
            // marked failed and the player moves to the next window.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                DownloadTracker item = queue.getItem(queue.getCurrentIndex());
                ItemMediaSource slot = playlist.getItem(queue.getCurrentIndex());
                if (slot instanceof ExpiringMediaSource && slot.canReuse(item, true)) {
                    // An expired url: look the item up again.
                    player.prepare();
                    // With prepare having taken the player out of its error state, the slot
                    // becomes a placeholder and addItem starts a new resolve for the item.
                    removeSource(slot);
                    addItem(item);
                    return;
                }
                // A slot that already failed is not wrapped again; otherwise the error is kept in
                // a FailedMediaSource at the same index, so the window count stays the same.
                if (!(slot instanceof FailedMediaSource))
                    playlist.insertItem(queue.getCurrentIndex(), new FailedMediaSource(item,
                            new FailedMediaSource.ThrowableSourceException(error)), null, null);
                // Moves on; with nothing after it the player stays stopped.
                int next = player.getNextWindowIndex();
                if (next == C.INDEX_UNSET) return;
                // select seeks the player through queueListener.onSelected, then prepare restarts
                // it after the error.
                queue.select(next);
                player.prepare();
            }
        };

        /**
         * Builds the player with a track selector preferring the language from the string resource
         * and wires PlaybackListener to it. It then connects the media session, whose queue
         * navigation and play/pause go through a PlayerControlAdapter over this controller.
         */
        Controller(Context context) {
            this.context = context;
            LanguageTrackSelector selector = new LanguageTrackSelector(new AdaptiveTrackSelection.Factory());
            selector.setPreferredLanguage(context.getString(R.string.lang));
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(selector).build();
            player.addListener(playerListener);
            listener = new PlaybackListener(player);

            session = new MediaSessionCompat(context, "BackgroundPlayer");
            PlayerControlAdapter control = new PlayerControlAdapter(this);
            MediaSessionConnector connector = new MediaSessionConnector(session);
            connector.setQueueNavigator(new SessionQueueNavigator(session, control));
            connector.setControlDispatcher(new PlayWhenReadyListener(control));
            connector.setPlayer(player);
            session.setActive(true);
        }

        public MediaSessionCompat getSession() {
            return session;
        }

        /**
         * Only one screen gets callbacks at a time; a new bind replaces the previous callback.
         */
        public void bind(PlaybackListener.Callback callback) {
            listener.setCallback(callback);
        }

        public void unbind(PlaybackListener.Callback callback) {
            // Clears only if the callback is still the one bound, so a late unbind from an old
            // screen doesn't cut off a newer one.
            if (listener.getCallback() == callback) listener.setCallback(null);
        }

        /** Plays a new queue from its start item. */
        void setQueue(PlayQueue newQueue, boolean shuffle) {
            // The old queue stops driving this controller before the new one is attached; prepare
            // below needs queue already set.
            if (queue != null) queue.removeListener(queueListener);
            queue = newQueue;
            adapter = new QueueAdapter(queue);
            queue.addListener(queueListener);
            // A false shuffle leaves the player's shuffle mode as it was.
            if (shuffle) player.setShuffleModeEnabled(true);
            prepare();
            player.setPlayWhenReady(true);
            // Pushes the state to a bound screen at once rather than waiting for the player's own
            // event.
            listener.reportState();
        }

        // PlaybackHost

        @Override
        public void prepare() {
            // Pending resolves target the old playlist's slots, so they are cancelled before it is
            // replaced.
            for (Disposable d : loads.values()) d.dispose();
            loads.clear();
            playlist = new Playlist();
            // One placeholder slot per item.
            for (int i = 0; i < queue.size(); i++) playlist.appendPlaceholder();
            // The concatenated placeholder source goes in first, then prepare and a seek to the
            // queue's current item at its start position.
            player.setMediaSource(playlist.getConcatenatedSource());
            player.prepare();
            player.seekTo(queue.getCurrentIndex(), queue.getStartPosition());
            // Announces and resolves the current item and the one after it.
            onCurrent();
        }

        @Override
        public void addItem(DownloadTracker item) {
            // A resolve starts only when the item has a slot, the slot needs (re)building and no
            // resolve for this item is already running. The second canReuse argument is true for
            // every item except the current one.
            int i = queue.indexOf(item);
            ItemMediaSource slot = playlist.getItem(i);
            // canReuse answers true when the slot has to be built (again) for this item.
            if (slot == null || !slot.canReuse(item, i != queue.getCurrentIndex()) || loads.containsKey(item))
                return;
            // The Disposable is kept per item so prepare and release can cancel it. Progress goes
            // to updateItems from whatever thread resolve reports on, and results are handled on
            // the main thread.
            loads.put(item, item.resolve(context, (state, percent) -> updateItems(item.getInfo(), state, percent))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> onResolved(item, info, null), t -> onResolved(item, null, t)));
        }

        private void onResolved(DownloadTracker item, MediaInfo info, Throwable error) {
            // The load is finished either way; if the item left the queue meanwhile, the result is
            // dropped.
            loads.remove(item);
            int i = queue.indexOf(item);
            if (i < 0) return;
            // raw is null both when resolving failed and when the info holds no usable url.
            MediaSource raw = info == null ? null : createSource(item, info);
            ItemMediaSource source;
            if (raw != null) {
                source = new ExpiringMediaSource(raw, item, System.currentTimeMillis() + EXPIRY_MS);
            } else {
                source = new FailedMediaSource(item, error != null ? new FailedMediaSource.ThrowableSourceException(error)
                        : new FailedMediaSource.MessageSourceException("no source"));
                // The extractors' own error codes are not final; this one is.
                updateItems(item.getInfo(), -1, 0);
            }
            // The player starts the new slot once the timeline holds it (onTimelineChanged).
            if (i == queue.getCurrentIndex()) restartCurrent = true;
            // Replaces the slot at i, keeping exactly one slot per item.
            playlist.insertItem(i, source, null, null);
        }

        @Override
        public MediaSource createSource(DownloadTracker item, MediaInfo info) {
            // Takes the first video url for a video stream and the first audio url otherwise; an
            // empty list gives null, which onResolved turns into a failed slot.
            String url;
            if (info.getStreamType() == StreamType.VIDEO_STREAM)
                url = info.getVideoSources().isEmpty() ? null : info.getVideoSources().get(0).getUrl();
            else
                url = info.getAudioSources().isEmpty() ? null : info.getAudioSources().get(0).getUrl();
            if (url == null) return null;
            // A progressive source reading the url through the default data source factory.
            return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        }

        @Override
        public void updateItems(MediaInfo info, int state, int percent) {
            // Only the current item's progress is shown.
            DownloadTracker current = queue.getItem(queue.getCurrentIndex());
            // Compares by reference, so only progress for the current item's own MediaInfo object
            // reaches the screen; a null current item drops it.
            if (current != null && current.getInfo() == info)
                listener.mediaStatusChanged(info, state, percent);
        }

        @Override
        public void removeSource(MediaSource source) {
            // Swaps every slot holding this exact source for a placeholder at the same index, so
            // windows keep their positions.
            for (int i = 0; i < playlist.getSize(); i++)
                if (playlist.getItem(i) == source) playlist.insertPlaceholder(i, null, null);
        }

        @Override
        public boolean seekTo(long position) {
            // When the player is not on the queue's current window, for instance because its slot
            // just arrived, the seek also moves to that window. The method always answers true.
            if (player.getCurrentWindowIndex() != queue.getCurrentIndex())
                player.seekTo(queue.getCurrentIndex(), position);
            else
                player.seekTo(position);
            return true;
        }

        @Override
        public void release() {
            if (released) return;
            released = true;
            // Loads are cancelled first so no result arrives after the player is gone; the screen
            // is told last.
            for (Disposable d : loads.values()) d.dispose();
            loads.clear();
            if (queue != null) queue.removeListener(queueListener);
            player.release();
            session.release();
            listener.closed();
        }

        /**
         * Runs whenever the current item may have changed: it tells the screen, then resolves the
         * current item and the next.
         */
        private void onCurrent() {
            DownloadTracker item = queue.getItem(queue.getCurrentIndex());
            listener.mediaChanged(item.getInfo());
            addItem(item);
            // The next item is resolved ahead, so the player can load on into it.
            int next = player.getNextWindowIndex();
            // getNextWindowIndex follows shuffle and repeat modes. The next item is resolved only
            // while the timeline matches the queue, since otherwise the index may not be a queue
            // index.
            if (next != C.INDEX_UNSET && player.getCurrentTimeline().getWindowCount() == queue.size())
                addItem(queue.getItem(next));
        }

        // PlayerController

        @Override
        public PlayQueue getQueue() {
            return queue;
        }

        @Override
        public PlayQueue getPlayQueue() {
            return queue;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public QueueAdapter getQueueAdapter() {
            // Null until setQueue has run; each new queue gets a new adapter.
            return adapter;
        }

        @Override
        public void selectItem(DownloadTracker item) {
            queue.select(queue.indexOf(item));
        }

        @Override
        public void next() {
            // With no next window, such as the end of the queue without repeat, nothing changes;
            // otherwise the queue selection drives the seek.
            int i = player.getNextWindowIndex();
            if (i != C.INDEX_UNSET) queue.select(i);
        }

        @Override
        public void playNext() {
            next();
        }

        @Override
        public void playPrevious() {
            int i = player.getPreviousWindowIndex();
            // More than 3000 ms into the item, or with nothing before it, the current item
            // restarts from 0; otherwise the previous window is selected. Example: at 2500 ms with
            // an item before it, playback moves back.
            if (player.getCurrentPosition() > 3000 || i == C.INDEX_UNSET) player.seekTo(0);
            else queue.select(i);
        }

        @Override
        public void play() {
            // After the end, play replays the current queue item from its start instead of staying
            // ended.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(queue.getCurrentIndex(), 0);
            player.setPlayWhenReady(true);
        }

        @Override
        public void pause() {
            player.setPlayWhenReady(false);
        }

        @Override
        public void togglePlayPause() {
            // An ended player counts as paused, so the toggle replays rather than pausing.
            if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) pause();
            else play();
        }

        @Override
        public void repeatCurrent() {
            player.seekTo(0);
        }

        @Override
        public void cycleRepeatMode() {
            // Steps through ExoPlayer's repeat modes 0, 1 and 2 and back again: off, one, all,
            // off.
            player.setRepeatMode((player.getRepeatMode() + 1) % 3);
        }

        @Override
        public void toggleShuffle() {
            player.setShuffleModeEnabled(!player.getShuffleModeEnabled());
        }
    }
}
