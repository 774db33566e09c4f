/*
 * Pins the timing of ClickActionListener on a plain View. A single tap is reported as primary only
 * after a delay. Two taps within that delay are reported once as secondary, with no primary. The
 * looper clock is advanced by hand to pass the delay.
 */
package com.talrivel.music.abb.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClickActionListenerTest {
    private int primary;
    private int secondary;

    @Test
    public void tapIsPrimaryAndDoubleTapIsSecondary() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new ClickActionListener() {
            @Override
            public void onPrimaryClick(View v) {
                primary++;
            }

            @Override
            public void onSecondaryClick(View v) {
                secondary++;
            }
        });

        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after idle() the primary call is still pending; only advancing the clock by a
        // second delivers it.
        assertEquals(0, primary);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, primary);
        assertEquals(0, secondary);

        view.performClick();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The two quick taps add one secondary and no primary, so primary stays at 1 from the
        // first tap.
        assertEquals(1, primary);
        assertEquals(1, secondary);
    }
}
