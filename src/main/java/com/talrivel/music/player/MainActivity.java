/*
 * Runs the app's main screen. On creation it checks the app configuration held in AppState, sets
 * up the network, download and notification services, builds the navigation drawer menu, and opens
 * the first content fragment. Fragments are swapped into fragmentContainer by the show and open
 * methods, and search suggestions feed a cursor adapter. Consent handling ends in
 * PremiumManager.load, whose onAdsInitialized callback adds purchase menu items, shows deferred
 * popups and loads ads. Shared state is the AppState singleton's response plus private
 * preferences: the showed_ad_count, downloads and rating counters and the popup-<id> flags.
 */
package com.talrivel.music.player;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.EntryActivity;
import com.talrivel.music.abb.PrivacyActivity;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.adapters.MenuAdapter;
import com.talrivel.music.abb.ads.InterstitialAds;
import com.talrivel.music.abb.billing.PremiumManager;
import com.talrivel.music.abb.dialogs.ActionDialog;
import com.talrivel.music.abb.dialogs.ContactDialog;
import com.talrivel.music.abb.dialogs.PurchaseDialog;
import com.talrivel.music.abb.dialogs.RatingDialog;
import com.talrivel.music.abb.download.DownloadManager;
import com.talrivel.music.abb.downloader.DownloaderImpl;
import com.talrivel.music.abb.extraction.ServiceLocator;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.extractor.model.RatingResponse;
import com.talrivel.music.abb.extractor.model.config.MenuConfig;
import com.talrivel.music.abb.fragments.InfoItemsFragment;
import com.talrivel.music.abb.fragments.ListsFragment;
import com.talrivel.music.abb.network.ApiClientHolder;
import com.talrivel.music.abb.network.NetworkClientFactory;
import com.talrivel.music.abb.util.AdViewLoader;
import com.talrivel.music.abb.util.ImageLoader;
import com.talrivel.music.abb.util.PermissionUtils;
import com.onesignal.OneSignal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

/**
 * Acts as the Broadcaster message sink and as the PremiumManager listener for ads initialization
 * and purchases, and registers itself for all three in onCreate. It unregisters from all three in
 * onDestroy.
 */
