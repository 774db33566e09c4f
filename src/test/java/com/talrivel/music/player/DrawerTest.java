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
    private MainActivity a;

    @Before
    public void start() throws Exception {
        main = Screen.launch();
        a = main.get();
        waitFor(() -> Screen.rows(a).size() == 3);
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
    }

    @Test
    public void homeReopensTheFirstList() {
        tap("Lists");
        tap("Home");
        waitFor(() -> "Top Hits".contentEquals(a.getTitle()) && Screen.rows(a).size() == 3);
    }

    @Test
    public void tappingAListOpensIt() {
        tap("Lists");
        click(find(a.findViewById(R.id.fragmentContainer), "Chill"));
        waitFor(() -> Screen.rows(a).equals(Arrays.asList("Slow Evening", "Morning Tide")));
    }

    @Test
    public void favouritesShowsTheStoredOnes() {
        FavouriteEntry entry = new FavouriteEntry();
        entry.id = "tk00000005";
        entry.title = "River Song";
        DBManager.getInstance(a).favouritesDao().insert(entry).blockingAwait();
        tap("Favourites");
        waitFor(() -> Screen.rows(a).equals(Collections.singletonList("River Song")));
    }

    @Test
    public void musicsVideosAndAllListTheMediaStore() {
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Saved Song", AppState.getInstance().musicDir);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Other Song", "/sdcard/Other");
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Saved Clip", AppState.getInstance().musicDir);
        tap("Musics");
        waitFor(() -> Screen.rows(a).equals(Collections.singletonList("Saved Song")));
        tap("Videos");
        waitFor(() -> Screen.rows(a).equals(Collections.singletonList("Saved Clip")));
        tap("All music");
        waitFor(() -> Screen.rows(a).equals(Arrays.asList("Other Song", "Saved Song")));
    }

    @Test
    public void rateAsksWithTheServersHeadline() {
        tap("Rate us");
        waitFor(() -> text(ShadowDialog.getLatestDialog(), android.R.id.message).equals("Enjoying the app?"));
    }

    @Test
    public void shareOffersTheAppNameAndStoreLink() {
        tap("Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Talrivel Music https://play.google.com/store/apps/details?id=" + a.getPackageName(),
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
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next).setup().get();
        WebView web = (WebView) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ReplacementServer.URL + "privacy", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void buyOffersProductsAndStaysUnpaid() {
        tap("Remove ads");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screen.idle(100);
        assertFalse(PremiumManager.getInstance().isPremium());
        assertFalse(a.isFinishing());
    }

    @Test
    public void theScreenAPurchaseRestartsKeepsTheAppsMessages() {
        try {
            BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "monthly_premium");
            waitFor(a::isFinishing);
            ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup();
            main.pause().stop().destroy();
            main = restarted;
            a = restarted.get();
            Broadcaster.showMessage("morning");
            waitFor(() -> Screen.rows(a).contains("Morning Tide"));
        } finally {
            BillingClient.clearTestPurchases();
        }
    }

    @Test
    public void adOptionsRunsTheConsentForm() {
        tap("Ad options");
        waitFor(() -> a.consentForm != null);
        Screen.idle(100);
        assertFalse(a.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(a.findViewById(R.id.left_drawer), false);
        a.onBackPressed();
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            Screen.idle(20);
            a.getWindow().getDecorView().draw(frame);
        }
        assertFalse(drawer.isDrawerOpen(a.findViewById(R.id.left_drawer)));
        assertEquals(null, ShadowDialog.getLatestDialog());
        a.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", text(exit, androidx.appcompat.R.id.alertTitle));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle(100);
        assertTrue(a.isFinishing());
    }

    /** Opens the left drawer and taps the item with this text, as a user would. */
    private void tap(String text) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(a.findViewById(R.id.left_drawer), false);
        RecyclerView menu = a.findViewById(R.id.menu_list);
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(menu, text)) != null || scrollToEnd(menu));
        click(row[0]);
    }

    private static boolean scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return false;
    }

    private static void click(View row) {
        row.performClick();
        Screen.idle(100);
    }

    private static View find(View view, String text) {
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
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private void insert(android.net.Uri uri, String title, String dir) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DATA, dir + "/" + title + ".mp3");
        a.getContentResolver().insert(uri, values);
    }
}
