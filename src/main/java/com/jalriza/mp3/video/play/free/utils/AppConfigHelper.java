/*
 * Fetches a remote JSON configuration, stores it through Config.save, and keeps ad-frequency
 * counters in the default SharedPreferences. loadConfig blocks the screen with a progress dialog
 * and lets the user retry on failure, while refreshConfig updates the stored config silently. The
 * three ad checks read their thresholds from the stored Config and advance persistent counters.
 * Showing either regular interstitial also resets the start-interstitial counter. Error reports
 * are posted with the stored token and the installed app version.
 */
package com.jalriza.mp3.video.play.free.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.models.Config;

import cz.msebera.android.httpclient.Header;

public class AppConfigHelper {

    /**
     * Fire-and-forget POST: both response callbacks are empty, so the caller never learns whether
     * the report arrived.
     */
    public static void sendErrorReport(String message, String json, final Context context) {
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        params.put("token", getToken(context));
        params.put("message", message);
        params.put("response", json);
        params.put("app", "YOUR_APP_ID");
        try {
            // If the package lookup fails, the version field is left out and the report is still
            // sent.
            params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String url = "https://config-host.example/canlitv/error.php";
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Falls back to an empty string when nothing is stored under CurrentToken; this class never
     * writes that key.
     */
    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("CurrentToken", "");
    }

    /**
     * Needs a Context that can host dialogs, since it shows a ProgressDialog and AlertDialogs. The
     * callback runs after a successful parse, or after a network failure once a config has been
     * stored before.
     */
    public static void loadConfig(final Context context, final ConfigCallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "http://config-host.example/canlitv/config.php?app=YOUR_CONFIG_APP_ID";
        final ProgressDialog progressDialog = new ProgressDialog(context);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.setMessage(context.getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Config config = Config.fromJSON(json);
                if (config != null) {
                    config.save(context);
                    // Clearing is_first_run records that a config is stored, which later lets
                    // onFailure continue with that config instead of blocking.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_first_run", false).commit();
                    callback.onSuccess();
                    progressDialog.dismiss();

                } else {
                    // Parse failure: the callback is not called; the only way forward is the retry
                    // button, which reruns the whole load.
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.error_connecting_to_server)).setMessage(context.getString(R.string.parsing_error)).setPositiveButton(context.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadConfig(context, callback);
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dismissal is wrapped in try/catch so a dialog whose window is already gone
                // cannot crash the failure handler.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {}
                // Before any config has been stored there is nothing to fall back on, so the user
                // must retry; afterwards the app proceeds with the stored config.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_run", true)) {
                    builder.setTitle(context.getString(R.string.error_networking_title)).setMessage(context.getString(R.string.error_networking)).setPositiveButton(context.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadConfig(context, callback);
                        }
                    });
                    builder.show();
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Silent variant of loadConfig with no dialogs and no callback; failures are ignored, so the
     * stored config is replaced only when a response parses.
     */
    public static void refreshConfig(final Context context) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String url = "http://config-host.example/canlitv/config.php?app=YOUR_CONFIG_APP_ID";
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Config config = Config.fromJSON(json);
                if (config != null) {
                    config.save(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Returns -1 when unset, and value 2 marks the special user type; this class never writes
     * userType.
     */
    public static int getUserType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("userType", -1);
    }

    public static boolean isSpecialUser(Context context) {
        return getUserType(context) == 2;
    }

    public static void setAdsCounter(int counter, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the next get call already sees the new value.
        prefs.edit().putInt("ADS_COUNTER", counter).commit();
    }

    public static int getAdsCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 1, so the first check counts as the first view.
        return prefs.getInt("ADS_COUNTER", 1);
    }

    public static void setAdsCounter2(int counter, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("ADS_COUNTER2", counter).commit();
    }

    public static int getAdsCounter2(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("ADS_COUNTER2", 1);
    }

    public static void setAdsCounter3(int counter, Context context) {
        // Logs each new value at error level.
        Log.e("ADS3 cnt", String.valueOf(counter));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("ADS_COUNTER3", counter).commit();
    }

    public static int getAdsCounter3(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("ADS_COUNTER3", 1);
    }

    /**
     * The counter cycles from 1 up to viewCount, so this returns true on every viewCount-th call.
     * Example with viewCount 3: counter 1 becomes 2 (false), 2 becomes 3 (false), then 3 resets to
     * 1 (true). A viewCount of 0 or less makes every call return true. Returning true also resets
     * ADS_COUNTER3, which holds back the start interstitial.
     */
    public static boolean shouldShowInterstitialAd(Context context) {
        Config config = Config.fromSP(context);
        int adsCounter = getAdsCounter(context);
        if (adsCounter >= config.getInterstitialAd().getViewCount()) {
            setAdsCounter(1, context);
            setAdsCounter3(1, context);
            return true;
        } else {
            if (adsCounter < config.getInterstitialAd().getViewCount()) {
                setAdsCounter(adsCounter + 1, context);
            }
            return false;
        }
    }

    /**
     * Same cycle as shouldShowInterstitialAd, but uses ADS_COUNTER2 and the click threshold; it
     * too resets ADS_COUNTER3 when it returns true.
     */
    public static boolean shouldShowInterstitialAdClick(Context context) {
        Config config = Config.fromSP(context);
        int adsCounter = getAdsCounter2(context);
        if (adsCounter >= config.getInterstitialAdClick().getViewCount()) {
            setAdsCounter2(1, context);
            setAdsCounter3(1, context);
            return true;
        } else {
            if (adsCounter < config.getInterstitialAdClick().getViewCount()) {
                setAdsCounter2(adsCounter + 1, context);
            }
            return false;
        }
    }

    /**
     * Advances only ADS_COUNTER3, which the two other checks reset to 1 whenever they return true.
     */
    public static boolean shouldShowStartInterstitialAd(Context context) {
        Config config = Config.fromSP(context);
        int adsCounter = getAdsCounter3(context);
        if (adsCounter >= config.getStartInterstitialAd().getViewCount()) {
            setAdsCounter3(1, context);
            return true;
        } else {
            if (adsCounter < config.getStartInterstitialAd().getViewCount()) {
                setAdsCounter3(adsCounter + 1, context);
            }
            return false;
        }
    }


    /**
     * Called by loadConfig once the app can proceed; it is never called on the parse-error path.
     */
    public static abstract class ConfigCallback {
        public abstract void onSuccess();
    }
}
