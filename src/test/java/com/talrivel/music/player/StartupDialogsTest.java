/*
 * Checks which dialogs MainActivity shows at start, for server configs picked by a query and for
 * the rating prompts driven by the "downloads" preference. Dialogs are read through Robolectric's
 * ShadowDialog: titles() lists the titles of those shown from an index on, text() reads a view of
 * the latest dialog, and click() presses its positive button. assertStore() clicks and then checks
 * that a market ACTION_VIEW intent was started for a package. Each test sets main, and stop()
 * tears it down.
 */
package com.talrivel.music.player;

import static com.talrivel.music.player.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dialogs the main screen shows at start, from the config and the rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {
    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        main.pause().stop().destroy();
    }

    @Test
    public void configPopupOpensItsAppInTheStore() throws Exception {
        // The popup config gives a single dialog; its positive button must open the store page of
        // the package the config names.
        main = Screen.launch("?popup=1");
        assertEquals(Arrays.asList("Try our radio app"), titles(0));
        assertEquals("Stations from http://127.0.0.1:18080/", text(android.R.id.message));
        assertStore("com.talrivel.radio");
    }

    @Test
    public void updateDialogWhenTheLatestVersionIsNewer() throws Exception {
        // The config names a latest version newer than the app's, so only the update dialog
        // appears and it opens the app's own store page.
        main = Screen.launch("?latest=104");
        assertEquals(Arrays.asList("Update available"), titles(0));
        assertStore(main.get().getPackageName());
    }

    @Test
    public void popupsShowByConditionSingleOnesOnceDeferredOnesAfterAds() throws Exception {
        main = Screen.launch("?popups=1");
        // The deferred popup comes first in the config but shows once ads have initialised.
        waitFor(() -> titles(0).size() == 4);
        assertEquals(Arrays.asList("all 0 single", "ge 100 always", "le 110 always", "all 0 single deferred"),
                titles(0));

        // ShadowDialog keeps dialogs from the first launch, so remembering the count lets
        // titles(shown) list only those from the relaunch.
        int shown = titles(0).size();
        main.pause().stop().destroy();
        main = Screen.launch("?popups=1");
        // A fixed 500 ms wait is used because the check is that the single popups do not show
        // again, and a condition wait cannot prove that.
        Screen.idle(500);
        assertEquals(Arrays.asList("ge 100 always", "le 110 always"), titles(shown));
    }

    @Test
    public void lowStarsAfterSixDownloadsLeadToContactAndAskAgainLater() throws Exception {
        // With the counter at 6, the launch asks "Enjoying the app?".
        relaunchWithDownloads(6);
        waitFor(() -> "Enjoying the app?".equals(text(android.R.id.message)));
        // Two stars give the "Bad" message, and its positive button leads to the Contact dialog.
        rate(2);
        assertEquals("Bad", text(android.R.id.message));
        click();
        assertEquals("Contact", text(androidx.appcompat.R.id.alertTitle));

        relaunchWithDownloads(10);
        // At 10 downloads no new prompt appears within 2 s, so the latest dialog is still the
        // Contact one from before.
        Screen.idle(2000);
        assertEquals("Contact", text(androidx.appcompat.R.id.alertTitle));
        // At 11 downloads the prompt comes back as "Please rate us".
        relaunchWithDownloads(11);
        waitFor(() -> "Please rate us".equals(text(android.R.id.message)));
    }

    @Test
    public void fourStarsLeadToTheStore() throws Exception {
        relaunchWithDownloads(6);
        waitFor(() -> "Enjoying the app?".equals(text(android.R.id.message)));
        // Four stars give the "Good" message, and its positive button opens the app's own store
        // page.
        rate(4);
        assertEquals("Good", text(android.R.id.message));
        assertStore(main.get().getPackageName());
    }

    /** Starts the main screen after the downloads counter reached the given number. */
    private void relaunchWithDownloads(int downloads) throws Exception {
        // The first call needs an activity to reach its preferences, so it launches one over the
        // plain config.
        if (main == null) {
            main = Screen.launch("");
        }
        // Mode 0 is MODE_PRIVATE, the activity's own preferences; commit writes synchronously, so
        // the relaunch reads the new value.
        main.get().getPreferences(0).edit().putInt("downloads", downloads).commit();
        main.pause().stop().destroy();
        main = Screen.launch("");
    }

    private void rate(int stars) {
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        // The rating bar is the first child of the first child of the dialog's custom panel.
        RatingBar bar = (RatingBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        // The listener is called directly with fromUser true, as a user's tap would, instead of
        // setting the rating on the bar.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    private void assertStore(String packageName) {
        click();
        // getNextStartedActivity consumes the intent, so each call checks only the activity
        // started since the previous one.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + packageName, intent.getDataString());
    }

    /**
     * This presses the latest dialog's positive button, then runs one 10 ms step so work posted by
     * the click happens before the caller asserts.
     */
    private void click() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle(10);
    }

    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returning null when the latest dialog lacks the view lets waitFor poll on it without
        // throwing.
        return view == null ? null : view.getText().toString();
    }

    /** The titles of the dialogs shown, from the given one on. */
    private static List<String> titles(int from) {
        List<String> titles = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The index must not exceed the number of dialogs shown, or subList throws.
        for (Dialog dialog : shown.subList(from, shown.size())) {
            // Each shown dialog must have an AppCompat alertTitle view, or this throws a
            // NullPointerException.
            titles.add(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        }
        return titles;
    }
}
