/*
 * Converts between millisecond times, progress percentages and display units for playback and
 * layout code.
 */
package com.jalriza.mp3.video.play.free.utils;

import android.content.res.Resources;

public class ConvertUtils {

    /**
     * Formats milliseconds as [h:]m:ss, with minutes left unpadded: 3723000 gives "1:2:03" and
     * 65000 gives "1:05".
     */
    public static String formatDuration(long duration) {
        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000L);
        String output = "";
        if (hours > 0) {
            output = hours + ":";
        }
        output += minutes + ":";
        if (seconds < 10) {
            output += "0" + seconds;
        } else {
            output += "" + seconds;
        }
        return output;
    }

    public static int calculatePercent(long position, long duration) {
        Double percentProgress = 0.0;
        // Both values are cut to whole seconds first. A duration under 1000 makes maxProgress 0,
        // so the double division gives NaN or Infinity, which intValue turns into 0 or
        // Integer.MAX_VALUE.
        int currentProgress = (int) (position / 1000);
        int maxProgress = (int) (duration / 1000);
        percentProgress = ((double) currentProgress / (double) maxProgress) * 100;
        return percentProgress.intValue();
    }

    public static int calculateSeekPosition(int percent, int duration) {
        int position;
        // Dividing by 1000 first drops the sub-second part: percent 50 with duration 125500 gives
        // 125 × 0.5 = 62.5, truncated to 62, then 62000.
        position = (int) (duration / 1000 * ((double) percent / (double) 100));
        position = position * 1000;
        return position;
    }

    public static float dpToPx(Resources res, float value) {
        float scale = res.getDisplayMetrics().density;
        // The added 0.5f makes a later cast to int round to the nearest pixel instead of
        // truncating.
        return value * scale + 0.5f;
    }
    public static float spToPx(Resources res, float value) {
        return value * res.getDisplayMetrics().scaledDensity;
    }
}
