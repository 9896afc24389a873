/*
 * First-run setup screen. It animates a welcome line, reveals a row of language choices, and after
 * a choice shows a next button leading to MainActivity. A choice stores its code under
 * "changeLanguage", the key LocalizedActivity reads in onCreate, so later screens open in that
 * language; this screen is never recreated and keeps the language it started with. The next button
 * asks for storage permission on Android 6.0 and later and goes straight on for older versions.
 * openMainActivity clears "FIRST_RUN" and re-registers stored files in the background while
 * MainActivity starts at once.
 */
package com.jalriza.mp3.video.play.free.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nineoldandroids.animation.Animator;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;
import com.jalriza.mp3.video.play.free.utils.DownloadedFileUtils;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends LocalizedActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which Android enforces by throwing once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        getSupportActionBar().hide();

        TextView welcomeText = (TextView) findViewById(R.id.welcome_textview);
        // Fills the welcome string's placeholder with the app name.
        welcomeText.setText(getString(R.string.welcome, getString(R.string.app_name)));

        // The welcome line fades up over 2.5 s. When that ends, it fades out and the language row
        // is made visible.
        YoYo.with(Techniques.FadeInUp)
                .duration(2500L)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        YoYo.with(Techniques.FadeOut).playOn(findViewById(R.id.welcome_textview));
                        findViewById(R.id.language_selector_layout).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                }).playOn(findViewById(R.id.welcome_textview));

        // The 2.5 s delay makes the row's fade-in start about when the welcome animation ends and
        // the row becomes visible.
        YoYo.with(Techniques.FadeInUp)
                .duration(2500L)
                .delay(2500L)
                .playOn(findViewById(R.id.language_selector_layout));

        // All seven selectors share onClick below, which is also what makes the next button
        // visible.
        findViewById(R.id.selector_uk).setOnClickListener(this);
        findViewById(R.id.selector_ru).setOnClickListener(this);
        findViewById(R.id.selector_esp).setOnClickListener(this);
        findViewById(R.id.selector_tr).setOnClickListener(this);
        findViewById(R.id.selector_it).setOnClickListener(this);
        findViewById(R.id.selector_fr).setOnClickListener(this);
        findViewById(R.id.selector_de).setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_next);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permissions exist from API 23 (M). Below that, install-time grants
                // apply, so the screen moves on directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                } else {
                    openMainActivity();
                }
            }
        });
    }

    private void requestStoragePermission() {
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // Both read and write must be granted to skip the request.
        if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED) {
            openMainActivity();
        } else {

            // Dexter asks for both permissions together and reports once, in onPermissionsChecked.
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The system no longer prompts for a permanently denied permission, so
                            // the dialog's Go button opens this app's details page in system
                            // settings, built from the package name.
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                new AlertDialog.Builder(WelcomeActivity.this)
                                        .setTitle(getString(R.string.read_write_permission))
                                        .setMessage(getString(R.string.go_to_permissions_settings))
                                        .setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                startActivity(intent);
                                            }
                                        }).show();

                            } else if (report.areAllPermissionsGranted()) {
                                // Continues only when report.areAllPermissionsGranted() holds;
                                // any other result leaves the user on this screen to try again.
                                openMainActivity();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(WelcomeActivity.this);
                            alert.setTitle(getString(R.string.read_write_permission));
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alert.setMessage(getString(R.string.permission_explanation));
                            alert.show();
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * The background task and the navigation are not sequenced: MainActivity starts and this
     * screen finishes right after execute, while the preference write and file restore may still
     * be running.
     */
    private void openMainActivity() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return restoreFiles(params);
            }

            protected Boolean restoreFiles(Void... params) {
                // Clearing FIRST_RUN makes LauncherActivity open MainActivity on later launches.
                // It is applied before the restore, so it is written even if restoring throws.
                preferences.edit().putBoolean("FIRST_RUN", false).apply();
                return restoreDownloadedFiles();
            }

            @Override
            protected void onPostExecute(Boolean restored) {
                showRestoredMessage(restored);
            }

            // Runs on the main thread after the background work. The toast appears only when
            // restoreDownloadedFiles found at least one file.
            protected void showRestoredMessage(Boolean restored) {
                super.onPostExecute(restored);
                if (restored) {
                    Toast.makeText(WelcomeActivity.this, getString(R.string.restoring_files), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // Re-registers files already present on storage; returns true if any were found
    private boolean restoreDownloadedFiles() {
        boolean restored = false;
        ExistingFileChecker fileChecker = new ExistingFileChecker(this);
        ArrayList<DownloadedFile> downloadedFiles = new DownloadedFileUtils().getDownloadedFiles();
        if (!downloadedFiles.isEmpty()) {
            restored = true;
            // Each file is saved with "Restored-" plus its list position, so three files become
            // Restored-0, Restored-1 and Restored-2. The count restarts at 0 on each call, and an
            // empty list saves nothing and returns false.
            int i = 0;
            for (DownloadedFile file : downloadedFiles) {
                file.setYoutubeID("Restored-" + i);
                fileChecker.save(file);
                i++;
            }
        }
        return restored;
    }

    @Override
    public void onClick(View v) {
        // Clears the highlight from all seven selectors so only the tapped one stays marked.
        findViewById(R.id.selector_uk).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_ru).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_esp).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_tr).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_de).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_it).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.selector_fr).setBackgroundColor(Color.TRANSPARENT);
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.selectorHighlight));

        // Starts at "en", so a view id not matched by the switch still stores English.
        String language = "en";
        switch (v.getId()) {
            case R.id.selector_uk:
                language = "en";
                break;
            case R.id.selector_ru:
                language = "ru";
                break;
            case R.id.selector_esp:
                language = "es";
                break;
            case R.id.selector_tr:
                language = "tr";
                break;
            case R.id.selector_de:
                language = "de";
                break;
            case R.id.selector_it:
                language = "it";
                break;
            case R.id.selector_fr:
                language = "fr";
                break;
        }

        // apply() writes in the background. The code takes effect when the next LocalizedActivity
        // subclass runs onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("changeLanguage", language).apply();

        // The next button appears only after a choice, and it bounces in again on every later tap.
        findViewById(R.id.fab_next).setVisibility(View.VISIBLE);
        YoYo.with(Techniques.BounceInRight)
                .duration(1000L)
                .playOn(findViewById(R.id.fab_next));
    }
}
