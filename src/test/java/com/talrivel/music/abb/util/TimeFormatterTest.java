/*
 * Checks TimeFormatter.format on seconds. 75 is 1:15, and 3725 is 3600+120+5, so hours appear and
 * minutes are padded to two digits.
 */
package com.talrivel.music.abb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:15", TimeFormatter.format(75));
        assertEquals("1:02:05", TimeFormatter.format(3725));
    }
}
