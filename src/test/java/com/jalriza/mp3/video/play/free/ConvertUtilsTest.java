/*
 * Checks ConvertUtils' millisecond arithmetic (durations as m:ss, play percent and seek
 * positions), each truncated to whole seconds.
 */
package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.assertEquals;

import com.jalriza.mp3.video.play.free.utils.ConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertUtilsTest {

    @Test
    public void durationWithoutHoursPadsSecondsOnly() {
        assertEquals("1:05", ConvertUtils.formatDuration(65000));
        assertEquals("0:00", ConvertUtils.formatDuration(999));
    }

    @Test
    public void percentCountsWholeSeconds() {
        // 30000 of 120000 ms is 30 of 120 whole seconds, giving 25. 999 ms is 0 whole seconds,
        // giving 0.
        assertEquals(25, ConvertUtils.calculatePercent(30000, 120000));
        assertEquals(0, ConvertUtils.calculatePercent(999, 120000));
    }

    @Test
    public void seekPositionIsWholeSecondsInMillis() {
        // 125500 ms truncates to 125 s, and 50% of that is 62.5, truncated to 62 s, which gives
        // 62000 ms.
        assertEquals(62000, ConvertUtils.calculateSeekPosition(50, 125500));
        assertEquals(0, ConvertUtils.calculateSeekPosition(0, 125500));
    }
}
