/*
 * Shows a scrollable list of stream items loaded from a remote search with paging, a remote
 * playlist, favourites stored in the database, or media-store queries on the device, and acts on
 * taps and long presses on those items. A constructor stores what to load: a pending query, a
 * playlist id and title, or a list type. onViewCreated builds the RecyclerView and adapter and
 * then starts that load. Each load ends in showResults, which replaces the adapter contents, or in
 * appendResults for later search pages. The flags loading, allLoaded and hasMoreResults are shared
 * by these methods and the scroll listener, and together they decide when the next page is
 * requested. Taps turn items into MediaInfo objects that are enqueued for download, played as a
 * queue or handed to external apps, and long presses open a popup menu whose entries depend on the
 * item's stream type.
 */
package com.talrivel.music.abb.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.WatchActivity;
import com.talrivel.music.abb.adapters.SearchAdapter;
import com.talrivel.music.abb.billing.PremiumManager;
import com.talrivel.music.abb.database.DBManager;
import com.talrivel.music.abb.database.FavouriteEntry;
import com.talrivel.music.abb.dialogs.ActionDialog;
import com.talrivel.music.abb.dialogs.RenameDialog;
import com.talrivel.music.abb.download.DownloadItem;
import com.talrivel.music.abb.download.DownloadManager;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.model.AdItem;
import com.talrivel.music.abb.model.AudioFormat;
import com.talrivel.music.abb.model.AudioSource;
import com.talrivel.music.abb.model.HeaderItem;
import com.talrivel.music.abb.model.Item;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.NativeAdItem;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.player.MainActivity;
import com.talrivel.music.abb.player.queue.PlayQueue;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.remote.model.PlaylistResult;
import com.talrivel.music.abb.util.AppInit;
import com.talrivel.music.abb.util.MediaStoreUtils;
import com.talrivel.music.abb.util.QueueUtils;
import com.talrivel.music.abb.util.SearchUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoItemsFragment extends Fragment {

    /**
     * Bound by ButterKnife.bind in onCreateView, so these are usable only from onViewCreated
     * onward. loaderLayout is shown while a remote search or playlist load runs, and
     * noResultLayout when a load yields neither items nor a header.
     */
    @BindView(R.id.recyclerView) public RecyclerView recyclerView;
    @BindView(R.id.loaderLayout) public RelativeLayout loaderLayout;
    @BindView(R.id.noResultLayout) public RelativeLayout noResultLayout;

    /**
     * Created in onViewCreated; every list change (replace, append, remove, loading row) goes
     * through it, and its items list is what taps, scrolling and queueItems read.
     */
    protected SearchAdapter adapter;

    /**
     * Selects the source onViewCreated loads: DOWNLOADED uses getFilteredSongs, ALL uses
     * getLocalSongs, DOWNLOADED_VIDEOS uses getLocalVideos, and FAVOURITES reads the database.
     */
    public enum ListType {
        DOWNLOADED, DOWNLOADED_VIDEOS, ALL, FAVOURITES;
    }

    /**
     * loading is set true when a next-page request is posted and cleared by showResults and
     * appendResults. allLoaded becomes true when a page comes back empty. hasMoreResults is true
     * only after search, so playlists, favourites and local lists never page.
     */
    private boolean loading = false;
    private boolean allLoaded = false;
    private boolean hasMoreResults = false;

    /**
     * searchQuery and page are reused by loadNextPage. search resets page to 1 and nextPageUrl to
     * null before the first request.
     */
    public String searchQuery = "";
    public int page = 1;
    public String nextPageUrl = null;
    /**
     * Holds the latest search, playlist, next-page or favourites request. New searches and
     * playlist loads dispose it before starting another.
     */
    protected io.reactivex.disposables.Disposable searchDisposable;

    /**
     * Each pending value is used once in onViewCreated and then cleared, so a later onViewCreated
     * on the same instance does not start the same load again.
     */
    public String pendingPlaylistId = null;
    public String pendingPlaylistTitle = null;
    public String pendingQuery = null;

    /**
     * Unlike the pending fields it is never cleared, so each onViewCreated reloads this list, and
     * favourite changes check it to decide whether to reload.
     */
    public ListType listType = null;

    /**
     * Android recreates fragments through the public no-argument constructor, and values passed to
     * the other constructors are kept only in fields, so a recreated instance starts with none of
     * them.
     */
    public InfoItemsFragment() {
        super();
        new AppInit();
    }

    public InfoItemsFragment(String pendingQuery) {
        super();
        new AppInit();
        this.pendingQuery = pendingQuery;
    }

    public InfoItemsFragment(String pendingPlaylistId, String pendingPlaylistTitle) {
        super();
        new AppInit();
        this.pendingPlaylistId = pendingPlaylistId;
        this.pendingPlaylistTitle = pendingPlaylistTitle;
    }

    public InfoItemsFragment(ListType listType) {
        super();
        new AppInit();
        this.listType = listType;
    }

    @Override
    public void onDestroyView() {
        // Disposing the tracked request here stops its callbacks from updating views and the
        // adapter after the view hierarchy is gone.
        super.onDestroyView();
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info_items, container, false);

        // Must run before onViewCreated touches any @BindView field; until then they are null.
        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Giving the overlays a click listener makes them clickable, so taps on them are consumed
        // instead of reaching the list underneath.
        noResultLayout.setOnClickListener(v1 -> {
            // Ignore clicks
            return;
        });

        loaderLayout.setOnClickListener(v1 -> {
            // Ignore loading results click
            return;
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation());
        // Uses a custom drawable for the divider between rows instead of the default list divider.
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_recycler_view));
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new SearchAdapter(getActivity());
        adapter.listener = new SearchAdapter.ClickListener() {
            @Override
            public void onMusicClick(SearchUtils.StreamItem item, int position) {
                MediaInfo mediaInfo = new MediaInfo(StreamType.AUDIO_STREAM, item.id, item.title);
                mediaInfo.setRingtone(item.ringtone);
                mediaInfo.setDuration(item.durationSeconds);
                mediaInfo.setThumbnailUrl(item.thumbnailUrl);
                mediaInfo.setUploader(item.uploaderTitle);
                DownloadItem downloadItem = new DownloadItem(mediaInfo);

                DownloadManager.enqueue(downloadItem, getActivity());
            }

            @Override
            public void onVideoClick(SearchUtils.StreamItem item, int position) {
                MediaInfo mediaInfo = new MediaInfo(StreamType.VIDEO_STREAM, item.id, item.title);
                mediaInfo.setDuration(item.durationSeconds);
                mediaInfo.setThumbnailUrl(item.thumbnailUrl);
                mediaInfo.setUploader(item.uploaderTitle);
                DownloadItem downloadItem = new DownloadItem(mediaInfo);

                DownloadManager.enqueue(downloadItem, getActivity());
            }

            @Override
            public void onItemClick(ArrayList<Item> items, int position, boolean appendToQueue) {
                Item selectedItem = items.get(position);
                if (selectedItem instanceof SearchUtils.StreamItem) {

                    SearchUtils.StreamItem streamItem = (SearchUtils.StreamItem) selectedItem;

                    // FILE items try three routes in order: a one-time prompt to get the
                    // configured external player, an ACTION_SEND to that player, and on API 19 or
                    // lower a plain ACTION_VIEW. If none of them returns, the item falls through
                    // to in-app playback below.
                    if (streamItem.streamType == StreamType.FILE) {
                        try {
                            // Any exception while reading the nested external player settings, for
                            // example a null link in the chain, is printed and the code moves on
                            // to the next route.
                            if (AppState.getInstance().response.features.externalPlayer.packageName != null &&
                                    AppState.getInstance().response.features.externalPlayer.packageName.trim().length() > 0) {
                                String external_player_pkg = AppState.getInstance().response.features.externalPlayer.packageName.trim();
                                if (!AppState.isAppEnabled(external_player_pkg, getActivity().getPackageManager())) {
                                    SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                                    // The preference makes the prompt appear only once per
                                    // activity preferences. Later taps skip it even if the player
                                    // is still not enabled and go straight to the send intent.
                                    boolean shown = preferences.getBoolean("external-player-popup-shown", false);
                                    if (!shown) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("external-player-popup-shown", true);
                                        editor.apply();
                                        ActionDialog actionDialog = new ActionDialog(getActivity(),
                                                () -> AppState.openInPlayStore(getActivity(), AppState.getInstance().response.features.externalPlayer.packageName.trim()));
                                        actionDialog.setTitleText(AppState.getInstance().response.features.externalPlayer.title);
                                        actionDialog.setMessageText(AppState.getInstance().response.features.externalPlayer.message);
                                        actionDialog.setSubtitleText(AppState.getInstance().response.features.externalPlayer.subtitle);
                                        actionDialog.setNegativeText(AppState.getInstance().response.features.externalPlayer.negativeLabel);
                                        actionDialog.setPositiveText(AppState.getInstance().response.features.externalPlayer.positiveLabel);
                                        actionDialog.setDismissible(true);
                                        actionDialog.show();
                                        return;
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                        try {
                            // If the player package does not handle the intent, startActivity
                            // throws ActivityNotFoundException, which is caught so the code can
                            // try the later routes.
                            if (AppState.getInstance().response.features.externalPlayer.packageName != null &&
                                    AppState.getInstance().response.features.externalPlayer.packageName.trim().length() > 0) {

                                SearchUtils.StreamItem file = (SearchUtils.StreamItem) selectedItem;

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setPackage(AppState.getInstance().response.features.externalPlayer.packageName.trim());
                                intent.setType("audio/mpeg");
                                intent.putExtra("title", file.title);
                                intent.putExtra("channelTitle", file.uploaderTitle);
                                // For FILE items uploaderUrl holds the local file path; the same
                                // field feeds Uri.fromFile and the AudioSource below.
                                intent.putExtra("data", file.uploaderUrl);
                                intent.putExtra("thumbnailUrl", file.thumbnailUrl);
                                intent.putExtra("localID", file.mediaId);
                                intent.putExtra("dir", AppState.getInstance().musicDir);
                                getActivity().startActivity(intent);
                                return;
                            }
                        } catch (ActivityNotFoundException ignored) {
                            ignored.printStackTrace();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }

                        // Only on API 19 and below is the file opened through a file Uri. On newer
                        // versions control continues to the queue code.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(streamItem.uploaderUrl)), "audio/mpeg");
                            InfoItemsFragment.this.startActivity(intent);
                            return;
                        }
                    }

                    try {
                        // Video items open in any app that handles an mp4 Uri built from
                        // uploaderUrl. If that fails, the tap does nothing more.
                        if (((SearchUtils.StreamItem) selectedItem).streamType == StreamType.VIDEO_STREAM) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(((SearchUtils.StreamItem) selectedItem).uploaderUrl),
                                    "video/mp4");
                            getActivity().startActivity(intent);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    // Converts every stream row to a MediaInfo and finds which one was tapped.
                    // streamCount counts every row, including ads and headers, while position2
                    // counts only streams, so the match maps the adapter position to an index in
                    // mediaInfos. For example, with rows [NativeAdItem, AdItem, S1, S2] and
                    // position 3, S2 matches at streamCount 3 when position2 is 1.
                    List<MediaInfo> mediaInfos = new ArrayList<>();
                    int streamCount = 0;
                    int currentStreamIndex = 0;
                    int position2 = 0;
                    for (Item item : items) {
                        if (item instanceof SearchUtils.StreamItem) {
                            SearchUtils.StreamItem str = (SearchUtils.StreamItem) item;
                            // Created as AUDIO_STREAM, then overwritten below by the item's own
                            // stream type.
                            MediaInfo mediaInfo = new MediaInfo(StreamType.AUDIO_STREAM, str.id, str.title);
                            mediaInfo.setDuration(str.durationSeconds);
                            mediaInfo.setThumbnailUrl(str.thumbnailUrl);
                            if (str.streamType == StreamType.FILE) {

                                // Local files get a single MP3 source pointing at their path and a
                                // local id taken from mediaId; remote items get no source here.
                                AudioSource source = new AudioSource(str.uploaderUrl, AudioFormat.MP3, 250, null);
                                mediaInfo.getSources().add(source);
                                Log.d("XXXTEST", str.title + " => " + str.uploaderUrl);
                                mediaInfo.setLocalId("" + str.mediaId);
                            }
                            mediaInfo.setStreamType(str.streamType);
                            mediaInfo.setUploader(str.uploaderTitle);
                            mediaInfo.setRingtone(str.ringtone);
                            mediaInfos.add(mediaInfo);
                            if (streamCount == position) {
                                currentStreamIndex = position2;
                            }
                            position2++;
                        }
                        streamCount++;
                    }

                    // Only the tapped entry is put in the new queue; the rest of mediaInfos serves
                    // only to locate it.
                    PlayQueue playQueue = new PlayQueue(mediaInfos.get(currentStreamIndex));

                    // The flag passed after the queue is the inverse of appendToQueue, and the
                    // toast below confirms an append.
                    QueueUtils.playQueue(getActivity(), playQueue, !appendToQueue, false);

                    if (appendToQueue) {
                        try {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (selectedItem instanceof HeaderItem) {
                    // Header rows carry text such as a corrected query, which is passed to
                    // Broadcaster.showMessage.
                    Broadcaster.showMessage(((HeaderItem) selectedItem).text);
                } else if (selectedItem instanceof AdItem) {
                    // Ad rows lead to the homepage link from the loaded app configuration.
                    openInBrowser(AppState.getInstance().response.links.homepageUrl);
                }
            }

            @Override
            public void onItemLongClick(Item item, View v) {
                // Long presses on ads and headers are ignored; only stream rows get a menu.
                if (item instanceof SearchUtils.StreamItem) {
                    showItemMenu((SearchUtils.StreamItem) item, v);
                }

            }
        };

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Asks for the next page only when the last adapter row is fully visible, the list
                // came from a search, no request is running, and the last page was not empty.
                // Scrolling back up and down again therefore triggers nothing until appendResults
                // clears loading.
                if (hasMoreResults && !loading && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() ==
                        adapter.items.size() - 1 && !allLoaded) {
                    // Posted rather than run inline because RecyclerView does not allow adapter
                    // changes during a scroll callback. loading is set before posting, so later
                    // scroll events wait for this page.
                    loading = true;
                    recyclerView.post(() -> {
                        // Shows the loading row in the adapter before the request starts;
                        // appendResults hides it again.
                        adapter.setLoadingItemVisible(true);
                        loadNextPage();
                    });
                }
            }
        });

        // Pending loads start here rather than in the constructor because they need loaderLayout,
        // the adapter and a host activity.
        if (pendingQuery != null) {
            search(pendingQuery);
            pendingQuery = null;
        }

        // A playlist load needs both the id and the title, and both are cleared after it starts.
        if (pendingPlaylistId != null && pendingPlaylistTitle != null) {
            loadPlaylist(pendingPlaylistTitle, pendingPlaylistId);
            pendingPlaylistId = null;
            pendingPlaylistTitle = null;
        }

        // Local lists need an activity for media-store and database access; without one nothing is
        // loaded.
        if (listType != null && getActivity() != null) {
            if (listType == ListType.DOWNLOADED) {
                showResults(MediaStoreUtils.getFilteredSongs(getActivity()), null, false);
            } else if (listType == ListType.ALL) {
                showResults(MediaStoreUtils.getLocalSongs(getActivity()), null, false);
            } else if (listType == ListType.FAVOURITES) {
                loadFavourites();
            } else if (listType == ListType.DOWNLOADED_VIDEOS) {
                showResults(MediaStoreUtils.getLocalVideos(getActivity()), null, false);
            }
        }
    }

    public void loadPlaylist(String title, String playlistId) {
        // Cancels any running search or page request so its results cannot overwrite the playlist.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }

        loaderLayout.setVisibility(View.VISIBLE);
        // The fetch runs on the io scheduler and results arrive on the main thread. hasMoreResults
        // is false, so playlists never page, and on error the loader is hidden and the error
        // message is toasted.
        searchDisposable = RemoteExtractor.MediaRepository.getPlaylist(playlistId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((io.reactivex.functions.Consumer<PlaylistResult>) playlistResult -> {
                    showResults(playlistResult.items, null, false);
                    loaderLayout.setVisibility(View.GONE);
                }, throwable -> {
                    loaderLayout.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    public void search(String searchQuery) {
        // A new search cancels the previous search, playlist or next-page request, so late results
        // from it cannot replace or append to the new list.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }

        loaderLayout.setVisibility(View.VISIBLE);
        this.searchQuery = searchQuery;
        // Paging state is reset before the request, so the first page is always page 1 with no
        // continuation URL.
        page = 1;
        nextPageUrl = null;

        searchDisposable = SearchUtils.search(searchQuery,
                1,
                getString(R.string.lang),
                nextPageUrl
        ).subscribe(r -> {
            // An error result still shows the corrected query as a header when one is present.
            // With no corrected query, showResults ends on the no-result layout.
            if (r.error != null) {
                showResults(new ArrayList<>(), r.correctedQuery, true);
            } else {
                // nextPageUrl was just reset to null, so it stays null unless the result carries a
                // continuation.
                if (r.continuationUrl != null) {
                    nextPageUrl = r.continuationUrl;
                }
                // Passes true for every successful search, so scroll paging is allowed even when
                // there was no continuation URL.
                showResults(r.streams, r.correctedQuery, true);
            }
            loaderLayout.setVisibility(View.GONE);
        }, e -> {
            showResults(new ArrayList<>(), null, true);
            e.printStackTrace();
            loaderLayout.setVisibility(View.GONE);
        });
    }

    public void loadNextPage() {
        // Runs on the main thread via recyclerView.post, with loading already true, so only one
        // page request is in flight at a time.
        Log.d("MainActivity", "loadMoreQuery: nextPageUrl=" + nextPageUrl);
        // page is incremented before the request, so the first call after a search asks for page
        // 2.
        page++;
        // Replacing searchDisposable means a new search, a playlist load or onDestroyView cancels
        // this page request.
        searchDisposable = SearchUtils.search(searchQuery,
                page,
                getString(R.string.lang),
                nextPageUrl
        ).subscribe(r -> {
            // Errors and failures append an empty list, which shows the all-loaded toast and sets
            // allLoaded, stopping further paging until the next showResults.
            if (r.error != null) {
                appendResults(new ArrayList<>());
            } else {
                // null after the last page, which ends paging at the next request.
                nextPageUrl = r.continuationUrl;
                appendResults(r.streams);
            }
        }, e -> {
            appendResults(new ArrayList<>());
            e.printStackTrace();
        });
    }

    /**
     * Replaces the whole list and resets the paging flags. hasMoreResults decides whether
     * scrolling to the end can request more pages.
     */
    public void showResults(ArrayList<SearchUtils.StreamItem> items,
                            String headerMessage, boolean hasMoreResults) {
        allLoaded = false;
        loading = false;
        this.hasMoreResults = hasMoreResults;
        // Order of rows: for non-premium users a NativeAdItem, then an AdItem if one is
        // configured, then the header, then the items. For example, a non-premium list with an ad
        // unit, a header and 3 streams becomes 6 rows, with the streams at positions 3 to 5.
        if (items.size() > 0) {
            ArrayList<Item> list = new ArrayList<>();
            if (!PremiumManager.getInstance().isPremium()) {
                list.add(new NativeAdItem());
                addAdItem(list);
            }
            if (headerMessage != null) {
                list.add(new HeaderItem(headerMessage));
            }
            list.addAll(items);

            adapter.replaceItems(list);
            // Jumps back to the top, because the new list otherwise keeps the scroll offset of the
            // one it replaced.
            recyclerView.scrollToPosition(0);

            recyclerView.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        } else {
            // With no items but a header, for example a corrected query after an error, the list
            // shows only the ad rows and the header.
            if (headerMessage != null) {
                ArrayList<Item> list = new ArrayList<>();
                if (!PremiumManager.getInstance().isPremium()) {
                    list.add(new NativeAdItem());
                    addAdItem(list);
                }
                list.add(new HeaderItem(headerMessage));
                adapter.replaceItems(list);
                recyclerView.scrollToPosition(0);

                recyclerView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
            } else {
                // With neither items nor a header, the adapter contents and the recycler view's
                // visibility are left as they were; only noResultLayout is made visible.
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void appendResults(ArrayList<SearchUtils.StreamItem> items) {
        // Removes the loading row that the scroll listener added before this page was requested.
        adapter.setLoadingItemVisible(false);
        if (items.size() > 0) {
            ArrayList<Item> list = new ArrayList<>();
            // For non-premium users each appended page starts with its own ad rows, so ads appear
            // between pages.
            if (!PremiumManager.getInstance().isPremium()) {
                list.add(new NativeAdItem());
                addAdItem(list);
            }
            list.addAll(items);
            adapter.appendItems(list);
            allLoaded = false;
        } else {
            Toast.makeText(getActivity(), getString(R.string.all_loaded), Toast.LENGTH_SHORT).show();
            // Set only by an empty page. The scroll listener then stops requesting until
            // showResults resets it.
            allLoaded = true;
        }
        // Cleared last so the scroll listener can request the next page only after this page is in
        // the adapter.
        loading = false;
    }

    /**
     * Builds a queue from every stream row in the adapter, converted the same way as in
     * onItemClick. currentStreamIndex can only be set on the first row, where position2 is still
     * 0, so it stays 0 and the queue starts at the first stream.
     */
    private void queueItems(boolean isAppend) {

        ArrayList<Item> items = adapter.items;

        List<MediaInfo> mediaInfos = new ArrayList<>();
        int streamCount = 0;
        int currentStreamIndex = 0;
        int position2 = 0;
        for (Item item : items) {
            if (item instanceof SearchUtils.StreamItem) {
                SearchUtils.StreamItem str = (SearchUtils.StreamItem) item;
                MediaInfo mediaInfo = new MediaInfo(StreamType.AUDIO_STREAM, str.id, str.title);
                mediaInfo.setDuration(str.durationSeconds);
                mediaInfo.setThumbnailUrl(str.thumbnailUrl);
                if (str.streamType == StreamType.FILE) {
                    AudioSource source = new AudioSource(str.uploaderUrl, AudioFormat.MP3, 250, null);
                    mediaInfo.getSources().add(source);
                    Log.d("XXXTEST", str.title + " => " + str.uploaderUrl);
                    mediaInfo.setLocalId("" + str.mediaId);
                }
                mediaInfo.setStreamType(str.streamType);
                mediaInfo.setUploader(str.uploaderTitle);
                mediaInfo.setRingtone(str.ringtone);

                mediaInfos.add(mediaInfo);
                if (streamCount == 0) {
                    currentStreamIndex = position2;
                }
                position2++;
            }
            streamCount++;
        }

        PlayQueue playQueue = new PlayQueue(mediaInfos, currentStreamIndex, 0);

        // Appending uses the four-argument playQueue call with both flags false, while Play all
        // uses the three-argument overload.
        if (isAppend) {
            QueueUtils.playQueue(getActivity(), playQueue, false, false);
        } else {
            QueueUtils.playQueue(getActivity(), playQueue, false);
        }

        if (isAppend) {
            try {
                Toast.makeText(getActivity(), getActivity().getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addMenuItem(PopupMenu popupMenu, int index, String title, MenuItem.OnMenuItemClickListener listener) {
        // Every entry uses group 47 with its index as both item id and order, so entries are
        // sorted by index whatever order they are added in. This keeps the favourites entry, which
        // is added asynchronously, in its slot.
        popupMenu.getMenu().add(47, index, index, title).setOnMenuItemClickListener(listener);
    }

    /**
     * Does nothing when getActivity() returns null. Errors show a toast and leave the current list as it is.
     */
    private void loadFavourites() {
        if (getActivity() != null) {
            // Reads all favourites on the io thread, converts them to stream items and shows them
            // with no header and no paging. Storing the subscription in searchDisposable lets
            // onDestroyView cancel it.
            searchDisposable = DBManager.getInstance(getActivity()).favouritesDao()
                    .getAll()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<List<FavouriteEntry>>) favourites -> {
                        showResults(
                                FavouriteEntry.toStreamItems(favourites),
                                null,
                                false
                        );
                    }, e -> {
                        Toast.makeText(getActivity(), getString(R.string.state_error), Toast.LENGTH_SHORT).show();
                    });
        }
    }

    @SuppressLint("CheckResult")
    private void showItemMenu(final SearchUtils.StreamItem stream, View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);

        if (stream.streamType == StreamType.FILE) {
            addMenuItem(popupMenu, 1, getString(R.string.item_rename), item -> {
                // After the rename is confirmed, the title is changed in the media store and on
                // the item itself, and the adapter is redrawn so the row shows the new name.
                RenameDialog dialog = new RenameDialog(getActivity(), newTitle -> {
                    MediaStoreUtils.updateSongTitle(getActivity(), newTitle, stream.mediaId);
                    stream.setTitle(newTitle);
                    adapter.notifyDataSetChanged();
                });
                dialog.setCurrentName(stream.title);
                dialog.show();
                return true;
            });

            addMenuItem(popupMenu, 2, getString(R.string.item_delete), item -> {
                // Runs only when the dialog is confirmed. It deletes the song from the media store
                // and then removes the row from the adapter.
                ActionDialog deleteDialog = new ActionDialog(getActivity(), () -> {
                    MediaStoreUtils.deleteSong(getActivity(), stream.mediaId);
                    adapter.removeItem(stream);
                });
                deleteDialog.setTitleText(getString(R.string.title_delete));
                deleteDialog.setMessageText(getString(R.string.text_delete));
                deleteDialog.setPositiveText(getString(R.string.btn_yes));
                deleteDialog.setNegativeText(getString(R.string.btn_no));
                deleteDialog.show();
                return true;
            });

            addMenuItem(popupMenu, 4, getString(R.string.play_all), item -> {
                queueItems(false);
                return true;
            });

            addMenuItem(popupMenu, 5, getString(R.string.append_all), item -> {
                queueItems(true);
                return true;
            });
        } else if (stream.streamType == StreamType.AUDIO_STREAM && !stream.ringtone) {
            // A failure while reading the configuration skips the remaining download entries, but
            // the entries after this block are still added.
            try {
                if (!AppState.getInstance().response.features.downloadDisabled) {
                    addMenuItem(popupMenu, 0, getString(R.string.button_download_mp3), item -> {
                        MediaInfo mediaInfo = new MediaInfo(StreamType.AUDIO_STREAM, stream.id, stream.title);
                        mediaInfo.setRingtone(stream.ringtone);
                        mediaInfo.setDuration(stream.durationSeconds);
                        mediaInfo.setThumbnailUrl(stream.thumbnailUrl);
                        mediaInfo.setUploader(stream.uploaderTitle);
                        DownloadItem downloadItem = new DownloadItem(mediaInfo);
                        DownloadManager.enqueue(downloadItem, getActivity());
                        return true;
                    });

                    // The MP4 entry appears only when response.mode equals 1 and the mp4Enabled
                    // feature is set.
                    if (AppState.getInstance().response != null && AppState.getInstance().response.mode == 1 && AppState.getInstance().response.features.mp4Enabled) {
                        addMenuItem(popupMenu, 1, getString(R.string.button_download_mp4), item -> {
                            MediaInfo mediaInfo = new MediaInfo(StreamType.VIDEO_STREAM, stream.id, stream.title);
                            mediaInfo.setDuration(stream.durationSeconds);
                            mediaInfo.setThumbnailUrl(stream.thumbnailUrl);
                            mediaInfo.setUploader(stream.uploaderTitle);
                            DownloadItem downloadItem = new DownloadItem(mediaInfo);
                            DownloadManager.enqueue(downloadItem, getActivity());
                            return true;
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The watch entry opens the video inside MainActivity when that is the host, and
            // otherwise starts WatchActivity with the stream id.
            if (AppState.getInstance().response != null && AppState.getInstance().response.mode == 1 && AppState.getInstance().response.features.watchEnabled) {
                addMenuItem(popupMenu, 2, getString(R.string.button_watch_video), item -> {
                    if (stream.streamType == StreamType.AUDIO_STREAM) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).openVideo(stream.id);
                        } else {
                            WatchActivity.start(getActivity(), stream.id);
                        }
                    }
                    return true;
                });
            }

            try {
                // Looks up whether the stream is already a favourite on the io thread. The add or
                // remove entry is attached when the query returns, which can be after the menu is
                // shown; its index of 3 keeps it in order.
                DBManager.getInstance(getActivity()).favouritesDao().findById(stream.id)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((io.reactivex.functions.Consumer<List<FavouriteEntry>>) favourites -> {
                            try {
                                // An empty result means the stream is not a favourite yet. Either
                                // action reloads the list when this fragment shows favourites, so
                                // the change appears immediately.
                                if (favourites.size() == 0) {
                                    addMenuItem(popupMenu, 3, getString(R.string.add_to_favourites), item -> {
                                        DBManager.getInstance(getContext()).favouritesDao()
                                                .insert(FavouriteEntry.fromStreamItem(stream))
                                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                                .subscribe(() -> {
                                                    Toast.makeText(getContext(), getString(R.string.added_to_favourites), Toast.LENGTH_SHORT).show();

                                                    if (listType == ListType.FAVOURITES) {
                                                        loadFavourites();
                                                    }
                                                }, e -> {
                                                    Toast.makeText(getActivity(), getString(R.string.state_error), Toast.LENGTH_SHORT).show();
                                                });
                                        return true;
                                    });
                                } else {
                                    addMenuItem(popupMenu, 3, getString(R.string.remove_from_favourites), item -> {
                                        DBManager.getInstance(getContext()).favouritesDao()
                                                .deleteById(stream.id)
                                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                                .subscribe(() -> {
                                                    Toast.makeText(getContext(), getString(R.string.removed_from_favourites), Toast.LENGTH_SHORT).show();

                                                    if (listType == ListType.FAVOURITES) {
                                                        loadFavourites();
                                                    }
                                                }, e -> {
                                                    Toast.makeText(getActivity(), getString(R.string.state_error), Toast.LENGTH_SHORT).show();
                                                });
                                        return true;
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }, e -> {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.state_error), Toast.LENGTH_SHORT).show();
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }


            addMenuItem(popupMenu, 4, getString(R.string.play_all), item -> {
                queueItems(false);
                return true;
            });

            addMenuItem(popupMenu, 5, getString(R.string.append_all), item -> {
                queueItems(true);
                return true;
            });

            // The shared text is the app name and a store link built from this app's package name,
            // not the item itself.
            addMenuItem(popupMenu, 6, getString(R.string.share), item -> {
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format("%s https://play.google.com/store/apps/details?id=%s",
                                    getString(R.string.app_name), getActivity().getPackageName()));
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            });
        } else if (stream.ringtone) {
            // Ringtones can only be downloaded as MP3, with the ringtone flag carried into the
            // MediaInfo.
            addMenuItem(popupMenu, 0, getString(R.string.button_download_mp3), item -> {
                MediaInfo mediaInfo = new MediaInfo(StreamType.AUDIO_STREAM, stream.id, stream.title);
                mediaInfo.setRingtone(stream.ringtone);
                mediaInfo.setDuration(stream.durationSeconds);
                mediaInfo.setThumbnailUrl(stream.thumbnailUrl);
                mediaInfo.setUploader(stream.uploaderTitle);
                DownloadItem downloadItem = new DownloadItem(mediaInfo);
                DownloadManager.enqueue(downloadItem, getActivity());
                return true;
            });
        }

        popupMenu.show();
    }

    private void openInBrowser(String url) {
        // Tries Chrome first by package name. If it is not installed, the package restriction is
        // removed so any app that handles the URL can open it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser not installed
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    private void addAdItem(ArrayList<Item> items) {
        // An AdItem is added only when the app state loaded and the ad unit id is not blank. An
        // exception while reading the configuration is printed, and the list is built without the
        // ad.
        if (!AppState.getInstance().loadFailed) {
            try {
                if (AppState.getInstance().response.links.adUnitId != null && AppState.getInstance().response.links.adUnitId.trim().length() > 0) {
                    items.add(new AdItem());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
