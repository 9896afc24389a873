/*
 * Shows the activity_playstore_checker layout and nothing else; it holds no logic, state or
 * navigation of its own.
 */
package com.jalriza.mp3.video.play.free.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalriza.mp3.video.play.free.R;

public class PlaystoreChecker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playstore_checker);
    }
}
