/*
 * Launches the main screen against the replacement backend and waits for the three rows of the
 * first list. Each test then opens the left drawer and taps an item by its text, as a user would,
 * through tap(), find() and click(). It checks one effect of that item: the list shown, a dialog's
 * text, the intent started, the billing state, or whether the activity finishes. Dialog text is
 * read through text(), which yields an empty string while the dialog is absent, so waitFor can
 * keep polling.
 */
package com.talrivel.music.player;

import static com.talrivel.music.player.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.PrivacyActivity;
import com.talrivel.music.abb.R;
import com.talrivel.music.abb.billing.PremiumManager;
import com.talrivel.music.abb.database.DBManager;
import com.talrivel.music.abb.database.FavouriteEntry;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** The left drawer's items and the back key, on the main screen with the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        main = Screen.launch();
        activity = main.get();
        // Three rows mean the first list has loaded, so every test starts from a settled screen.
        waitFor(() -> Screen.rows(activity).size() == 3);
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
    }

    @Test
    public void homeReopensTheFirstList() {
        tap("Lists");
        tap("Home");
        // Home must restore both the first list's title and its three rows after Lists replaced
        // them.
        waitFor(() -> "Top Hits".contentEquals(activity.getTitle()) && Screen.rows(activity).size() == 3);
    }

    @Test
    public void tappingAListOpensIt() {
        tap("Lists");
        // Searching only the fragment container keeps the drawer's own rows from matching.
        click(find(activity.findViewById(R.id.fragmentContainer), "Chill"));
        waitFor(() -> Screen.rows(activity).equals(Arrays.asList("Slow Evening", "Morning Tide")));
    }

    @Test
    public void favouritesShowsTheStoredOnes() {
        FavouriteEntry entry = new FavouriteEntry();
        entry.id = "tk00000005";
        entry.title = "River Song";
        // blockingAwait makes sure the row is stored before the drawer is opened.
        DBManager.getInstance(activity).favouritesDao().insert(entry).blockingAwait();
        tap("Favourites");
        waitFor(() -> Screen.rows(activity).equals(Collections.singletonList("River Song")));
    }

    @Test
    public void musicsVideosAndAllListTheMediaStore() {
        // Two audio rows and one video row go into the media store, with paths under musicDir or
        // another folder. Musics and Videos must list only items under musicDir, while All music
        // lists both audio rows whatever their folder.
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Saved Song", AppState.getInstance().musicDir);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Other Song", "/sdcard/Other");
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Saved Clip", AppState.getInstance().musicDir);
        tap("Musics");
        waitFor(() -> Screen.rows(activity).equals(Collections.singletonList("Saved Song")));
        tap("Videos");
        waitFor(() -> Screen.rows(activity).equals(Collections.singletonList("Saved Clip")));
        tap("All music");
        waitFor(() -> Screen.rows(activity).equals(Arrays.asList("Other Song", "Saved Song")));
    }

    @Test
    public void rateAsksWithTheServersHeadline() {
        tap("Rate us");
        // Polled until the latest dialog's message matches the headline.
        waitFor(() -> text(ShadowDialog.getLatestDialog(), android.R.id.message).equals("Enjoying the app?"));
    }

    @Test
    public void shareOffersTheAppNameAndStoreLink() {
        tap("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the app name followed by a store address that ends in this package
        // name.
        assertEquals("Talrivel Music https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactShowsTheContactDialog() {
        tap("Contact");
        assertEquals("Contact", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void privacyLoadsTheConfigsUrl() {
        tap("Privacy policy");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        // The WebView is the first child of the content view, and it must have loaded the privacy
        // address on the replacement server.
        WebView web = (WebView) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ReplacementServer.URL + "privacy", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void buyOffersProductsAndStaysUnpaid() {
        tap("Remove ads");
        // Picks the first product offered; with no test purchase added, the user must stay unpaid
        // and the screen open, unlike in the next test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screen.idle(100);
        assertFalse(PremiumManager.getInstance().isPremium());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theScreenAPurchaseRestartsKeepsTheAppsMessages() {
        try {
            // The test purchase must make the activity finish; the intent it started then builds
            // the new screen.
            BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "monthly_premium");
            waitFor(activity::isFinishing);
            ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup();
            // The old controller is torn down and main is replaced, so @After stops the restarted
            // screen.
            main.pause().stop().destroy();
            main = restarted;
            activity = restarted.get();
            // A message sent after the restart must still reach the new screen, whose rows come to
            // include Morning Tide.
            Broadcaster.showMessage("morning");
            waitFor(() -> Screen.rows(activity).contains("Morning Tide"));
        } finally {
            // Cleared in finally so later tests start without a purchase.
            BillingClient.clearTestPurchases();
        }
    }

    @Test
    public void adOptionsRunsTheConsentForm() {
        tap("Ad options");
        waitFor(() -> activity.consentForm != null);
        Screen.idle(100);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(activity.findViewById(R.id.left_drawer), false);
        activity.onBackPressed();
        // Each 20 ms step draws the decor view into a 480x800 bitmap; 60 steps give 1.2 s of
        // frames, so the drawer finishes closing before it is checked.
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            Screen.idle(20);
            activity.getWindow().getDecorView().draw(frame);
        }
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer)));
        // The first back press only closes the drawer, so no dialog exists yet.
        assertEquals(null, ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", text(exit, androidx.appcompat.R.id.alertTitle));
        // Confirming Exit must finish the activity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle(100);
        assertTrue(activity.isFinishing());
    }

    /** Opens the left drawer and taps the item with this text, as a user would. */
    private void tap(String text) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.findViewById(R.id.left_drawer), false);
        RecyclerView menu = activity.findViewById(R.id.menu_list);
        // A one-element array lets the lambda hand the found row out.
        View[] row = new View[1];
        // When the row is missing, scrollToEnd scrolls the menu and returns false, so waitFor
        // idles and looks again; the loop ends only once a row matches.
        waitFor(() -> (row[0] = find(menu, text)) != null || scrollToEnd(menu));
        click(row[0]);
    }

    private static boolean scrollToEnd(RecyclerView list) {
        // Always returns false, so it can sit to the right of || in a wait condition without
        // ending the wait.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return false;
    }

    private static void click(View row) {
        row.performClick();
        // Lets the click's posted work run before the caller checks its effect.
        Screen.idle(100);
    }

    private static View find(View view, String text) {
        // Only a TextView whose parent is a RecyclerView counts, so titles and labels with the
        // same text are skipped; the search goes depth-first and returns the first match, or null.
        if (view instanceof TextView && view.getParent() instanceof RecyclerView
                && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // Gives an empty string, not null, when there is no dialog or no view with that id, so
        // callers can compare with equals while waiting.
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private void insert(android.net.Uri uri, String title, String dir) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // DATA is the file path dir/title.mp3, which places the item inside or outside musicDir.
        values.put(MediaStore.MediaColumns.DATA, dir + "/" + title + ".mp3");
        activity.getContentResolver().insert(uri, values);
    }
}
