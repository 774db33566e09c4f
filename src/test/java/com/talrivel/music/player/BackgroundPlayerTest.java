/*
 * Drives BackgroundPlayer directly. setUp starts the replacement server and stores its config in
 * AppState. start() queues tracks through QueueUtils, builds the service from the intent that call
 * started, binds this test as the PlaybackListener callback and only then delivers the start
 * command. The callbacks record every playback state and media status, plus the latest repeat,
 * shuffle and position values. waitFor polls those fields while advancing the main looper, and
 * each test issues controller or media-session commands and waits for player and queue to agree.
 */
package com.talrivel.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Looper;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.events.Listener;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.player.queue.PlayQueue;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.util.QueueUtils;
import com.talrivel.music.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player service against the replacement server: queue, playlist sync, session, close. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerTest implements PlaybackListener.Callback {
    /**
     * Ids passed to infos(), which uses each as both the video id and the title of an audio item.
     */
    private static final String A = "tk00000001", B = "tk00000002", C = "tk00000003";

    /**
     * Every state and status reported is kept in order, so a test can ask whether one was ever
     * reached rather than only what the latest is.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    private int repeatMode;
    private boolean shuffle, closed, changed;
    private int position;
    private Application app;
    private ServiceController<BackgroundPlayer> service;
    private BackgroundPlayer.Controller controller;
    /**
     * Set when Broadcaster fires; added in start() and removed in tearDown so it does not outlive
     * its test.
     */
    private final Listener started = () -> changed = true;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        ReplacementServer.trust();
        // The config is in the shared AppState before any test builds the service.
        AppState.getInstance().response = RemoteExtractor.fetch(ReplacementServer.URL + "config", ConfigResponse.class).blockingGet();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        Broadcaster.removeListener(started);
    }

    private static List<MediaInfo> infos(String... ids) {
        List<MediaInfo> list = new ArrayList<>();
        for (String id : ids) list.add(new MediaInfo(StreamType.AUDIO_STREAM, id, id));
        return list;
    }

    private void start(String... ids) {
        Broadcaster.addListener(started);
        QueueUtils.playQueue(app, new PlayQueue(infos(ids), 0, 0), false);
        // The shadow hands back the intent that playQueue started; the same intent builds, binds
        // and starts the service, so all three see its extras.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(BackgroundPlayer.class, intent).create();
        controller = (BackgroundPlayer.Controller) ((PlayerBinder) service.get().onBind(intent)).getController();
        // Bound before the queue starts: resolve statuses that come in before binding are not replayed.
        controller.bind(this);
        // Flags 0, start id 1; the second command in playlistFollowsTheQueue uses start id 2.
        service.startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second wall-clock limit; on timeout the message dumps the recorded states, statuses
        // and position.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + states + " " + statuses + " pos=" + position, System.currentTimeMillis() < end);
            // Runs 20 ms of posted main-looper work in virtual time, then sleeps 10 ms in real
            // time so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Queue index = window index, one window per item, and the window plays the queue's item. */
    private void waitInStep(int index, int size) throws InterruptedException {
        // Queue index, player window and timeline are checked together because they update
        // separately; the URI containing the queue item's video id proves the window holds that
        // item, not just the same index.
        waitFor(() -> {
            Player p = controller.getPlayer();
            MediaItem item = p.getCurrentMediaItem();
            return controller.getQueue().getCurrentIndex() == index && p.getCurrentWindowIndex() == index
                    && controller.getQueue().size() == size && p.getCurrentTimeline().getWindowCount() == size
                    && item != null && item.playbackProperties != null
                    && item.playbackProperties.uri.toString().contains(controller.getQueue().getItem(index).getInfo().getVideoId());
        });
    }

    /** Playing (124) was reported, or ended (128), which only playing reaches. */
    private boolean played() {
        return states.contains(124) || states.contains(128);
    }

    @Test
    public void queuePlaysThroughTheService() throws Exception {
        start(A, B);
        waitFor(() -> played() && position > 0 && statuses.contains(4));
        assertTrue(changed);
    }

    @Test
    public void playlistFollowsTheQueue() throws Exception {
        start(A);
        controller.pause();
        // This second playQueue, sent while A is queued, must leave the queue as A, B, C, the size
        // 3 the waits below expect.
        QueueUtils.playQueue(app, new PlayQueue(infos(B, C), 0, 0), false, false);
        // Delivers the newly started intent to the same service with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitInStep(0, 3);
        controller.next();
        waitInStep(1, 3);
        controller.playPrevious();
        waitInStep(0, 3);
        controller.selectItem(controller.getQueue().getItem(2));
        waitInStep(2, 3);
        // Moving index 2 to 0 turns A, B, C into C, A, B with C still current at index 0; removing
        // it leaves A, B, with index 0 playing A.
        controller.getQueue().move(2, 0);
        waitInStep(0, 3);
        assertEquals(C, controller.getQueue().getItem(0).getInfo().getVideoId());
        controller.getQueue().remove(0);
        waitInStep(0, 2);
        assertEquals(A, controller.getQueue().getItem(0).getInfo().getVideoId());
    }

    @Test
    public void repeatAndShuffleCycle() throws Exception {
        start(A, B);
        controller.pause();
        // The cycle order checked here is off, one, all, then back to off.
        controller.cycleRepeatMode();
        waitFor(() -> repeatMode == Player.REPEAT_MODE_ONE);
        controller.cycleRepeatMode();
        waitFor(() -> repeatMode == Player.REPEAT_MODE_ALL);
        controller.selectItem(controller.getQueue().getItem(1));
        waitInStep(1, 2);
        // Repeat all: next after the last item is the first.
        controller.next();
        waitInStep(0, 2);
        controller.cycleRepeatMode();
        waitFor(() -> repeatMode == Player.REPEAT_MODE_OFF);
        controller.toggleShuffle();
        waitFor(() -> shuffle);
        controller.toggleShuffle();
        waitFor(() -> !shuffle);
    }

    @Test
    public void failedSourceMovesOn() throws Exception {
        // The first id is not served, so a -1 status must come first, then the player moves to
        // index 1 and plays it.
        start("nosuchvideo", A);
        waitFor(() -> statuses.contains(-1));
        waitInStep(1, 2);
        waitFor(this::played);
    }

    /** A command as the system hands it to the session. */
    private void session(String command, ClassParameter<?>... args) {
        // Puts a RemoteUserInfo (package "test", pid 0, uid 0) in front of the given arguments,
        // since the dispatch methods called here take the caller first.
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("test", 0, 0));
        System.arraycopy(args, 0, all, 1, args.length);
        // Invoked by reflection, by name, so a misspelled command fails only at run time.
        ReflectionHelpers.callInstanceMethod(controller.getSession().getMediaSession(), command, all);
    }

    @Test
    public void sessionControlsReachThePlayer() throws Exception {
        start(A, B);
        session("dispatchPause");
        waitFor(() -> !controller.getPlayer().getPlayWhenReady());
        // Item id 1 must select queue index 1 of the two.
        session("dispatchSkipToItem", ClassParameter.from(long.class, 1L));
        waitInStep(1, 2);
        session("dispatchPlay");
        waitFor(() -> controller.getPlayer().getPlayWhenReady());
    }

    @Test
    public void closeBroadcastStopsThePlayer() throws Exception {
        start(A);
        // After the close broadcast, the test expects onPlayerClosed, a service that stopped
        // itself, and a player back in STATE_IDLE.
        app.sendBroadcast(new Intent("com.talrivel.music.abb.player.BackgroundPlayer.CLOSE"));
        waitFor(() -> closed);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Player.STATE_IDLE, controller.getPlayer().getPlaybackState());
    }

    @Override
    public void onPlayerStateChanged(int playbackState, int repeatMode, boolean shuffleModeEnabled, PlaybackParameters parameters) {
        // Every state is appended, while repeat mode and shuffle keep only the latest value.
        states.add(playbackState);
        this.repeatMode = repeatMode;
        shuffle = shuffleModeEnabled;
    }

    @Override
    public void onPositionChanged(int currentPosition, int duration, int bufferPercentage) {
        position = currentPosition;
    }

    @Override
    public void onMediaChanged(MediaInfo info) {
    }

    @Override
    public void onMediaStatusChanged(MediaInfo info, int state, int percent) {
        statuses.add(state);
    }

    @Override
    public void onPlayerClosed() {
        closed = true;
    }
}
