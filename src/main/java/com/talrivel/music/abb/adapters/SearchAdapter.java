/*
 * Feeds a RecyclerView from one mutable list of Item objects that can hold stream results,
 * suggestion headers, native ads, image ads and a single loading marker. Callers change the list
 * through appendItems, removeItem, replaceItems and setLoadingItemVisible, and each of these
 * refreshes the whole view. getItemViewType maps each item class to an integer code,
 * onCreateViewHolder turns that code into a layout and holder, and onBindViewHolder fills the
 * holder from the item. Holders pass taps to the shared ClickListener along with the list and the
 * tapped position, and several layout and wiring choices read settings from AppState's response
 * when a holder is created.
 */
package com.talrivel.music.abb.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.WatchActivity;
import com.talrivel.music.abb.model.AdItem;
import com.talrivel.music.abb.model.HeaderItem;
import com.talrivel.music.abb.model.Item;
import com.talrivel.music.abb.model.LoadingItem;
import com.talrivel.music.abb.model.NativeAdItem;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.player.MainActivity;
import com.talrivel.music.abb.util.ClickActionListener;
import com.talrivel.music.abb.util.ImageLoader;
import com.talrivel.music.abb.util.SearchUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter implementation for a RecyclerView with search result items.
 * Can show suggestion items, ads and a "loading" item. Click listener to handle clicks for
 * every item
 *
 * @see Item
 */


