/*
 * Runs the music player screen: it binds to a player service, and the bottom sheet's controls,
 * seek bar, queue list and status text follow the PlaybackListener callbacks. On connect, the
 * ServiceConnection stores the controller, wires the queue list and shows the sheet. unbindPlayer
 * undoes all of that and clears the controller, so every control handler checks the controller for
 * null first. Download callbacks feed a progress strip and a queue of finished-download banners
 * that slide in one at a time. openVideo and closeVideo swap the player area for a web view and
 * back.
 */
package com.talrivel.music.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.CustomTarget;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.adapters.DownloadAdapter;
import com.talrivel.music.abb.adapters.MenuAdapter;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.events.Listener;
import com.talrivel.music.abb.download.DownloadItem;
import com.talrivel.music.abb.download.DownloadManager;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.player.PlayQueue.Listeners.QueueItemListener;
import com.talrivel.music.player.PlayQueue.QueueAdapter;
import com.talrivel.music.player.PlayQueue.QueueTouchListener;
import com.talrivel.music.player.PlayQueue.QueueViewHolder;
import com.talrivel.music.abb.util.LineProgress;
import com.talrivel.music.abb.util.PlainWebView;
import com.talrivel.music.abb.util.ScrollListener;
import com.talrivel.music.abb.util.TimeFormatter;
import com.talrivel.music.abb.util.VideoChromeHelper;
import com.talrivel.music.abb.util.VideoViewClient;
import com.talrivel.music.abb.util.VideoWebview;
import com.talrivel.music.abb.util.ImageLoader;

import com.google.android.exoplayer2.PlaybackParameters;
import androidx.transition.Transition;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply the service intent and the connect and disconnect hooks; everything else,
 * including binding and all view wiring, is driven from onCreate here.
 */
