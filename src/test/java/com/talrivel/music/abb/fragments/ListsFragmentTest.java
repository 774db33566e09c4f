/*
 * Shows that ListsFragment builds its rows from the nav items in AppState's config response.
 * Tapping a row hands that item's title and key to the Broadcaster sink. The config and the sink
 * are static state: they are set before the fragment is attached and reset in tearDown.
 */
package com.talrivel.music.abb.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.events.Broadcaster;
import com.talrivel.music.abb.extractor.model.config.MenuConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListsFragmentTest {

    @After
    public void tearDown() {
        // Clearing both statics keeps the sink and the config from leaking into later tests in the
        // same process.
        Broadcaster.setSink(null);
        AppState.getInstance().response = null;
    }

    @Test
    public void tapSendsTheItemsTitleAndKey() {
        ConfigResponse config = new ConfigResponse();
        config.menu = new MenuConfig();
        // Two items, so a tap on index 1 can be told apart from a tap on the first row.
        config.menu.navItems = Arrays.asList(navItem("Top", "top"), navItem("Chill", "chill"));
        AppState.getInstance().response = config;
        List<String> sent = new ArrayList<>();
        // Only displayTitledMessage is recorded, as "title/key", so any other kind of message
        // leaves sent unchanged.
        Broadcaster.setSink(new Broadcaster.MessageSink() {
            @Override
            public void displayMessage(String message) {
            }

            @Override
            public void displayTitledMessage(String title, String key) {
                sent.add(title + "/" + key);
            }

            @Override
            public void dismiss() {
            }
        });

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ListsFragment fragment = new ListsFragment();
        // commitNow attaches the fragment synchronously, so getView is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's root view is cast straight to the RecyclerView.
        RecyclerView list = (RecyclerView) fragment.getView();
        // Measuring and laying out at 480 by 800 makes the RecyclerView create its child rows;
        // without this, getChildAt(1) would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).performClick();
        // Drains the main looper so that a click handler which posts its work has run before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message is expected, for the second item only.
        assertEquals(Arrays.asList("Chill/chill"), sent);
    }

    private static MenuConfig.NavItem navItem(String title, String key) {
        MenuConfig.NavItem item = new MenuConfig.NavItem(title);
        item.key = key;
        return item;
    }
}