public final class MainActivity extends PlayerActivity implements
        Broadcaster.MessageSink, PremiumManager.AdsInitListener, PremiumManager.PurchaseListener {
    /**
     * These containers are bound only when the configuration loaded. imgAdContainer becomes
     * visible in onAdsInitialized when a banner image is configured.
     */
    public LinearLayout adContainer, imgAdContainer;
    public ImageView imgAd;
    public TextView downloadsButton;
    /**
     * Created in onAdsInitialized only when bannerAdUnit is non-empty, with a listener that shows
     * it as soon as it loads. The actual load request comes from showInterstitialIfDue.
     */
    public InterstitialAd bannerAd;
    /**
     * Created and loaded in onAdsInitialized when an interstitial unit is configured. Its listener
     * shows it immediately after loading.
     */
    public InterstitialAd interstitialAd;

    /**
     * Assigned in showConsentForm before load() is called, because onConsentFormLoaded reads this
     * field.
     */
    ConsentForm consentForm;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    RelativeLayout leftDrawer;
    LinearLayout rightDrawer;
    ActionBarDrawerToggle drawerToggle;
    FrameLayout fragmentContainer;

    /**
     * Holds the most recent rating-prompt fetch. Both showStartupDialogs and drawer item 3
     * overwrite it, and onDestroy disposes whichever is current.
     */
    protected Disposable ratingDisposable;
    /**
     * The in-flight suggestions request. It is disposed on every query change and on every
     * navigation, so a late result cannot replace the cursor for a newer query.
     */
    private Disposable searchDisposable;
    /**
     * Has the same two columns as the live suggestion cursors. CursorAdapter needs the "_id"
     * column. The adapter is switched to this cursor when the query is too short to search.
     */
    private final MatrixCursor emptyCursor = new MatrixCursor(new String[]{"_id", "query"});
    private SimpleCursorAdapter suggestionsAdapter;
    /**
     * Collects popups marked deferred during showStartupDialogs. onAdsInitialized replays them
     * when ads initialize and clears the list on either outcome.
     */
    private ArrayList<MenuConfig.PopupItem> pendingPopups = new ArrayList<>();
    /**
     * Stays null unless onCreateOptionsMenu reached the search branch, which needs a loaded
     * configuration with searchMode other than 0.
     */
    SearchView searchView = null;

    /**
     * Decides whether a consent prompt is needed before premium and ads loading starts. Outside
     * the EEA-or-unknown region, or after any consent lookup other than UNKNOWN, it calls
     * PremiumManager.load directly. With UNKNOWN it defers that call to the consent form
     * callbacks. An exception, such as a missing ads block in the response, is only logged, and in
     * that case loading does not start from here.
     */
    private void handleConsent() {
        try {
            Log.d("MainActivity", "handleConsent:");
            // The region check comes first, so users outside the EEA-or-unknown region skip the
            // network lookup for consent status.
            if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                String[] publisherIds = {AppState.getInstance().response.ads.consentPublisherId};
                ConsentInformation.getInstance(MainActivity.this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus status) {
                        Log.d("MainActivity", "onConsentInfoUpdated: " + status.name());
                        // Only an undecided status shows the form. A status that was already
                        // stored goes straight to loading.
                        if (status == ConsentStatus.UNKNOWN) {
                            showConsentForm();
                        }
                        else if (! PremiumManager.isLoaded()) {
                            PremiumManager.load();
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        Log.d("MainActivity", "onFailedToUpdateConsentInfo: " + errorDescription);
                        if (! PremiumManager.isLoaded()) {
                            PremiumManager.load();
                        }
                    }
                });
            }
            else if (! PremiumManager.isLoaded()) {
                PremiumManager.load();
            }
        } catch (Exception e) {
            Log.d("MainActivity", "handleConsent: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Builds and loads the consent form with the privacy policy URL from the menu configuration.
     * If that URL is malformed, the exception is printed and the builder receives a null URL.
     */
    private void showConsentForm() {
        URL privacyUrl = null;

        try {
            privacyUrl = new URL(AppState.getInstance().response.menu.privacyUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);

        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // The form is shown only once it has finished loading, and the field it reads is
                // set below before load() runs.
                consentForm.show();
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                if (! PremiumManager.isLoaded()) {
                    PremiumManager.load();
                }
                // Present because withAdFreeOption is enabled below. A user who picks the ad-free
                // choice is sent to the purchase dialog after loading has been started.
                if (userPrefersAdFree) {
                    PurchaseDialog purchaseDialog = new PurchaseDialog(MainActivity.this);
                    purchaseDialog.show();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                if (! PremiumManager.isLoaded()) {
                    PremiumManager.load();
                }
                Log.e("ConsentDialog@form", errorDescription);
            }

            @Override
            public void onConsentFormOpened() {

            }
        });
        // Offers three choices: personalized ads, non-personalized ads and ad-free. The ad-free
        // choice arrives as userPrefersAdFree in onConsentFormClosed.
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        builder.withAdFreeOption();

        // The field is assigned before consentForm.load() runs because the listener callback above
        // reads consentForm.
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Backs drawer item 98, which is the ad options entry. Unlike handleConsent, it shows the form
     * whatever status the update returns, so a user can revisit an earlier choice. A failure only
     * logs the error.
     */
    private void requestConsentInfo() {
        try {
            String[] publisherIds = {AppState.getInstance().response.ads.consentPublisherId};
            ConsentInformation.getInstance(MainActivity.this).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus status) {
                    showConsentForm();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    Log.e("ConsentDialog@info", errorDescription);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the Chrome package first. If it is not installed, the package restriction is cleared
     * and any app that handles the URL is used. The second startActivity is not inside the try
     * block.
     */
    private void openInChrome(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    /**
     * Follows the same fallback pattern as openInChrome: the YouTube app first, then any handler
     * for the URL.
     */
    private void openInYoutube(String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.google.android.youtube");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }

    /**
     * Opens the list of all music, but only if the permission check with request code 1 passes.
     * Otherwise nothing changes on screen. Both drawers are closed before the fragment replaces
     * the current content.
     */
    public void showAllMusics() {
        if (PermissionUtils.hasPermission(this, 1)) {
            drawerLayout.closeDrawer(leftDrawer);
            drawerLayout.closeDrawer(rightDrawer);
            setTitle(getString(R.string.musics_all));
            InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ListType.ALL);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainer.getId(), fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    /**
     * Same flow as showAllMusics, with the DOWNLOADED list type. Both the drawer item with id 2
     * and the downloads button call it.
     */
    public void showDownloadedMusic() {
        if (PermissionUtils.hasPermission(this, 1)) {
            drawerLayout.closeDrawer(leftDrawer);
            drawerLayout.closeDrawer(rightDrawer);
            setTitle(getString(R.string.musics));
            InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ListType.DOWNLOADED);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainer.getId(), fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    /**
     * Same flow again, with the DOWNLOADED_VIDEOS list type, used by drawer item 152.
     */
    public void showDownloadedVideos() {
        if (PermissionUtils.hasPermission(this, 1)) {
            drawerLayout.closeDrawer(leftDrawer);
            drawerLayout.closeDrawer(rightDrawer);
            setTitle(getString(R.string.videos));
            InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ListType.DOWNLOADED_VIDEOS);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainer.getId(), fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    /**
     * Favourites need no permission check, so the fragment is always replaced.
     */
    public void showFavourites() {
        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);
        setTitle(getString(R.string.favourites));
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.ListType.FAVOURITES);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Closes only the left drawer, because the toolbar's lists action can be used while the right
     * drawer is open.
     */
    public void showLists() {
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(R.string.lists);
        ListsFragment fragment = new ListsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Shows an ad on the first call of each cycle, with the cycle length set by
     * interstitialFrequency and tracked in showed_ad_count. Example with frequency 3: stored 0
     * shows an ad and stores 1, then 1 stores 2, then 2 becomes 3, which resets to 0, so the next
     * call shows again. A frequency of 1 or less resets every time, so every call shows.
     */
    public void showInterstitialIfDue() {
        // Returns before touching the counter, so calls made while ads are off, for premium users
        // or before initialization, do not advance the cycle.
        if (!PremiumManager.getInstance().isAdsInitialized())
            return;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        long count = prefs.getLong("showed_ad_count", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (count == 0) {
            // Only the first matching alternative runs: placement 1, then placement 2, then a
            // "url" action, then the banner unit.
            if (AppState.getInstance().response.adPlacement.placement == 1) {
                InterstitialAds.show(this);
            }
            else if (AppState.getInstance().response.adPlacement.placement == 2) {
                InterstitialAds.showAlternate(this);
            }
            else if (AppState.getInstance().response.ads.adAction != null &&
                    AppState.getInstance().response.ads.adAction.equals("url")) {
                if (AppState.getInstance().response.ads.actionUrl != null &&
                        AppState.getInstance().response.ads.actionUrl.trim().length() > 0) {
                    openInChrome(AppState.getInstance().response.ads.actionUrl);
                }
            }
            else if (AppState.getInstance().response.ads.bannerAdUnit != null &&
                    AppState.getInstance().response.ads.bannerAdUnit.length() > 0) {
                bannerAd.loadAd(new AdRequest.Builder().build());
            }
        }

        ++count;

        // The counter resets to 0 once it reaches the frequency, which keeps stored values below
        // interstitialFrequency.
        if (count >= AppState.getInstance().response.ads.interstitialFrequency) {
            editor.putLong("showed_ad_count", 0);
        } else {
            editor.putLong("showed_ad_count", count);
        }

        editor.apply();
    }

    /**
     * Tells the base player activity which service to use, in this case BackgroundPlayer.
     */
    @Override
    public Intent createServiceIntent() {
        return new Intent(this, BackgroundPlayer.class);
    }

    /**
     * Back closes the right drawer first, then the left. Only with both closed does it ask to
     * confirm exit, and the dialog's positive action runs finish.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
        } else if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            ActionDialog dialog = new ActionDialog(this, this::finish);
            dialog.setTitleText(getString(R.string.exit_title));
            dialog.setMessageText(getString(R.string.exit_message));
            dialog.setPositiveText(getString(R.string.btn_yes));
            dialog.setNegativeText(getString(R.string.btn_no));
            dialog.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order matters. Services, the Broadcaster sink and PremiumManager listeners are
     * registered before handleConsent can start premium loading. Views, the drawer menu and the
     * click dispatch are built afterwards, and the first fragment is opened last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no configuration is present and loading was not marked failed, the activity hands
        // control back to EntryActivity after one second and finishes.
        if (!AppState.getInstance().loadFailed && AppState.getInstance().response == null) {
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(MainActivity.this, EntryActivity.class);
                startActivity(intent);
                finish();
            }, 1000);
            // Returning here skips all later setup, so the views, drawer and adapters of this
            // instance stay unset.
            return;
        }

        // A single configured client is published through ApiClientHolder, and a downloader is
        // registered with ServiceLocator for other components to look up.
        NetworkClientFactory.configure(null);
        ApiClientHolder.setClient(NetworkClientFactory.get());

        ServiceLocator.register(new DownloaderImpl(new OkHttpClient.Builder()));

        // After this, Broadcaster messages reach displayMessage, displayTitledMessage and dismiss.
        // onDestroy clears the sink.
        Broadcaster.setSink(this);

        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // A failure here is only logged. The listeners may then be unset, so onAdsInitialized and
        // onPurchaseCompleted would not be called.
        try {
            PremiumManager.init(this);
            PremiumManager.setAdsInitListener(this);
            PremiumManager.setPurchaseListener(this);
        } catch (Exception e) {
            Log.d("MainActivity", "onCreate: purchase manager initialization error", e);
            e.printStackTrace();
        }

        // In failed-load mode the ad views and downloads button are never bound, and consent and
        // startup dialogs are skipped.
        if (!AppState.getInstance().loadFailed) {
            adContainer = findViewById(R.id.ad_container);
            imgAdContainer = findViewById(R.id.img_ad_container);
            imgAd = findViewById(R.id.img_ad);

            downloadsButton = findViewById(R.id.downloads);

            downloadsButton.setOnClickListener(v -> showDownloadedMusic());

            handleConsent();

            // Runs synchronously after handleConsent starts, so startup dialogs can appear
            // together with the consent form. Deferred popups wait for onAdsInitialized.
            showStartupDialogs();
        }

        // Opening a notification restarts EntryActivity with the notification's launch URL as the
        // intent data. Any exception while building that intent is printed.
        OneSignal.NotificationOpenedHandler notificationOpenedHandler = result -> {
            try {
                String url = result.notification.payload.launchURL;
                Intent intent = new Intent(getApplicationContext(), EntryActivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications. The device is unsubscribed when the user turns notifications off.
        OneSignal.Builder oneSignalBuilder = OneSignal.startInit(this);
        oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        oneSignalBuilder.unsubscribeWhenNotificationsAreDisabled(true);
        oneSignalBuilder.setNotificationOpenedHandler(notificationOpenedHandler);
        oneSignalBuilder.init();

        // Maps the cursor's "query" column to text1 of the dropdown row. The cursor starts out
        // null, and flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
        String[] from = new String[]{"query"};
        int[] to = new int[]{android.R.id.text1};
        suggestionsAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                null,
                from,
                to,
                2);

        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);
        fragmentContainer =  findViewById(R.id.fragmentContainer);

        setSupportActionBar(toolbar);

        // getSupportActionBar can return null. Any exception from configuring the home indicator
        // is printed, and the toolbar stays without it.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.exo_controls_fastforward);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ties the toolbar's home button to opening the drawer. syncState makes the indicator
        // match the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // These ids are the keys the click dispatch below switches on. The loaded-configuration
        // path adds Home (-1) and Lists (0), and when searchMode is 1 it also adds favourites,
        // music, videos, all music, rate and share.
        if (!AppState.getInstance().loadFailed) {
            MenuAdapter maAdapter = menuAdapter;
            MenuConfig.NavItem home = new MenuConfig.NavItem(getString(R.string.home));
            home.setId(-1);
            maAdapter.add(home);

            MenuConfig.NavItem lists = new MenuConfig.NavItem(getString(R.string.lists));
            lists.setId(0);
            maAdapter.add(lists);

            if (AppState.getInstance().response.searchMode == 1) {
                MenuConfig.NavItem favourites = new MenuConfig.NavItem(getString(R.string.favourites));
                favourites.setId(151);
                maAdapter.add(favourites);

                MenuConfig.NavItem musics = new MenuConfig.NavItem(getString(R.string.musics));
                musics.setId(2);
                maAdapter.add(musics);

                MenuConfig.NavItem videos = new MenuConfig.NavItem(getString(R.string.videos));
                videos.setId(152);
                maAdapter.add(videos);

                MenuConfig.NavItem all = new MenuConfig.NavItem(getString(R.string.musics_all));
                all.setId(5);
                maAdapter.add(all);

                MenuConfig.NavItem rate = new MenuConfig.NavItem(getString(R.string.t_rate));
                rate.setId(3);
                maAdapter.add(rate);

                MenuConfig.NavItem share = new MenuConfig.NavItem(getString(R.string.share));
                share.setId(153);
                maAdapter.add(share);
            }
        }
        else {
            MenuAdapter maAdapter = menuAdapter;

            MenuConfig.NavItem musics = new MenuConfig.NavItem(getString(R.string.musics));
            musics.setId(2);
            maAdapter.add(musics);

            MenuConfig.NavItem videos = new MenuConfig.NavItem(getString(R.string.videos));
            videos.setId(152);
            maAdapter.add(videos);

            MenuConfig.NavItem all = new MenuConfig.NavItem(getString(R.string.musics_all));
            all.setId(5);
            maAdapter.add(all);
        }

        // Contact (4) and privacy (1) are added in both modes. The purchase item (99) and ad
        // options item (98) are appended later in onAdsInitialized.
        MenuAdapter maAdapter = menuAdapter;

        MenuConfig.NavItem contact = new MenuConfig.NavItem(getString(R.string.t_contact));
        contact.setId(4);
        maAdapter.add(contact);

        MenuConfig.NavItem privacy = new MenuConfig.NavItem(getString(R.string.privacy_policy));
        privacy.setId(1);

        maAdapter.add(privacy);

        // Dispatches drawer clicks by the item id assigned above. Ids with no case do nothing, and
        // any exception inside a case is printed instead of propagating.
        menuAdapter.setOnItemClick((item, index) -> {
            try {
                switch (item.id) {
                    // Home opens the first configured navigation item. With an empty list the
                    // click does nothing.
                    case -1:
                        if (AppState.getInstance().response.menu.navItems.size() > 0) {
                            openItemsFragment(AppState.getInstance().response.menu.navItems.get(0).title,
                                    AppState.getInstance().response.menu.navItems.get(0).key);
                        }
                        break;
                    case 0:
                        showLists();
                        break;
                    case 1:
                        startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
                        break;
                    case 2:
                        showDownloadedMusic();
                        break;
                    // Fetches the rating prompt settings on the IO thread and handles the result
                    // on the main thread. When prompts are enabled it shows the rating dialog,
                    // whose choice goes to handleRatingChoice. Otherwise it opens this app's store
                    // page.
                    case 3:
                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                        ratingDisposable = RemoteExtractor.MediaRepository.fetchRating(getString(R.string.lang))
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(response -> {
                                    if (response.prompts.enabled) {
                                        RatingDialog dialog = new RatingDialog(MainActivity.this,
                                                r -> handleRatingChoice(r, response, prefs));
                                        dialog.setTitleText(getString(R.string.title_rating));
                                        dialog.setMessageText(response.prompts.headline);
                                        dialog.show();
                                    }
                                    else {
                                        openMarket(getPackageName());
                                    }
                                }, Throwable::printStackTrace);
                        break;
                    case 4:
                        ContactDialog contactDialog = new ContactDialog(this);
                        contactDialog.show();
                        break;
                    case 5:
                        showAllMusics();
                        break;
                    // Ids 98 and 99 only exist once onAdsInitialized has added them.
                    case 98:
                        requestConsentInfo();
                        break;
                    case 99:
                        PurchaseDialog purchaseDialog = new PurchaseDialog(this);
                        purchaseDialog.show();
                        break;
                    case 151:
                        showFavourites();
                        break;
                    case 152:
                        showDownloadedVideos();
                        break;
                    // The shared text is the app name followed by the store link built from this
                    // package name, offered through the system chooser.
                    case 153:
                        try {
                            Intent sharingIntent = new Intent();
                            sharingIntent.setAction(Intent.ACTION_SEND);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                    String.format("%s https://play.google.com/store/apps/details?id=%s",
                                            getString(R.string.app_name), getPackageName()));
                            sharingIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sharingIntent, null));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Picks the first content screen: downloaded music when loading failed, otherwise the
        // first configured navigation item, and the lists screen when no such item exists.
        if (AppState.getInstance().loadFailed) {
            showDownloadedMusic();
        }
        else {
            if (AppState.getInstance().response.menu.navItems.size() > 0) {
                openItemsFragment(AppState.getInstance().response.menu.navItems.get(0).title,
                        AppState.getInstance().response.menu.navItems.get(0).key);
            }
            else {
                showLists();
            }
        }
    }

    /**
     * Wires the download action to open the right drawer and the lists action to showLists. Which
     * actions remain depends on the load state and searchMode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem downloadItem = menu.findItem(R.id.action_download);
        MenuItem listsItem = menu.findItem(R.id.action_lists);

        downloadItem.setOnMenuItemClickListener(item -> {
            drawerLayout.openDrawer(rightDrawer);
            return true;
        });

        listsItem.setOnMenuItemClickListener(item -> {
            showLists();
            return true;
        });

        // Failed-load mode removes search, download and lists. searchMode 0 removes only search,
        // and any other mode sets up the SearchView.
        if (AppState.getInstance().loadFailed) {
            menu.removeItem(searchItem.getItemId());
            menu.removeItem(downloadItem.getItemId());
            menu.removeItem(listsItem.getItemId());
        }
        else if (AppState.getInstance().response.searchMode == 0) {
            menu.removeItem(searchItem.getItemId());
        }
        else {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // searchView is assigned only here. If the search item is missing, the field stays
            // null and the whole block below is skipped.
            if (searchItem != null) {
                searchView = (SearchView) searchItem.getActionView();
                searchView.setMaxWidth(Integer.MAX_VALUE);
                searchView.setQueryHint(getString(R.string.search_hint));
            }

            if (searchView != null) {
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }

                searchView.setIconified(true);
                searchView.setSuggestionsAdapter(suggestionsAdapter);

                // Highlighting a suggestion is consumed without changing the query. A click reads
                // the "query" column at that position and submits it. Because onQueryTextSubmit
                // returns false, the SearchView's own handling takes over, which with the
                // searchable info set leads to onNewIntent.
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int i) {
                        return true;
                    }

                    @Override
                    public boolean onSuggestionClick(int i) {
                        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                        cursor.moveToPosition(i);

                        searchView.setQuery(cursor.getString(cursor.getColumnIndex("query")),
                                true);

                        return true;
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        if (searchDisposable != null && !searchDisposable.isDisposed()) {
                            searchDisposable.dispose();
                        }

                        if (query.length() > 3) {
                            searchDisposable = RemoteExtractor.searchSuggestions(query, getString(R.string.lang))
                                    .subscribe(suggestions -> {
                                        // Each result becomes a row whose _id is its index, 0 to
                                        // size-1. changeCursor closes the adapter's previous
                                        // cursor.
                                        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "query"});
                                        for (int i = 0; i < suggestions.size(); i++) {
                                            matrixCursor.addRow(new Object[]{i, suggestions.get(i)});
                                        }
                                        suggestionsAdapter.changeCursor(matrixCursor);
                                    }, Throwable::printStackTrace);
                        }
                        else {
                            suggestionsAdapter.changeCursor(emptyCursor);
                        }
                        // Returning false leaves the SearchView's default handling of text changes
                        // in place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });
            }
        }

        return true;
    }

    /**
     * Disposes the rating fetch and detaches this activity from Broadcaster and PremiumManager so
     * their callbacks stop reaching it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ratingDisposable != null && !ratingDisposable.isDisposed()) {
            ratingDisposable.dispose();
        }
        Broadcaster.clearSink(this);
        PremiumManager.clearAdsInitListener(this);
        PremiumManager.unregister(this);
    }

    /**
     * A search intent shows the results for its query, then clears and collapses the search field.
     * Every other intent only goes to the superclass.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        String action = newIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = newIntent.getStringExtra(SearchManager.QUERY);
            showQueryResults(query);
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        super.onNewIntent(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles request code 1. Any denied permission shows a toast and stops there. Otherwise a
     * pending download session in AppState is enqueued and then cleared so it cannot be enqueued
     * twice. An empty grantResults array skips the loop and counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.permissions), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (AppState.getInstance().session != null) {
                DownloadManager.enqueue(AppState.getInstance().session, this);
                AppState.getInstance().session = null;
            }
        }
    }

    /**
     * Refreshes premium state each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PremiumManager.refresh();
    }

    /**
     * Binds this activity to the player only when the base class's controller is a
     * BackgroundPlayer.Controller. The instanceof test also rules out null.
     */
    @Override
    public void onPlayerConnected() {
        if (controller != null && controller instanceof BackgroundPlayer.Controller) {
            ((BackgroundPlayer.Controller)controller).bind(this);
        }
    }

    /**
     * Mirrors onPlayerConnected by unbinding this activity from the same kind of controller.
     */
    @Override
    public void onPlayerDisconnected() {
        if (controller != null && controller instanceof BackgroundPlayer.Controller) {
            ((BackgroundPlayer.Controller) controller).unbind(this);
        }
    }

    /**
     * Shows the startup prompts in order: the configured popup, the update prompt, non-deferred
     * popups, and finally the rating prompt once its settings arrive. Several dialogs can stack on
     * top of each other.
     */
    void showStartupDialogs() {
        if (AppState.getInstance().response == null)
            return;

        final MenuConfig.PopupConfig config = AppState.getInstance().response.menu.popupConfig;

        // Shown only when the popup has a non-empty url. The positive action treats that url as a
        // store package id.
        if (config != null && config.url != null && config.url.length() > 0) {
            ActionDialog popupDialog = new ActionDialog(this, () -> openMarket(config.url));

            popupDialog.setTitleText(config.title);
            popupDialog.setMessageText(config.message);
            popupDialog.setNeutralText(config.neutral);
            popupDialog.setNegativeText(config.negative);
            popupDialog.setPositiveText(config.positive);
            popupDialog.setDismissible(config.dismissible);
            popupDialog.show();
        }

        final MenuConfig.RatingConfig rConfig = AppState.getInstance().response.menu.ratingConfig;

        // The update prompt appears when latestVersion from the configuration is greater than this
        // fixed value. For example, 104 shows it and 103 does not. Its texts come from
        // ratingConfig.
        int currentVersion = 103;

        if (currentVersion < AppState.getInstance().response.menu.latestVersion) {
            ActionDialog updateDialog = new ActionDialog(this,
                    () -> openMarket(getPackageName()));

            updateDialog.setTitleText(rConfig.title);
            updateDialog.setMessageText(rConfig.message);
            updateDialog.setNeutralText(rConfig.subtitle);
            updateDialog.setNegativeText(rConfig.neutralLabel);
            updateDialog.setPositiveText(rConfig.positiveLabel);
            updateDialog.setDismissible(rConfig.negativeLabel);

            updateDialog.show();
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        // Deferred popups are held until ads initialize. The rest are checked against their
        // conditions now.
        for (MenuConfig.PopupItem item : AppState.getInstance().response.menu.popups) {
            if (item.deferred) {
                pendingPopups.add(item);
            } else {
                showPopupIfNeeded(prefs, item);
            }
        }

        // rating is -1 until a choice is stored, after which it holds the chosen star value.
        // downloads is reset to 0 by each choice.
        int downloads = prefs.getInt("downloads", 0), rating = prefs.getInt("rating", -1);

        ratingDisposable = RemoteExtractor.MediaRepository.fetchRating(getString(R.string.lang))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (!response.prompts.enabled) {
                        return;
                    }
                    // Reprompt thresholds depend on the last choice: no choice needs more than 5
                    // downloads, 0 needs more than 20, 1 more than 15, 2 more than 10, and 3 more
                    // than 5. Stored values of 4 or 5 match no branch, so those users are not
                    // asked again here.
                    if (rating == -1) {
                        if (downloads > 5) {
                            RatingDialog dialog = new RatingDialog(this, r -> handleRatingChoice(r, response, prefs));
                            dialog.setTitleText(getString(R.string.title_rating));
                            dialog.setMessageText(response.prompts.headline);
                            dialog.show();
                        }
                    }
                    else if (rating == 0) {
                        if (downloads > 20) {
                            RatingDialog dialog = new RatingDialog(this, r -> handleRatingChoice(r, response, prefs));
                            dialog.setTitleText(getString(R.string.title_rating));
                            dialog.setMessageText(response.prompts.reminder);
                            dialog.show();
                        }
                    }
                    else if (rating == 1) {
                        if (downloads > 15) {
                            RatingDialog dialog = new RatingDialog(this, r -> handleRatingChoice(r, response, prefs));
                            dialog.setTitleText(getString(R.string.title_rating));
                            dialog.setMessageText(response.prompts.reminder);
                            dialog.show();
                        }
                    }
                    else if (rating == 2) {
                        if (downloads > 10) {
                            RatingDialog dialog = new RatingDialog(this, r -> handleRatingChoice(r, response, prefs));
                            dialog.setTitleText(getString(R.string.title_rating));
                            dialog.setMessageText(response.prompts.reminder);
                            dialog.show();
                        }
                    }
                    else if (rating == 3) {
                        if (downloads > 5) {
                            RatingDialog dialog = new RatingDialog(this, r -> handleRatingChoice(r, response, prefs));
                            dialog.setTitleText(getString(R.string.title_rating));
                            dialog.setMessageText(response.prompts.reminder);
                            dialog.show();
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Opens the store app's page for pName. The flags open it as a separate document that is not
     * kept in history. Without a store app it falls back to the web store page.
     */
    private void openMarket(String pName) {
        Uri uri = Uri.parse("market://details?id=" + pName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + pName)));
        }
    }

    /**
     * Clears search focus and cancels pending suggestions before replacing the content with the
     * configured list identified by key, titled with title.
     */
    public void openItemsFragment(String title, String key) {
        if (searchView != null) {
            searchView.clearFocus();
        }

        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }

        drawerLayout.closeDrawer(leftDrawer);
        setTitle(title);
        InfoItemsFragment fragment = new InfoItemsFragment(key, title);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Same preparation as openItemsFragment, but it shows search results and uses the query as
     * both the title and the fragment argument.
     */
    public void showQueryResults(String query) {
        if (searchView != null) {
            searchView.clearFocus();
        }

        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }

        drawerLayout.closeDrawer(leftDrawer);
        setTitle(query);

        InfoItemsFragment fragment = new InfoItemsFragment(query);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Sink callbacks reuse the navigation methods: a plain message runs a search, and a titled
     * message opens that key's list.
     */
    @Override
    public void displayMessage(String message) {
        showQueryResults(message);
    }

    @Override
    public void displayTitledMessage(String title, String message) {
        openItemsFragment(title, message);
    }

    /**
     * Dismissing through the sink opens the downloads drawer on the right.
     */
    @Override
    public void dismiss() {
        drawerLayout.openDrawer(rightDrawer);
    }

    /**
     * The positive action depends on actionType: "app" opens the store page, "url" the browser,
     * "yt_channel" the YouTube app, and "purchase" the purchase dialog. Any other type does
     * nothing.
     */
    private void showPopup(MenuConfig.PopupItem item) {
        ActionDialog dialog = new ActionDialog(this, () -> {
            if (item.actionType.equals("app")) {
                openMarket(item.actionValue);
            } else if (item.actionType.equals("url")) {
                openInChrome(item.actionValue);
            } else if (item.actionType.equals("yt_channel")) {
                openInYoutube(item.actionValue);
            } else if (item.actionType.equals("purchase")) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(this);
                purchaseDialog.show();
            }
        });

        dialog.setTitleText(item.title);
        dialog.setMessageText(item.message);
        dialog.setNeutralText(item.neutral);
        dialog.setNegativeText(item.negative);
        dialog.setPositiveText(item.positive);
        dialog.setDismissible(item.dismissible);

        dialog.show();
    }

    /**
     * Stores the chosen star value and resets the downloads counter, which restarts the reprompt
     * thresholds in showStartupDialogs. One to three stars show a message whose positive action
     * opens the contact dialog. Four or five show a non-dismissible, positive-only dialog leading
     * to the store. Other values are only stored.
     */
    private void handleRatingChoice(int r, RatingResponse response, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("rating", r);
        editor.putInt("downloads", 0);
        editor.apply();

        switch (r) {
            case 1:
                ActionDialog dialog = new ActionDialog(this,
                        () -> {
                            ContactDialog cd = new ContactDialog(this);
                            cd.show();
                        });

                dialog.setTitleText(getString(R.string.title_rating));
                dialog.setMessageText(response.prompts.star1);
                dialog.show();
                break;
            case 2:
                dialog = new ActionDialog(this,
                        () -> {
                            ContactDialog cd = new ContactDialog(this);
                            cd.show();
                        });

                dialog.setTitleText(getString(R.string.title_rating));
                dialog.setMessageText(response.prompts.star2);
                dialog.show();
                break;
            case 3:
                dialog = new ActionDialog(this,
                        () -> {
                            ContactDialog cd = new ContactDialog(this);
                            cd.show();
                        });

                dialog.setTitleText(getString(R.string.title_rating));
                dialog.setMessageText(response.prompts.star3);
                dialog.show();
                break;
            case 4:
                dialog = new ActionDialog(this, () -> openMarket(getPackageName()));
                dialog.setPositiveOnly(true);

                dialog.setTitleText(getString(R.string.title_rating));
                dialog.setDismissible(false);
                dialog.setPositiveText(getString(R.string.btn_rate));
                dialog.setMessageText(response.prompts.star4);
                dialog.show();
                break;
            case 5:
                dialog = new ActionDialog(this, () -> openMarket(getPackageName()));
                dialog.setPositiveOnly(true);

                dialog.setTitleText(getString(R.string.title_rating));
                dialog.setDismissible(false);
                dialog.setPositiveText(getString(R.string.btn_rate));
                dialog.setMessageText(response.prompts.star5);
                dialog.show();
                break;
        }
    }

    /**
     * Skips the popup when its target package is set and reported enabled on the device. It then
     * checks and sets the popup-<id> flag, so a "single" popup appears at most once. The flag is
     * written before the version condition is tested.
     */
    private void showPopupIfNeeded(SharedPreferences prefs, MenuConfig.PopupItem item) {
        if (item.packageName != null && item.packageName.trim().length() > 0 &&
                AppState.isAppEnabled(item.packageName, getPackageManager())) {
            return;
        }

        boolean isShown = prefs.getBoolean(String.format(Locale.getDefault(),
                "popup-%d", item.id), false);

        if (isShown && item.frequency.equals("single")) return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(String.format(Locale.getDefault(),"popup-%d", item.id), true);
        editor.apply();

        // Condition types: "all" always shows. "ge" shows when 103 is at least condition.version,
        // so 100 shows and 110 does not. "le" shows when condition.version is at least 103. Any
        // other type shows nothing.
        if (item.condition.type.equals("all")) {
            showPopup(item);
        }
        else if (item.condition.type.equals("ge")) {
            int currentVersion = 103;

            if (currentVersion >= item.condition.version) {
                showPopup(item);
            }
        }
        else if (item.condition.type.equals("le")) {
            int currentVersion = 103;

            if (item.condition.version >= currentVersion) {
                showPopup(item);
            }
        }
    }

    /**
     * Runs when PremiumManager reports whether ads should run. When they should, it replays
     * deferred popups, adds the purchase and ad options items and prepares the configured ads.
     * When they should not, it only adds a purchase item under another label. Both paths use id
     * 99, which opens the purchase dialog.
     */
    @Override
    public void onAdsInitialized(boolean initialized) {
        try {
            PremiumManager.getInstance().setAdsInitialized(initialized);

            Log.d("MainActivity", "onInitialized: initialized mobile ads");

            if (initialized) {
                if (pendingPopups != null && pendingPopups.size() > 0) {
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

                    for (MenuConfig.PopupItem item : pendingPopups) {
                        showPopupIfNeeded(prefs, item);
                    }
                }

                MenuAdapter maAdapter = menuAdapter;

                MenuConfig.NavItem buy = new MenuConfig.NavItem(getString(R.string.p_buy));
                buy.setId(99);
                maAdapter.add(buy);

                // The ad options entry (98) is added only for EEA-or-unknown users with a loaded
                // configuration, since requestConsentInfo needs the configuration's publisher id.
                if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown() && !AppState.getInstance().loadFailed) {
                    MenuConfig.NavItem ad = new MenuConfig.NavItem(getString(R.string.ad_options));
                    ad.setId(98);
                    maAdapter.add(ad);
                }

                menuAdapter.refresh();

                // The response can be null when loading failed, in which case no ad setup runs.
                if (AppState.getInstance().response != null) {
                    if (AppState.getInstance().response.ads.appId != null &&
                            AppState.getInstance().response.ads.appId.length() > 0) {
                        MobileAds.initialize(this, AppState.getInstance().response.ads.appId);
                    }

                    if (AppState.getInstance().response.ads.interstitialAdUnit != null &&
                            AppState.getInstance().response.ads.interstitialAdUnit.length() > 0) {
                        interstitialAd = new InterstitialAd(this);

                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                interstitialAd.show();
                            }
                        });

                        interstitialAd.setAdUnitId(AppState.getInstance().response.ads.interstitialAdUnit);
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }

                    if (AppState.getInstance().response.ads.adViewSection != null &&
                            AppState.getInstance().response.ads.adViewSection.length() > 0) {
                        Log.d("MainActivity", "onInitialized: ad view section");
                        new AdViewLoader(this, AppState.getInstance().response.ads.adViewSection,
                                adContainer);
                    }

                    // Only prepared here, with its unit id and a listener that shows it once it
                    // loads. showInterstitialIfDue issues the load.
                    if (AppState.getInstance().response.ads.bannerAdUnit != null &&
                            AppState.getInstance().response.ads.bannerAdUnit.length() > 0) {
                        bannerAd = new InterstitialAd(this);

                        bannerAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                bannerAd.show();
                            }
                        });

                        bannerAd.setAdUnitId(AppState.getInstance().response.ads.bannerAdUnit);
                    }

                    // A click URL is optional. Without one the image banner is shown but does not
                    // respond to taps.
                    if (AppState.getInstance().response.ads.bannerImage != null &&
                            AppState.getInstance().response.ads.bannerImage.trim().length() > 0) {
                        Log.d("MainActivity", "onInitialized: banner img section");
                        if (AppState.getInstance().response.ads.bannerClickUrl != null) {
                            imgAdContainer.setOnClickListener(view -> openInChrome(AppState.getInstance().response.ads.bannerClickUrl));
                        }
                        imgAdContainer.setVisibility(View.VISIBLE);
                        ImageLoader.with(this).load(AppState.getInstance().response.ads.bannerImage).into(imgAd);
                    }
                }
            }
            else {
                MenuAdapter maAdapter = menuAdapter;

                MenuConfig.NavItem buy = new MenuConfig.NavItem(getString(R.string.p_look));
                buy.setId(99);
                maAdapter.add(buy);

                menuAdapter.refresh();
            }

            // Cleared after either branch, so a later callback does not replay the same deferred
            // popups.
            pendingPopups.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares e() of the purchase with the known product ids. A match turns ads off, shows a
     * success toast and, after one second, restarts this activity so the menu and ads are rebuilt.
     * Unmatched ids are ignored.
     */
    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        if (purchase.e().equalsIgnoreCase("monthly_premium")) {
            PremiumManager.getInstance().setAdsInitialized(false);
            Toast.makeText(MainActivity.this, getString(R.string.p_monthly_success), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }, 1000);
        }
        else if (purchase.e().equalsIgnoreCase("one_time_premium") ||
                purchase.e().equalsIgnoreCase("weekly_premium")) {
            PremiumManager.getInstance().setAdsInitialized(false);
            Toast.makeText(MainActivity.this, getString(R.string.p_one_time_success), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }, 1000);
        }
    }
}