public abstract class PlayerActivity extends AppCompatActivity
        implements
        Listener,
        PlaybackListener.Callback,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        DownloadManager.DownloadListener {

    private ImageButton repeatButton;
    private ImageButton backwardButton;
    private ImageButton playPauseButton;
    private ImageButton playPauseButton2;
    private ImageButton forwardButton;
    private ImageButton shuffleButton;

    private ProgressBar controlProgress;
    private ProgressBar controlProgress2;

    private TextView currentTime;
    private TextView songName;
    private TextView artistName;
    private SeekBar seekBar;
    private TextView endTime;
    private TextView seekDisplay;

    private RecyclerView playQueue;
    private RelativeLayout rootLayout;

    private ImageView downArrow;

    private TextView statusText;

    /**
     * Shown again by closeVideo and hidden by openVideo while a video web view is on screen.
     */
    protected RelativeLayout playerContainer;

    protected LineProgress downloadLine;
    protected TextView downloadText;
    protected TextView downloadProgress;
    protected RelativeLayout downloadLayout;

    public RelativeLayout notificationLayout;
    public ImageView notificationImage;
    public TextView notificationText;

    /**
     * Set only by the service connection and cleared by unbindPlayer; it is null whenever no
     * player is bound, so handlers must check it.
     */
    protected PlayerController controller;

    /**
     * Holds the result of bindService; it gates unbindPlayer, so the unbind steps run once even
     * when several paths call it.
     */
    private boolean bound;
    /**
     * True while the user drags the seek bar; onPositionChanged then leaves the thumb and
     * current-time label alone so player updates do not fight the drag.
     */
    private boolean tracking;

    private ItemTouchHelper touchHelper;
    private BottomSheetBehavior sheetBehavior;

    private Handler hideHandler;
    /**
     * Slides the banner out and then schedules resetRunnable; it is rebuilt for each banner and is
     * null until the first banner is shown.
     */
    Runnable hideAnimRunnable;

    private Handler resetHandler;
    /**
     * Clears currentNotification and shows the next queued banner; it runs 600 ms after the banner
     * is hidden.
     */
    Runnable resetRunnable;

    private LinearLayout bottomSheet;
    private LinearLayout smallPart;

    ImageView bgImage;
    ImageView artImage;

    private LinearLayout metadataLayout;
    private LinearLayout progressBarLayout;

    private TextView closeText;

    private RelativeLayout controls;
    private RelativeLayout controls2;

    private RelativeLayout playbackControls;

    private RecyclerView downloadList;
    private RecyclerView menuList;

    private DownloadAdapter downloadAdapter;
    protected MenuAdapter menuAdapter;

    private LinearLayout nonVideoLayout;
    private RelativeLayout videoLayout;
    private LinearLayout videoHeader;
    private VideoChromeHelper chromeHelper;

    /**
     * Created lazily by openVideo and reused by later calls; closeVideo destroys it and sets it to
     * null, and updatePlayState uses its non-null state to tell that a video is open.
     */
    private WebView webView;

    /**
     * Called at the end of a successful connection, after the queue list and its adapter are
     * wired.
     */
    public abstract void onPlayerConnected();

    /**
     * Called from unbindPlayer right after the service is unbound, while the controller reference
     * still exists.
     */
    public abstract void onPlayerDisconnected();

    /**
     * Asked for a fresh intent on every bindPlayer call, including rebinds triggered by onChanged.
     */
    public abstract Intent createServiceIntent();

    /**
     * Finished downloads waiting for their banner; showNextNotification takes them from the front,
     * so they appear in the order they finished.
     */
    private ArrayList<DownloadItem> pendingDownloads;
    /**
     * Non-null while a banner is on screen; it blocks a new banner from starting until
     * resetRunnable clears it.
     */
    private DownloadItem currentNotification;
    private ServiceConnection connection;


    /**
     * The handlers are made with no looper argument, so they post to the looper of the thread that
     * creates the activity, which is the main thread.
     */
    public PlayerActivity() {
        webView = null;
        hideHandler = new Handler();
        resetHandler = new Handler();
        pendingDownloads = new ArrayList<>();
        currentNotification = null;
    }


    /**
     * Loads the queue page by page: reaching the end of the list asks the play queue to fetch more
     * until it reports itself complete. At that point, or when no queue is available, the listener
     * removes itself so further scrolls trigger nothing.
     */
    private ScrollListener createScrollListener() {
        return new ScrollListener() {
            @Override
            public void onScrolledToEnd(RecyclerView view) {
                if (controller == null || controller.getPlayQueue() == null) {
                    if (playQueue != null) {
                        playQueue.clearOnScrollListeners();
                    }
                    return;
                }
                if (!controller.getPlayQueue().isComplete()) {
                    controller.getPlayQueue().fetch();
                } else {
                    if (playQueue != null) {
                        playQueue.clearOnScrollListeners();
                    }
                }
            }
        };
    }

    /**
     * The callback validates the binder, then wires the queue before calling onPlayerConnected and
     * showing the sheet, so the subclass sees a ready list.
     */
    private ServiceConnection createConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of any other type leaves the controller unchanged, and the null checks
                // below decide whether to continue.
                if (service instanceof PlayerBinder) {
                    controller = ((PlayerBinder) service).getController();
                }
                // Without a controller, queue or player there is nothing to show, so the half-made
                // binding is released at once.
                if (controller == null || controller.getPlayQueue() == null || controller.getPlayer() == null) {
                    unbindPlayer();
                    return;
                }
                setupQueueList();
                // An adapter already set on the list is kept; syncQueueAdapter replaces it later
                // if the controller hands out a different one.
                if (playQueue.getAdapter() == null) {
                    playQueue.setAdapter(controller.getQueueAdapter());
                }
                if (controller.getQueueAdapter() != null) {
                    controller.getQueueAdapter().setListener(createQueueItemListener());
                }
                onPlayerConnected();
                showSheet();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                unbindPlayer();
            }
        };
    }

    /**
     * Called on every player state change: if the controller now holds a different queue adapter
     * than the list shows, the list switches to it. The listener is unset and set again so the
     * adapter keeps only this activity's click handlers.
     */
    private void syncQueueAdapter() {
        RecyclerView list = playQueue;
        if (list == null || controller == null) {
            return;
        }
        QueueAdapter adapter = controller.getQueueAdapter();
        if (adapter == null) {
            return;
        }
        if (list.getAdapter() != adapter) {
            playQueue.setAdapter(adapter);
            controller.getQueueAdapter().unsetListener();
            controller.getQueueAdapter().setListener(createQueueItemListener());
        }
    }

    /**
     * Reached from onServiceDisconnected, onPlayerClosed, onDestroy and a failed connect; the
     * bound flag makes later calls no-ops.
     */
    private void unbindPlayer() {
        if (bound) {
            unbindService(connection);
            bound = false;
            onPlayerDisconnected();
            if (controller != null && controller.getQueueAdapter() != null) {
                controller.getQueueAdapter().unsetListener();
            }
            if (playQueue != null) {
                // The list and touch helper are detached before the controller is dropped, so no
                // swipe or click can reach a queue after unbinding.
                playQueue.setAdapter(null);
            }
            if (touchHelper != null) {
                touchHelper.attachToRecyclerView(null);
            }
            bottomSheet.setVisibility(View.GONE);
            touchHelper = null;
            controller = null;
        }
    }

    private void showSheet() {
        bottomSheet.setVisibility(View.VISIBLE);
    }

    /**
     * Finds all views and wires their listeners; it must run before bindPlayer because the
     * connection callback uses playQueue, bottomSheet and the sheet behaviour.
     */
    private void bindViews() {
        nonVideoLayout = findViewById(R.id.nonVideoLayout);
        videoLayout = findViewById(R.id.videoLayout);
        videoHeader = findViewById(R.id.videoHeader);
        bottomSheet = (LinearLayout) findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The empty listener makes the sheet clickable, so taps on its blank areas are consumed
        // instead of reaching views beneath it.
        bottomSheet.setOnClickListener(v -> {
        });
        smallPart = (LinearLayout) findViewById(R.id.small_part);
        controls = findViewById(R.id.controls);
        controls2 = findViewById(R.id.controls2);
        playbackControls = findViewById(R.id.playback_controls);
        progressBarLayout = findViewById(R.id.progress_bar);
        downArrow = findViewById(R.id.down);
        metadataLayout = (LinearLayout) findViewById(R.id.metadata);
        // Sheet states: 3 = expanded, 4 = collapsed
        metadataLayout.setOnClickListener(v -> {
            if (sheetBehavior.getState() != 3) {
                sheetBehavior.setState(3);
                downArrow.setVisibility(View.GONE);
            } else {
                sheetBehavior.setState(4);
                downArrow.setVisibility(View.VISIBLE);
            }
        });
        smallPart.setOnClickListener(v -> {
            if (sheetBehavior.getState() != 3) {
                sheetBehavior.setState(3);
            } else {
                sheetBehavior.setState(4);
            }
        });
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // 1 = dragging, 2 = settling, 3 = expanded, 4 = collapsed
                switch (newState) {
                    // Collapsed shows the mini controls; dragging, settling and expanded show the
                    // arrow instead, so the mini controls vanish as soon as a drag starts.
                    case 4:
                        controls2.setVisibility(View.VISIBLE);
                        downArrow.setVisibility(View.GONE);
                        break;
                    case 3:
                    case 1:
                    case 2:
                        controls2.setVisibility(View.GONE);
                        downArrow.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        videoHeader.setOnClickListener(v -> closeVideo());
        playQueue = (RecyclerView) findViewById(R.id.play_queue);
        playerContainer = (RelativeLayout) findViewById(R.id.layout_player_container);
        artImage = (ImageView) findViewById(R.id.image);
        bgImage = (ImageView) findViewById(R.id.bg_image);
        statusText = (TextView) findViewById(R.id.status);
        closeText = (TextView) findViewById(R.id.control_close);
        downloadLine = (LineProgress) findViewById(R.id.line_download);
        downloadText = (TextView) findViewById(R.id.txt_download_text);
        downloadProgress = (TextView) findViewById(R.id.txt_download_progress);
        downloadLayout = (RelativeLayout) findViewById(R.id.layout_download);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);
        notificationImage = (ImageView) findViewById(R.id.imgNotificaiton);
        notificationText = (TextView) findViewById(R.id.txtNotification);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        notificationLayout.setOnClickListener(v -> {
            // Both runnables are null until the first banner appears, so a tap before then does
            // nothing.
            if (hideAnimRunnable == null || resetRunnable == null) {
                return;
            }
            // Cancelling both timers and running the hide step at once closes the banner early;
            // the hide step schedules the reset itself, so the next banner still follows 600 ms
            // later.
            hideHandler.removeCallbacks(hideAnimRunnable);
            resetHandler.removeCallbacks(resetRunnable);
            hideAnimRunnable.run();
        });
        downloadLayout.setOnClickListener(v -> Broadcaster.dismissMessage());
        closeText.setOnClickListener(v -> {
            try {
                // Sends a broadcast with the close action string; the player side is expected to
                // end playback and report back through onPlayerClosed.
                PendingIntent.getBroadcast(this, 123789, new Intent("com.talrivel.music.abb.player.BackgroundPlayer.CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        });
        downloadList = (RecyclerView) findViewById(R.id.download_list);
        downloadList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(downloadList.getContext(),
                ((LinearLayoutManager) downloadList.getLayoutManager()).getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_recycler_view));
        downloadList.addItemDecoration(dividerItemDecoration);
        // The adapter exists before the listener is added and downloads are loaded, so
        // onDownloadsLoaded always has an adapter to fill.
        downloadAdapter = new DownloadAdapter(this);
        downloadList.setAdapter(downloadAdapter);
        DownloadManager.addListener(this);
        DownloadManager.loadDownloads();
        menuList = findViewById(R.id.menu_list);
        menuList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration menuDecoration = new DividerItemDecoration(menuList.getContext(),
                ((LinearLayoutManager) menuList.getLayoutManager()).getOrientation());
        menuDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_recycler_view));
        menuList.addItemDecoration(menuDecoration);
        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);
        bindTitleViews();
        bindSeekBar();
        bindRepeatControls();
    }

    private void bindRepeatControls() {
        repeatButton = (ImageButton) findViewById(R.id.control_repeat);
        backwardButton = (ImageButton) findViewById(R.id.control_backward);
        playPauseButton = (ImageButton) findViewById(R.id.control_play_pause);
        playPauseButton2 = (ImageButton) findViewById(R.id.control_play_pause2);
        forwardButton = (ImageButton) findViewById(R.id.control_forward);
        shuffleButton = (ImageButton) findViewById(R.id.control_shuffle);
        controlProgress = (ProgressBar) findViewById(R.id.control_progress_bar);
        controlProgress2 = (ProgressBar) findViewById(R.id.control_progress_bar2);
        repeatButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playPauseButton2.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
    }

    private void bindTitleViews() {
        songName = (TextView) findViewById(R.id.song_name);
        artistName = (TextView) findViewById(R.id.artist_name);
    }

    /**
     * Runs on each connect: old scroll listeners are cleared before a new one is added, so only
     * one paging listener stays active after a reconnect.
     */
    private void setupQueueList() {
        playQueue.setLayoutManager(new LinearLayoutManager(this));
        playQueue.setClickable(true);
        playQueue.setLongClickable(true);
        playQueue.clearOnScrollListeners();
        playQueue.addOnScrollListener(createScrollListener());
        touchHelper = new ItemTouchHelper(createTouchListener());
        touchHelper.attachToRecyclerView(playQueue);
    }

    private void bindSeekBar() {
        currentTime = (TextView) findViewById(R.id.current_time);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        endTime = (TextView) findViewById(R.id.end_time);
        seekDisplay = (TextView) findViewById(R.id.seek_display);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Shows at most one banner at a time. With nothing on screen it takes the oldest pending
     * download, slides the banner in over 250 ms and hides it after 3000 ms. The next one appears
     * 600 ms after the hide. For example, if two downloads finish together, the first shows for
     * about 3 s and the second appears about 0.6 s after the first is hidden. With an empty queue
     * the banner is simply hidden.
     */
    private void showNextNotification() {
        if (currentNotification == null) {
            if (pendingDownloads.size() > 0) {
                currentNotification = pendingDownloads.remove(0);
                String msg;
                // The label only tells audio streams from everything else, so any non-audio stream
                // type is shown as MP4.
                if (currentNotification.info.getStreamType() == StreamType.AUDIO_STREAM) {
                    msg = "MP3";
                } else {
                    msg = "MP4";
                }
                notificationText.setText(String.format(Locale.getDefault(), getString(R.string.downloaded), msg, currentNotification.info.getTitle()));
                Transition transition = new androidx.transition.Slide(Gravity.END);
                transition.setDuration(250L);
                transition.addTarget(notificationLayout);
                androidx.transition.TransitionManager.beginDelayedTransition(rootLayout, transition);
                notificationLayout.setVisibility(View.VISIBLE);
                resetRunnable = () -> {
                    currentNotification = null;
                    showNextNotification();
                };
                hideAnimRunnable = () -> {
                    Transition transition1 = new androidx.transition.Slide(Gravity.END);
                    transition1.setDuration(250L);
                    transition1.addTarget(notificationLayout);
                    androidx.transition.TransitionManager.beginDelayedTransition(rootLayout, transition1);
                    notificationLayout.setVisibility(View.GONE);
                    resetHandler.postDelayed(resetRunnable, 600);
                };
                hideHandler.postDelayed(hideAnimRunnable, 3000);
            } else {
                notificationLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Swiping removes the item from the play queue, and dragging reorders it; the adapter is
     * expected to update the list from those queue changes.
     */
    private QueueTouchListener createTouchListener() {
        return new QueueTouchListener() {
            @Override
            public void onSwiped(int position) {
                // NO_POSITION means the holder is no longer bound to an item, so nothing is
                // removed.
                if (position != RecyclerView.NO_POSITION) {
                    controller.getPlayQueue().remove(position);
                }
            }

            @Override
            public void onMoved(int sourcePosition, int targetPosition) {
                if (controller != null) {
                    controller.getPlayQueue().move(sourcePosition, targetPosition);
                }
            }
        };
    }

    private QueueItemListener createQueueItemListener() {
        return new QueueItemListener() {
            @Override
            public void onItemClick(DownloadTracker tracker, View container) {
                if (controller != null) {
                    controller.selectItem(tracker);
                }
            }

            @Override
            public void onItemLongClick(DownloadTracker tracker, View container) {
                if (controller == null) {
                    return;
                }
                // The tracker may have left the queue since the item was drawn, so the menu opens
                // only while it still has a position.
                int position = controller.getPlayQueue().indexOf(tracker);
                if (position != RecyclerView.NO_POSITION) {
                    showQueueMenu(tracker, container);
                }
            }

            @Override
            public void onStartDrag(QueueViewHolder holder) {
                if (touchHelper != null) {
                    touchHelper.startDrag(holder);
                }
            }
        };
    }

    /**
     * Restores the player view after a video and destroys the web view. The sheet stays visible
     * only while a controller is bound, and it is collapsed in both cases. Any exception is
     * printed, and the remaining steps are skipped.
     */
    public void closeVideo() {
        try {
            playerContainer.setVisibility(View.VISIBLE);
            playQueue.setVisibility(View.VISIBLE);
            nonVideoLayout.setVisibility(View.GONE);
            nonVideoLayout.removeView(webView);
            videoLayout.removeAllViews();
            webView.destroy();
            webView = null;
            if (controller != null) {
                bottomSheet.setVisibility(View.VISIBLE);
            } else {
                bottomSheet.setVisibility(View.GONE);
            }
            sheetBehavior.setState(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts downloads whose status is 0 through 6 as active and shows their average progress. For
     * example, three active items at 10, 20 and 45 sum to 75, which shows as "%25". One active
     * item shows its title; several show the count. If none are active the division yields NaN,
     * the int cast turns it into 0, and the strip is hidden before the value is used.
     */
    public void updateDownloads() {
        ArrayList<DownloadItem> downloads = downloadAdapter.items;
        ArrayList<DownloadItem> inDownload = new ArrayList<>();
        int progress = 0;
        for (DownloadItem item :
                downloads) {
            if (item.status >= 0 &&
                    item.status <= 6) {
                inDownload.add(item);
                progress += item.progress;
            }
        }
        int count = inDownload.size();
        progress = (int) (progress / (float) count);
        if (count == 0) {
            downloadLayout.setVisibility(View.GONE);
            return;
        }
        if (count == 1) {
            String msg;
            if (inDownload.get(0).info.getStreamType() == StreamType.AUDIO_STREAM) {
                msg = "MP3";
            } else {
                msg = "MP4";
            }
            downloadText.setText(String.format(Locale.getDefault(), getString(R.string.downloading), msg, inDownload.get(0).info.getTitle()));
            if (progress > 0) {
                // The doubled percent sign prints a literal percent before the number, so 25 shows
                // as "%25"; zero shows an empty label instead of "%0".
                downloadProgress.setText(String.format(Locale.getDefault(), "%%%d", progress));
            } else {
                downloadProgress.setText("");
            }
            downloadLine.setProgress(progress);
        } else {
            downloadText.setText(String.format(Locale.getDefault(), getString(R.string.cont), count));
            if (progress > 0) {
                downloadProgress.setText(String.format(Locale.getDefault(), "%%%d", progress));
            } else {
                downloadProgress.setText("");
            }
            downloadLine.setProgress(progress);
        }
        downloadLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no player is bound, so the buttons stay on screen but do
        // nothing.
        if (controller == null) {
            return;
        }

        if (v.getId() == repeatButton.getId()) {
            controller.cycleRepeatMode();
        } else if (v.getId() == backwardButton.getId()) {
            controller.playPrevious();
        } else if (v.getId() == playPauseButton.getId() || v.getId() == playPauseButton2.getId()) {
            controller.togglePlayPause();
        } else if (v.getId() == forwardButton.getId()) {
            controller.playNext();
        } else if (v.getId() == shuffleButton.getId()) {
            controller.toggleShuffle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();
        bindPlayer();
        // Registered last; its onChanged callback rebinds if the player is not bound.
        Broadcaster.addListener(this);
    }

    @Override
    protected void onDestroy() {
        // The download and broadcast listeners and the banner timers are removed and the player
        // is unbound, so no callback reaches this activity after it is destroyed.
        super.onDestroy();
        hideHandler.removeCallbacks(hideAnimRunnable);
        resetHandler.removeCallbacks(resetRunnable);
        DownloadManager.removeListener(this);
        unbindPlayer();
        Broadcaster.removeListener(this);
    }

    private boolean needsRecreate;

    @Override
    public void onProgressChanged(SeekBar seekBar, int seekValue, boolean fromUser) {
        // Only drags by the user update the labels here; player-driven position changes set text
        // through onPositionChanged instead.
        if (fromUser) {
            // Integer division drops the remainder, so 125999 is formatted as 125.
            String s = TimeFormatter.format(seekValue / 1000);
            currentTime.setText(s);
            seekDisplay.setText(s);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after recreate is requested, so the next resume of the new instance
        // does not recreate again.
        if (needsRecreate) {
            recreate();
            needsRecreate = false;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        seekDisplay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (controller != null) {
            // The seek is sent once, on release, using the thumb's final position, not on every
            // step of the drag.
            controller.seekTo(seekBar.getProgress());
        }
        seekDisplay.setVisibility(View.GONE);
        tracking = false;
    }

    @Override
    public void onChanged() {
        // Rebinds only when not bound, so repeated broadcasts do not stack connections.
        if (!bound) bindPlayer();
    }

    protected void bindPlayer() {
        // A new connection object is made for each bind; BIND_AUTO_CREATE starts the service if it
        // is not running.
        connection = createConnection();
        bound = bindService(createServiceIntent(), connection, BIND_AUTO_CREATE);
        if (!bound)
            unbindService(connection);
    }

    @Override
    public void onDownloadAdded(final DownloadItem item) {
        // The adapter and views are changed only on the UI thread; runOnUiThread runs the block
        // directly if the call is already on it.
        runOnUiThread(() -> {
            downloadAdapter.addItem(item);
            updateDownloads();
        });
    }

    /**
     * Offers a single remove item. The position is looked up again when it is clicked, because the
     * queue may have changed while the menu was open.
     */
    private void showQueueMenu(DownloadTracker tracker, View container) {
        PopupMenu menu = new PopupMenu(this, container);
        MenuItem item = menu.getMenu().add(47, 0, 0, getString(R.string.remove));
        item.setOnMenuItemClickListener(menuItem -> {
            if (controller == null) {
                return false;
            }
            int position = controller.getPlayQueue().indexOf(tracker);
            if (position != RecyclerView.NO_POSITION) {
                controller.getPlayQueue().remove(position);
            }
            return true;
        });
        menu.show();
    }

    @Override
    public void onDownloadUpdated(final DownloadItem item) {
        runOnUiThread(() -> {
            downloadAdapter.updateItem(item);
            updateDownloads();
        });
    }

    @Override
    public void onPlayerStateChanged(int playbackState, int repeatMode, boolean shuffleModeEnabled, PlaybackParameters playbackParameters) {
        // Buttons are updated first, then the adapter is synced in case the controller swapped
        // queues, then the repeat and shuffle icons.
        updatePlayState(playbackState);
        syncQueueAdapter();
        updateRepeatAndShuffle(repeatMode, shuffleModeEnabled);
    }

    @Override
    public void onPositionChanged(int currentPosition, int duration, int bufferPercentage) {
        // The buffered part is a share of the duration; for example, a duration of 200000 at 25%
        // sets secondary progress to 50000.
        seekBar.setSecondaryProgress((int) (duration * (bufferPercentage / 100f)));
        seekBar.setMax(duration);
        endTime.setText(TimeFormatter.format(duration / 1000));

        // While the user is dragging, only the maximum, buffer and end time change.
        if (!tracking) {
            seekBar.setProgress(currentPosition);
            currentTime.setText(TimeFormatter.format(currentPosition / 1000));
        }
    }

    @Override
    public void onMediaChanged(MediaInfo info) {
        if (info == null) return;
        // The image loads asynchronously into both the artwork and the blurred background; the
        // empty load handlers leave the previous images in place on failure or clear.
        ImageLoader.with(this)
                .asBitmap()
                .load(info.getImageUrl())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource,
                                  com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        artImage.setImageBitmap(resource);
                        bgImage.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {

                    }
                });
        songName.setText(info.getTitle());
        artistName.setText(info.getArtist());
        endTime.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the title, artwork and a status line from the state code, posting to the UI thread.
     * States 1 to 3 always append the percent, so 0 shows as "... - %0", while state 0 appends it
     * only when above zero. State 4 hides the text but keeps its space; unlisted states leave the
     * previous text as is.
     */
    @Override
    public void onMediaStatusChanged(MediaInfo info, final int state, final int percent) {
        if (info == null) return;
        runOnUiThread(() -> {
            ImageLoader.with(this)
                    .asBitmap()
                    .load(info.getImageUrl())
                    .into(new ArtworkTarget(this));
            songName.setText(info.getTitle());
            artistName.setText(info.getArtist());
            String msg;
            switch (state) {
                case 0:
                    msg = getString(R.string.state_wait);
                    if (percent > 0) {
                        msg = String.format(Locale.getDefault(), "%s - %%%d", msg, percent);
                    }
                    statusText.setText(msg);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    msg = getString(R.string.state_queue);
                    msg = String.format(Locale.getDefault(), "%s - %%%d", msg, percent);
                    statusText.setText(msg);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    msg = getString(R.string.state_preparing);
                    msg = String.format(Locale.getDefault(), "%s - %%%d", msg, percent);
                    statusText.setText(msg);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    msg = getString(R.string.state_converting);
                    msg = String.format(Locale.getDefault(), "%s - %%%d", msg, percent);
                    statusText.setText(msg);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    statusText.setVisibility(View.INVISIBLE);
                    break;
                case -1:
                    msg = getString(R.string.state_load_error);
                    statusText.setText(msg);
                    statusText.setVisibility(View.VISIBLE);
                    break;
                case -2:
                    msg = getString(R.string.state_error);
                    statusText.setText(msg);
                    statusText.setVisibility(View.VISIBLE);
                    break;
            }
        });
    }

    /**
     * Modes 0, 1 and 2 pick the off, one and all repeat icons; any other value keeps the current
     * icon. Shuffle is shown by opacity alone: 255 is fully opaque, while 77 of 255 is about 30%.
     */
    private void updateRepeatAndShuffle(int repeatMode, boolean shuffleEnabled) {
        switch (repeatMode) {
            case 0:
                repeatButton.setImageResource(R.drawable.exo_controls_repeat_off);
                break;

            case 1:
                repeatButton.setImageResource(R.drawable.exo_controls_repeat_one);
                break;

            case 2:
                repeatButton.setImageResource(R.drawable.exo_controls_repeat_all);
                break;

        }

        int alpha = shuffleEnabled ? 255 : 77;
        shuffleButton.setImageAlpha(alpha);
    }

    @Override
    public void onPlayerClosed() {
        unbindPlayer();
    }

    // 124 = playing, 126 = paused, 128 = ended; any other state shows the loading spinner
    private void updatePlayState(int state) {
        switch (state) {
            case 128:
                playPauseButton.setImageResource(R.drawable.ic_replay_white);
                playPauseButton2.setImageResource(R.drawable.ic_replay_white);
                break;

            case 124:
                // When playback starts while a video is open, the video is closed so the two do
                // not play together.
                if (webView != null) {
                    closeVideo();
                }
                playPauseButton.setImageResource(R.drawable.ic_pause_white);
                playPauseButton2.setImageResource(R.drawable.ic_pause_white);
                break;

            case 126:
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
                playPauseButton2.setImageResource(R.drawable.ic_play_arrow_white);
                break;

        }

        // In the loading states the buttons become unclickable and invisible, which keeps their
        // layout space, and the spinners take their place.
        if (state == 124 || state == 126 || state == 128) {
            playPauseButton.setClickable(true);
            playPauseButton2.setClickable(true);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton2.setVisibility(View.VISIBLE);
            controlProgress.setVisibility(View.GONE);
            controlProgress2.setVisibility(View.GONE);
        } else {
            playPauseButton.setClickable(false);
            playPauseButton2.setClickable(false);
            playPauseButton.setVisibility(View.INVISIBLE);
            playPauseButton2.setVisibility(View.INVISIBLE);
            controlProgress.setVisibility(View.VISIBLE);
            controlProgress2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownloadsLoaded(final ArrayList<DownloadItem> downloadItems) {
        downloadAdapter.setItems(downloadItems);
        updateDownloads();
    }

    @Override
    public void onDownloadRemoved(final DownloadItem item) {
        runOnUiThread(() -> {
            downloadAdapter.removeItem(item);
            updateDownloads();
        });
    }

    @Override
    public void onDownloadStateChanged(final DownloadItem item) {
        runOnUiThread(() -> {
            downloadAdapter.updateItem(item);
            updateDownloads();
            // status 7: download finished
            if (item.status == 7) {
                // Each finished download is queued for a banner, and a private preference counter
                // is raised by one, for example from 4 to 5; apply saves it in the background.
                pendingDownloads.add(item);
                showNextNotification();
                SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                int count = preferences.getInt("downloads", 0) + 1;
                editor.putInt("downloads", count);
                editor.apply();
            }
        });
    }

    /**
     * Swaps the player area for a web video view and expands the sheet. The web view is built once
     * and reused: API levels above 19 get a VideoWebview whose chrome helper handles fullscreen,
     * and older ones get a PlainWebView. The video source comes from the app state's last
     * response. Any exception is printed, and the remaining steps are skipped.
     */
    public void openVideo(String video) {
        try {
            playerContainer.setVisibility(View.GONE);
            playQueue.setVisibility(View.GONE);
            nonVideoLayout.setVisibility(View.VISIBLE);
            if (webView == null) {
                if (Build.VERSION.SDK_INT > 19) {
                    webView = new VideoWebview(this);
                    chromeHelper = new VideoChromeHelper(nonVideoLayout, videoLayout, null, (VideoViewClient) webView);
                    chromeHelper.setFullscreenListener(isFullscreen -> {
                        WindowManager.LayoutParams attrs = getWindow().getAttributes();
                        // Entering fullscreen lets the sensor rotate the screen, hides the status
                        // bar, keeps the screen on and dims the system bars. Leaving it undoes
                        // each of these and locks the screen to portrait.
                        if (isFullscreen) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getWindow().setAttributes(attrs);
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            videoLayout.setVisibility(View.VISIBLE);
                        } else {
                            videoLayout.setVisibility(View.GONE);
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getWindow().setAttributes(attrs);
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    });
                    webView.setWebChromeClient(chromeHelper);
                } else {
                    webView = new PlainWebView(this);
                }
                webView.setWebViewClient(new VideoViewClient.WebClient());
                // A zero height with weight 1 makes the web view take the layout's leftover space
                // along its orientation.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                nonVideoLayout.addView(webView, params);
            }
            if (webView instanceof VideoWebview) {
                ((VideoWebview) webView).loadVideo(AppState.getInstance().response.video.source, video);
            } else if (webView instanceof PlainWebView) {
                ((PlainWebView) webView).loadVideo(AppState.getInstance().response.video.source, video);
            }
            bottomSheet.setVisibility(View.VISIBLE);
            sheetBehavior.setState(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
