/*
 * Routes each app start: while the "FIRST_RUN" preference is missing or true it opens
 * WelcomeActivity, otherwise MainActivity, then finishes itself so it stays out of the back stack.
 */
package com.jalriza.mp3.video.play.free.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LauncherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FIRST_RUN", true)) {
            intent = new Intent(getApplicationContext(), WelcomeActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
