/*
 * Checks for an update 100 ms after start and then every hour, compares the advertised version
 * with the installed versionName, and shows a non-cancelable dialog that opens the update's site.
 * All scheduling goes through one Handler. stop removes pending runs and closes any open dialog.
 * The Context must be able to show dialogs and start activities.
 */
package com.jalriza.mp3.video.play.free.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.models.Update;

import cz.msebera.android.httpclient.Header;

public class UpdateChecker {


    /**
     * Bound to the Looper of the thread that builds this object, so construction must happen on a
     * thread with a Looper, normally the main thread where dialogs can be shown.
     */
    private Handler handler = new Handler();

    /**
     * Reschedules itself after each run, 3,600,000 ms later; the request is asynchronous, so the
     * next run does not wait for its response.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            checkForUpdate();
            handler.postDelayed(this, 1000 * 60 * 60);
        }
    };
    /**
     * Holds the dialog currently shown, so a newer result can replace it and stop can close it.
     */
    private SweetAlertDialog dialog;
    private Context context;

    public UpdateChecker(Context context) {

        this.context = context;
    }

    public void start() {
        // Each call queues another self-repeating chain, so start should run once between stops.
        handler.postDelayed(updateRunnable, 100);
    }

    public void stop() {
        handler.removeCallbacks(updateRunnable);
        // Passing null also clears every other callback or message posted to this handler.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Always returns false; the actual result is handled in the asynchronous callbacks.
     */
    private boolean checkForUpdate() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(ApiUrls.getUpdateUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    String json = new String(responseBody);
                    Update update = Update.parseJSON(json);
                    if (isUpdateNeeded(update)) {
                        showUpdateDialog(update);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Shows the status code and body in a toast only when the server sent a body;
                // other failures pass silently.
                if (responseBody != null) {
                    Toast.makeText(context, "Fail " + statusCode
                            + " " + new String(responseBody), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return false;
    }

    private void showUpdateDialog(final Update update) {
        // Closes the earlier dialog so hourly checks do not stack dialogs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(R.string.update_available))
                .setContentText(context.getString(R.string.update_description) + " " + update.getText())
                .setConfirmText(context.getString(R.string.download_update))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {


                        // ActivityNotFoundException is thrown when no app can handle the site URI;
                        // the dialog is closed on both paths.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(update.getSite()));
                            context.startActivity(intent);
                            sDialog.dismissWithAnimation();

                        } catch (ActivityNotFoundException e) {
                            sDialog.dismissWithAnimation();
                            Toast.makeText(context,
                                    "Google Play Market is not installed", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean isUpdateNeeded(Update update) {
        if (update != null) {
            String versionName = "0";
            try {
                PackageInfo pInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                // Any mismatch with the installed versionName counts, not only a newer version:
                // "1.2" against an installed "1.3" still prompts. Updates marked as test never
                // prompt, and a null update, such as an unparsable response, returns false.
                if (!update.getVersion().equals(versionName) && !update.isTest()) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
