package com.jalriza.mp3.video.play.free.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base for screens that follow the in-app language; it is not an activity that is launched
 * directly.
 */
@SuppressLint("Registered")
public class LocalizedActivity extends AppCompatActivity {

    // Applies the saved language to the resources before the activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("changeLanguage", "default");

        // On first use it takes the device locale's language code (such as "ru") and stores it, so
        // later screens do not recheck the device.
        if (lang.equals("default")) {
            lang = getResources().getConfiguration().locale.getLanguage();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("changeLanguage", lang).apply();
        }

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        // A new Configuration replaces the existing resource configuration; only the locale is set
        // in it.
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Runs after the locale update so that views inflated by subclasses already use the chosen
        // language's resources.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the Calligraphy library can apply its fonts to views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
