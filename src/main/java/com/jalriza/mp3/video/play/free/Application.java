package com.jalriza.mp3.video.play.free;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker of the app.
 */
public class Application extends android.app.Application {

    private Tracker tracker;

    /**
     * Made on first use with the id of the analytics_tracking_id string.
     */
    public synchronized Tracker getTracker() {
        // The lock keeps two first calls on different threads from each making a tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
        }
        return tracker;
    }
}