public class SearchAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every tap from the holders. It must be assigned to listener before the first tap,
     * because the handlers call it without a null check.
     */
    public interface ClickListener {

        /**
         * isMusic is true for primary taps on a result row or its play button, and false for
         * secondary taps, suggestion rows and image ads.
         */
        void onItemClick(ArrayList<Item> items, int index, boolean isMusic);

        void onVideoClick(final SearchUtils.StreamItem streamInfoItem, int index);

        void onMusicClick(final SearchUtils.StreamItem streamInfoItem, int index);

        /**
         * Also called when the row's handle icon is tapped, with that icon as view.
         */
        void onItemLongClick(Item item, View view);

    }

    private Activity activity;
    public ClickListener listener;
    /**
     * One shared marker instance, so setLoadingItemVisible can find it again in items and remove
     * it.
     */
    private LoadingItem loadingItem = new LoadingItem();

    /**
     * Public, and read directly by the holders' click handlers, which pass this same list and an
     * index into it.
     */
    public ArrayList<Item> items = new ArrayList<>();

    public SearchAdapter(Activity activity) {
        this.activity = activity;
    }

    public void appendItems(ArrayList<Item> moreItems) {

        items.addAll(moreItems);
        // notifyDataSetChanged rebinds every visible row, not only the appended range.
        notifyDataSetChanged();
    }

    public void removeItem(SearchUtils.StreamItem streamItem) {

        // ArrayList.remove drops only the first equal element. An item that is not in the list
        // leaves it unchanged, but the full refresh still runs.
        items.remove(streamItem);
        notifyDataSetChanged();
    }


    public void setLoadingItemVisible(boolean visible) {


        // Removing before adding keeps at most one loading marker and moves it to the end. After
        // appending items, calling this again with true puts the spinner back in last place.
        if (visible){
            items.remove(loadingItem);
            items.add(loadingItem);
        }else {
            items.remove(loadingItem);
        }

        notifyDataSetChanged();
    }


    public void replaceItems(ArrayList<Item> items) {

        // The list is cleared before copying, so passing this adapter's own items list leaves it
        // empty.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Codes: audio streams and any unrecognised item give -1, other streams give 0, headers 1,
        // native ads 2, the loading marker 3 and image ads 4. onCreateViewHolder relies on exactly
        // this mapping.
        Item item = items.get(position);

        if (item instanceof SearchUtils.StreamItem) {
            if (((SearchUtils.StreamItem) item).streamType == StreamType.AUDIO_STREAM)
                return -1;
            else
                return 0;
        } else if (item instanceof HeaderItem) {
            return 1;
        } else if (item instanceof NativeAdItem) {
            return 2;
        } else if (item instanceof LoadingItem) {
            return 3;
        } else if (item instanceof AdItem) {
            return 4;
        } else {
            return -1;
        }

    }

    private View inflateItemView(int id, ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent only
        // supplies the layout parameters.
        return LayoutInflater.from(activity).inflate(id, parent, false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Code -1 picks the layout with buttons or the plain one according to
        // settings.showButtons. If reading that flag throws, for example when response or settings
        // is null, the layout with buttons is used.
        if (viewType == -1) try {
            if (AppState.getInstance().response.settings.showButtons)
                return new SearchViewHolder(inflateItemView(R.layout.item_search_result_with_buttons, parent));
            else
                return new SearchViewHolder(inflateItemView(R.layout.item_search_result, parent));
        } catch (Exception e) {
            e.printStackTrace();
            return new SearchViewHolder(inflateItemView(R.layout.item_search_result_with_buttons, parent));
        }
        switch (viewType) {
            case 0:
                // Non-audio streams always get item_search_result, whatever showButtons says.
                return new SearchViewHolder(inflateItemView(R.layout.item_search_result, parent));
            case 1:
                return new SuggestionViewHolder(inflateItemView(R.layout.item_suggestion, parent));

            case 2:
                return new AdViewHolder(inflateItemView(R.layout.item_ad_2, parent));
            case 3:
                return new LoadingViewHolder(inflateItemView(R.layout.item_loading, parent));
            case 4:
                return new ImageAdViewHolder(inflateItemView(R.layout.item_img_ad, parent));
            default:
                // Reached only by codes that getItemViewType never returns.
                return new EmptyViewHolder(inflateItemView(R.layout.item_empty, parent));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Each cast below matches the holder that onCreateViewHolder chose for the same item
        // class. Image ads and unrecognised items fall through every branch, so nothing is bound
        // for them here.
        Item item = items.get(position);


        if (item instanceof SearchUtils.StreamItem) {


            SearchViewHolder videoViewHolder = (SearchViewHolder) holder;
            SearchUtils.StreamItem streamItem = ((SearchUtils.StreamItem) item);
            videoViewHolder.titleView.setText(streamItem.title);
            videoViewHolder.detailsView.setText(streamItem.uploaderTitle);
            videoViewHolder.itemDurationView.setText(streamItem.duration);





            // A bitmap already on the item takes priority. Otherwise the URL is loaded resized to
            // 160 by 80 with thumbnail factor 0.1, and the dummy thumbnail is shown while loading
            // and on error.
            if (streamItem.thumbnail != null){
             Log.d("SearchAdapter", "loading thumbnail directly from item");
                videoViewHolder.imageView.setImageBitmap(streamItem.thumbnail);
            }else {
                Log.d("SearchAdapter", "loading thumbnail via url");

                ImageLoader.with(activity).load(streamItem.thumbnailUrl)
                        .resize(160, 80)
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.dummy_thumbnail)
                        .error(R.drawable.dummy_thumbnail)
                        .into(videoViewHolder.imageView);
            }





            // The handle icon is shown for every stream type except video.
            if (streamItem.streamType == StreamType.VIDEO_STREAM)
                videoViewHolder.itemHandle.setVisibility(View.GONE);
            else
                videoViewHolder.itemHandle.setVisibility(View.VISIBLE);


        } else if (item instanceof HeaderItem) {

            SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
            HeaderItem headerItem = ((HeaderItem) item);
            suggestionViewHolder.queryView.setText(headerItem.query);

        } else if (item instanceof NativeAdItem) {
            // Native ad and loading rows need no binding here; the ad holder starts its own ad
            // request when it is constructed.
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            NativeAdItem nativeAdItem = ((NativeAdItem) item);

        } else if (item instanceof LoadingItem) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            LoadingItem loadingItem = ((LoadingItem) item);
        }
    }

    /**
     * Row for a HeaderItem. A tap reports the current position with isMusic false.
     */
    class SuggestionViewHolder extends RecyclerView.ViewHolder {


        @BindView(R.id.txt_query)
        TextView queryView;


        SuggestionViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            // getAdapterPosition is read at tap time, so the index reflects where the row sits in
            // items now, not where it was when the holder was created.
            v.setOnClickListener(view -> listener.onItemClick(items, getAdapterPosition(), false));
        }
    }

    /**
     * Holds a static layout with nothing to bind.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        LoadingViewHolder(View v) {
            super(v);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        EmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Used for every stream row and for unrecognised items. The three nullable button fields stay
     * null when the inflated layout lacks those ids.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.itemThumbnailView)
        ImageView imageView;
        @BindView(R.id.itemVideoTitleView)
        TextView titleView;
        @BindView(R.id.itemAdditionalDetails)
        TextView detailsView;
        @BindView(R.id.itemDurationView)
        TextView itemDurationView;
        @BindView(R.id.itemHandle)
        ImageView itemHandle;

        @Nullable
        @BindView(R.id.btn_music)
        LinearLayout btnMusic;

        @Nullable
        @BindView(R.id.btn_play)
        LinearLayout btnPlay;

        @BindView(R.id.btn_video)
        @Nullable
        LinearLayout btnVideo;


        /**
         * Gives the anonymous ClickActionListener subclasses below access to the outer adapter.
         */
        final SearchAdapter getAdapter() {
            return SearchAdapter.this;
        }

        SearchViewHolder(View v) {

            super(v);
            ButterKnife.bind(this, v);

            // The play button behaves like the row itself: primary taps report isMusic true and
            // secondary taps false.
            if (btnPlay != null) {
                btnPlay.setOnClickListener(new ClickActionListener() {
                    @Override
                    public void onPrimaryClick(View v) {
                        final SearchViewHolder vh = SearchViewHolder.this;
                        final SearchAdapter adapter = vh.getAdapter();
                        adapter.listener.onItemClick(adapter.items, vh.getAdapterPosition(), true);
                    }

                    @Override
                    public void onSecondaryClick(View v) {
                        final SearchViewHolder vh = SearchViewHolder.this;
                        final SearchAdapter adapter = vh.getAdapter();
                        adapter.listener.onItemClick(adapter.items, vh.getAdapterPosition(), false);
                    }
                });
            }

            // The lookup and the cast sit in a try block, so a non-stream item or a stale position
            // such as -1 after the row was removed is logged instead of crashing.
            if (btnMusic != null)
                btnMusic.setOnClickListener(v1->{
                  try {
                      SearchAdapter.this.listener.onMusicClick((SearchUtils.StreamItem) items.get(getAdapterPosition()), getAdapterPosition());
                  }catch (Exception e){
                      e.printStackTrace();
                  }
                });

            if (btnVideo != null)
            try {

                // The video button is shown and wired only when settings.videoButtonEnabled is
                // true. A false flag, or any failure while reading it, hides the button.
                if (AppState.getInstance().response.settings.videoButtonEnabled) {
                    btnVideo.setOnClickListener(v1 -> {
                        try {
                            SearchAdapter.this.listener.onVideoClick((SearchUtils.StreamItem) items.get(getAdapterPosition()), getAdapterPosition());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    btnVideo.setVisibility(View.VISIBLE);
                }
                else btnVideo.setVisibility(View.GONE);
            }catch (Exception e){
                e.printStackTrace();
                btnVideo.setVisibility(View.GONE);
            }

            v.setOnClickListener(new ClickActionListener()
            {
                @Override
                public void onPrimaryClick(final View v)
                {
                    final SearchViewHolder vh = SearchViewHolder.this;
                    final SearchAdapter adapter = vh.getAdapter();
                    adapter.listener.onItemClick(adapter.items, vh.getAdapterPosition(), true);
                }

                @Override
                public void onSecondaryClick(final View v)
                {
                    final SearchViewHolder vh = SearchViewHolder.this;
                    final SearchAdapter adapter = vh.getAdapter();
                    adapter.listener.onItemClick(adapter.items, vh.getAdapterPosition(), false);
                }
            });

            // Returning true consumes the long press, so the regular click handler does not also
            // fire for the same press.
            v.setOnLongClickListener(v1 -> {
                listener.onItemLongClick(items.get(getAdapterPosition()), v1);
                return true;
            });

            // Thumbnail clicks are wired only in mode 1 with thumbnailClickEnabled, and they act
            // only on audio items. A null response or settings object skips this entirely.
            if (AppState.getInstance().response != null && AppState.getInstance().response.mode == 1 && AppState.getInstance().response.settings != null && AppState.getInstance().response.settings.thumbnailClickEnabled) {
                // The item is looked up again at tap time because the holder may have been rebound
                // to another item since it was constructed.
                imageView.setOnClickListener(v1 -> {
                    Item item = items.get(getAdapterPosition());
                    if (item instanceof SearchUtils.StreamItem) {
                        SearchUtils.StreamItem streamItem = ((SearchUtils.StreamItem) item);
                        if (streamItem.streamType == StreamType.AUDIO_STREAM) {


                            if (activity != null) {

                                // Inside MainActivity the stream opens there; from any other
                                // activity WatchActivity is started with the stream id.
                                if (activity instanceof MainActivity){
                                    ((MainActivity) activity).openVideo(streamItem.id);
                                }else {
                                    WatchActivity.start(activity, streamItem.id);

                                }
                            }
                        }

                    }
                });
            }

            // Tapping the handle icon acts like a long press on the row, with the icon passed as
            // the view.
            itemHandle.setOnClickListener(v1 -> listener.onItemLongClick(items.get(getAdapterPosition()), v1));
        }
    }

    /**
     * Row for an AdItem. The image is loaded once from ads.imageAdUrl when the holder is created,
     * not on each bind, and a tap reports the position with isMusic false.
     */
    class ImageAdViewHolder extends RecyclerView.ViewHolder {

        private ImageView adImageView;

        public ImageAdViewHolder(View v) {
            super(v);
            v.setOnClickListener(v1 -> listener.onItemClick(items, getAdapterPosition(), false));
            adImageView = v.findViewById(R.id.img_ad);
            ImageLoader.with(activity).load(AppState.getInstance().response.ads.imageAdUrl).into(adImageView);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {

        private TextView statusView;
        private UnifiedNativeAd nativeAd;
        private CheckBox muteCheckBox;
        private Button ctaButton;
        private LinearLayout contentView;


        AdViewHolder(View v) {
            super(v);

            // The content stays hidden until an ad arrives, so a skipped or failed load leaves an
            // empty row.
            contentView = v.findViewById(R.id.content);
            contentView.setVisibility(View.GONE);

            // When AppState.loadFailed is set, no request is made at all.
            if (AppState.getInstance().loadFailed)
                return;

            // A request is made only for a non-null, non-empty unit id. It happens once per holder
            // at construction, so a recycled holder keeps the ad it already loaded instead of
            // fetching again on bind.
            if (AppState.getInstance().response.ads.nativeAdUnitId != null && AppState.getInstance().response.ads.nativeAdUnitId.length() > 0) {

                AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(activity, AppState.getInstance().response.ads.nativeAdUnitId);
                adLoaderBuilder.forUnifiedNativeAd(ad -> {
                    // The previous ad is destroyed before being replaced, so a holder only
                    // keeps the latest ad.
                    if (nativeAd != null) nativeAd.destroy();
                    nativeAd = ad;
                    contentView.setVisibility(View.VISIBLE);
                    // The holder's root view is cast to UnifiedNativeAdView, so item_ad_2 must use
                    // that class as its root.
                    populateAdView(ad, (UnifiedNativeAdView) v);
                });
                adLoaderBuilder
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Load failures are ignored here.
                            }
                        });
                adLoaderBuilder.withNativeAdOptions(new NativeAdOptions.Builder().build());
                VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
                // While muteCheckBox is null, setStartMuted receives false.
                videoOptionsBuilder.setStartMuted(muteCheckBox != null && muteCheckBox.isChecked());
                VideoOptions videoOptions = videoOptionsBuilder.build();
                NativeAdOptions.Builder adOptionsBuilder = new NativeAdOptions.Builder();
                adOptionsBuilder.setVideoOptions(videoOptions);
                adLoaderBuilder.withNativeAdOptions(adOptionsBuilder.build());

                adLoaderBuilder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // On a failed load the call-to-action button is re-enabled, if one is set.
                        if (ctaButton != null) ctaButton.setEnabled(true);
                    }
                });
                // loadAd returns at once; the forUnifiedNativeAd callback above runs later, when
                // an ad arrives.
                adLoaderBuilder.build().loadAd(new AdRequest.Builder().build());
                if (statusView != null) statusView.setText("");


            }
        }


        /**
         * Populates a {@link UnifiedNativeAdView} object with data from a given
         * {@link UnifiedNativeAd}.

         * @param nativeAd the object containing the ad's assets
         * @param adView          the view to be populated
         */
        private void populateAdView(
                UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
            // Set the media view.
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));


            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            // The casts below assume the headline and advertiser views are TextViews, the call to
            // action is a Button and the stars view is a RatingBar.
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            // Optional assets are hidden when missing.
            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            // getStarRating returns a Double, which is why it is null-checked and then converted
            // with floatValue.
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // setNativeAd runs only after every asset view has been registered and filled.
            adView.setNativeAd(nativeAd);

            // Get the video controller for the ad.
            VideoController vc = nativeAd.getVideoController();

            // Updates the UI to say whether or not this ad has a video asset.
            if (vc.hasVideoContent()) {
                // The aspect ratio is printed with two decimals, so a ratio of 1.7777 shows as
                // 1.78:1.
                if (statusView != null)
                    statusView.setText(
                            String.format(
                                    Locale.getDefault(), "Video status: Ad contains a %.2f:1 video asset.",
                                    vc.getAspectRatio()));


                // When the video finishes, the call-to-action button is re-enabled and the status
                // text updated, each only if that view is set.
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        if (ctaButton != null) ctaButton.setEnabled(true);
                        if (statusView != null)
                            statusView.setText("Video status: Video playback has ended.");
                        super.onVideoEnd();
                    }
                });
            } else {
                if (statusView != null)
                    statusView.setText("Video status: Ad does not contain a video asset.");
                // Without video there is nothing to wait for, so the call-to-action button is
                // enabled right away.
                if (ctaButton != null) ctaButton.setEnabled(true);
            }


        }
    }
}
