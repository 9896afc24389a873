/*
 * Turns a searched item into a downloaded audio or video file by showing a two-row format list in
 * the activity's bottom sheet, chaining asynchronous HTTP requests to conversion services until a
 * direct file URL is known, and handing that URL to the Android DownloadManager. Audio first asks
 * the cache endpoint built by ApiUrls, falls back to the multi-step converter web service
 * (validate, process, poll status, fetch filename, scrape success page), and from there may fall
 * back to a long-timeout conversion request; video always goes through the converter web service.
 * Each step reports to the caller through DownloadCallback, and the step that resolves the URL
 * writes selectedStream just before calling startDownload, which also reads the overwrite flag. A
 * background thread then polls the DownloadManager row and posts progress, failure or completion
 * to the main thread, stopping when the volatile downloading flag is cleared.
 */
package com.jalriza.mp3.video.play.free.download;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.adapter.FormatOptionsAdapter;
import com.jalriza.mp3.video.play.free.adapter.VideoFormatAdapter;
import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.activities.PlayVideoActivity;
import com.jalriza.mp3.video.play.free.models.Config;
import com.jalriza.mp3.video.play.free.models.ProccessDownload;
import com.jalriza.mp3.video.play.free.models.RedirectDownload;
import com.jalriza.mp3.video.play.free.models.SearchedItem;
import com.jalriza.mp3.video.play.free.models.ServiceData;
import com.jalriza.mp3.video.play.free.models.YoutubeStream;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;
import com.jalriza.mp3.video.play.free.utils.ApiUrls;
import com.jalriza.mp3.video.play.free.utils.AppConfigHelper;
import com.jalriza.mp3.video.play.free.utils.DonutProgress;
import com.jalriza.mp3.video.play.free.utils.DownloadedFileUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * One instance serves one SearchedItem; its fields carry state between the asynchronous HTTP
 * callbacks, so the chosen stream, the overwrite choice and the download subfolder must be read in
 * the same controller that set them.
 */
public class DownloadController {

    /**
     * Supplies the views looked up by ID (format list, play button, progress bar), the bottom
     * sheet behavior, the download-enabled switch and the Context for toasts, dialogs and activity
     * launches.
     */
    private MainActivity activity;
    private Resources resources;
    /**
     * Its video ID builds every request URL, and startDownload writes the full file path, the
     * download ID and the progress percent back onto it.
     */
    private SearchedItem searchedItem;
    private DownloadManager downloadManager;
    private DownloadCallback listener;
    /**
     * Written by runnables on the main thread and read by the polling thread's loop condition,
     * hence volatile; the loop keeps querying while it is true.
     */
    private volatile boolean downloading;
    /**
     * Never null after construction, because the constructor creates a standalone DonutProgress
     * when none is passed, so the posted progress updates need no null checks.
     */
    private DonutProgress progressView;
    /**
     * Set only by the overwrite dialog; while true, startDownload deletes a file with the same
     * name before enqueueing, and it stays true for later downloads until the "no" button is
     * pressed.
     */
    private boolean overwrite = false;
    /**
     * First holds the placeholder row the user clicked, then is replaced by whichever network step
     * learns the real file URL; startDownload and buildFileName read its URL and extension.
     */
    private YoutubeStream selectedStream;
    /**
     * Set in startDownload from the stream extension just before deleteExistingFile reads it, so
     * that deletion looks in the same subfolder the new file will use.
     */
    private String downloadSubDir;

    /**
     * Receives every outcome of the conversion and download chain; the controller calls it from
     * HTTP response handlers and from runnables posted to the main looper.
     */
    public interface DownloadCallback {

        /**
         * Called with false when a conversion request starts, and with the play flag when an mp4
         * validation begins.
         */
        void setLoading(boolean flag);

        /**
         * Receives a localized message, or an empty string when the download row can no longer be
         * found.
         */
        void showError(String message);

        /**
         * Called only with false in this class, each time a conversion step ends, whether it ends
         * in a URL, an abort or a fallback.
         */
        void setConverting(boolean flag);

        /**
         * Fires only when the polled percent differs from the percent already stored on the item,
         * so identical readings do not repeat it.
         */
        void onProgressChanged();

        /**
         * Fires at most once per download, because the success branch clears the downloading flag
         * before calling it.
         */
        void onDownloadFinished(SearchedItem item, YoutubeStream stream);

        /**
         * Fires right after enqueueing, when the item already carries its download ID and full
         * path.
         */
        void onItemUpdated(SearchedItem item);

        /**
         * Fires after a "too big" error, when the audio conversion cannot continue.
         */
        void onConversionAborted();
    }

    /**
     * A null progress view is replaced with a new standalone DonutProgress so later updates always
     * have a target; resources are cached once for all string lookups.
     */
    public DownloadController(MainActivity activity, SearchedItem item, DownloadManager manager, DonutProgress progressView, DownloadCallback listener) {
        this.activity = activity;
        this.searchedItem = item;
        this.downloadManager = manager;
        this.progressView = progressView == null ? new DonutProgress(activity) : progressView;
        this.listener = listener;
        this.resources = activity.getResources();
    }

    /**
     * Forwards to showFormatList; the interstitial is not shown here but only later, on a row
     * click, when the configuration asks for a click ad.
     */
    public void showFormatsAfterAd(InterstitialAd mInterstitialAd) {
        showFormatList(mInterstitialAd);
    }


    /**
     * Show formats of video mp3 / mp4 as a list
     */
    private void showFormatList(InterstitialAd mInterstitialAd) {
        //hide progress
        setProgressVisible(false);
        // The same list view serves both the real format menu and the alternative menu, depending
        // on the download switch below.
        ListView formatList = (ListView) activity.findViewById(R.id.listview_select_filetype);
        // Both entries are placeholders with empty URLs; the real URL arrives later from a
        // conversion service and replaces selectedStream.
        ArrayList<YoutubeStream> streams = new ArrayList<>();
        //create YoutubeStream DOWNLOADS
        YoutubeStream mp3 = new YoutubeStream(resources.getString(R.string.save_as) + resources.getString(R.string.music_mp3), "mp3", "");
        mp3.setTitle(searchedItem.getTitle());

        YoutubeStream mp4 = new YoutubeStream(resources.getString(R.string.save_as) + resources.getString(R.string.video_mp4), "mp4", "");
        mp4.setTitle(searchedItem.getTitle());

        // Order matters: every click handler treats position 0 as the mp3 row and any other
        // position as mp4.
        streams.add(mp3);
        streams.add(mp4);

        final VideoFormatAdapter adapter = new VideoFormatAdapter(activity, R.layout.item_video_format, streams);

        // With downloads disabled, the list shows the play, copy and share options from
        // showFakeMenu instead, and the bottom sheet play button is not wired here.
        if (activity.isDownloadEnabled()) {
            formatList.setAdapter(adapter);
            //click item
            formatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /** Getting the object from the ListView row click event*/
                    selectedStream = adapter.getItem(position);

                    // ExistingFileChecker decides from the video ID and extension whether this
                    // item was already saved; if so the user is asked before anything is
                    // requested.
                    ExistingFileChecker existingFileChecker = new ExistingFileChecker(activity);
                    if (existingFileChecker.exists(searchedItem.getVideoID(), selectedStream.getExtension())) {
                        showOverwriteDialog(position);
                    } else {
                        // Config is read from shared preferences on every click, so a changed ad
                        // setting applies to the next click.
                        Config config = Config.fromSP(activity);
                        // With the click ad active and allowed by AppConfigHelper, a loaded AdMob
                        // interstitial is shown and this click starts no conversion; when AdMob is
                        // not chosen or no ad is loaded, the click proceeds exactly as in the
                        // no-ad branch.
                        if (config.getInterstitialAdClick().isActive() && AppConfigHelper.shouldShowInterstitialAdClick(activity)) {
                            if (config.isAdmob() && mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else {
                                // The sheet is hidden before the asynchronous request starts, so
                                // the user sees the loading and conversion feedback instead of the
                                // menu.
                                activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                /** Only first option is for audio files */
                                if (position == 0) {
                                    // Audio starts with the cache endpoint; the converter web
                                    // service is used only as its fallback.
                                    requestMidYoutubeMp3();
                                } else {
                                    // play is false here, so fetchSuccessPage downloads the
                                    // resolved mp4 instead of opening the player.
                                    validateConversion("mp4", false);
                                }
                            }
                        } else {
                            // Same dispatch as the ad branch above, used when no click ad applies.
                            activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            /** Only first option is for audio files */
                            if (position == 0) {
                                requestMidYoutubeMp3();
                            } else {
                                validateConversion("mp4", false);
                            }
                        }
                    }
                }
            });

            // The play button always resolves an mp4 with play set to true, so fetchSuccessPage
            // opens PlayVideoActivity with the link and nothing is downloaded.
            activity.findViewById(R.id.bottomsheet_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    validateConversion("mp4", true);
                }
            });
        } else {
            showFakeMenu(formatList, streams);
        }
    }

    /**
     * position is the clicked row, 0 for audio; the dialog cannot be dismissed by tapping outside,
     * so the user must answer yes or no.
     */
    private void showOverwriteDialog(int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        // The message names the extension of selectedStream, which the row click set just before
        // this call.
        dialogBuilder.setMessage(resources.getString(R.string.already_downloaded) + " " + selectedStream.getExtension() + " . " + resources.getString(R.string.overwrite));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is consumed later in startDownload, after the conversion chain
                // finishes, not here.
                overwrite = true;
                // Only first option is for audio files
                if (position == 0) {
                    requestMidYoutubeMp3();
                } else {
                    validateConversion("mp4", false);
                }
                // Hiding the sheet after starting the request is harmless because the request only
                // returns through its asynchronous callback.
                activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        dialogBuilder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining resets the flag and only hides the sheet; no request is made.
                overwrite = false;
                activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        dialogBuilder.show();
    }

    /**
     * Row positions map to actions: 0 plays the video as mp4, 1 copies a watch link to the
     * clipboard, and 2 shares a text message; any other position does nothing. Labels come from
     * the fake_menu string array rather than from the streams.
     */
    private void showFakeMenu(ListView formatList, final ArrayList<YoutubeStream> streams) {
        FormatOptionsAdapter listAdapter = new FormatOptionsAdapter(activity, R.layout.fake_item, streams, resources.getStringArray(R.array.fake_menu));
        formatList.setAdapter(listAdapter);
        //click item
        formatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        /** Getting the selected object from the ListView row click event*/
                        validateConversion("mp4", true);
                        break;
                    case 1:
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        String link = "http://youtube.com/watch?v=" + searchedItem.getVideoID();
                        ClipData clip = ClipData.newPlainText(resources.getString(R.string.app_name), link);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity,
                                link + " " + activity.getString(R.string.copied),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // The share text joins the listening_to string, the item title, in_app
                        // formatted with the app name, and see_website, separated by spaces and a
                        // period.
                        String shareText = activity.getString(R.string.listening_to) + " " + searchedItem.getTitle() + " " +
                                activity.getString(R.string.in_app, activity.getString(R.string.app_name)) + ". " +
                                activity.getString(R.string.see_website);
                        String shareSub = activity.getString(R.string.website);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                        shareIntent.setType("text/plain");
                        // The intent is started directly, without a chooser, and only the text and
                        // subject extras are set.
                        activity.startActivity(shareIntent);
                        break;
                }
            }
        });
    }

    /**
     * Request a MP3 conversion from MIDYOUTUBE.COM
     */
    public void requestMidYoutubeMp3() {
        // Asks the cache endpoint for a ready mp3 with a 60-second timeout. A JSON reply with
        // status "ok" downloads the URL from its "mp3" field; a non-ok reply whose "from" is
        // "longDuration" aborts as too big; any other non-ok reply falls back to
        // validateConversion for mp3. Because "from" is read before the status test, a reply
        // lacking it lands in the JSON error branch even when status is "ok".
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000);
        client.get(ApiUrls.buildCacheUrl(searchedItem.getVideoID()), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Clears the loading state as soon as the request is sent.
                listener.setLoading(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // The body is decoded with the platform default charset before JSON parsing.
                    String body = new String(response);
                    JSONObject jsonResult = new JSONObject(body);
                    String status = jsonResult.getString("status");
                    String from = jsonResult.getString("from");
                    if ("ok".equals(status)) {
                        listener.setConverting(false);
                        Toast.makeText(activity, resources.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
                        // The stream name and extension are fixed; only the URL comes from the
                        // response, and the item title is copied so the stream carries a title.
                        selectedStream = new YoutubeStream("mp3 music", "mp3", jsonResult.getString("mp3"));
                        selectedStream.setTitle(searchedItem.getTitle());
                        startDownload();
                    } else {
                        if ("longDuration".equals(from)) {
                            listener.setConverting(false);
                            AppConfigHelper.sendErrorReport("This file is too big for conversion", new String(response), activity);

                            listener.showError(resources.getString(R.string.too_big_file));
                            // Called after the error so the caller can reset its conversion state.
                            listener.onConversionAborted();
                        } else {
                            // Use BACKUP
                            validateConversion("mp3", false);
                        }
                    }
                } catch (JSONException je) {
                    // A malformed reply is reported with its raw body and shown as a parsing
                    // error; unlike the non-ok branch, no fallback is tried.
                    if (response != null) {
                        AppConfigHelper.sendErrorReport("Error from midyoutube, Change download source.", new String(response), activity);
                    } else {
                        AppConfigHelper.sendErrorReport("Error from midyoutube, Change download source.", "Response null", activity);
                    }
                    listener.showError(resources.getString(R.string.parsing_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // Network or HTTP failures only show an error, with no report and no fallback.
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * First step of the converter web service: posts function "validate" with fixed default
     * arguments for the watch URL and extension. When both id_process and serverId come back as
     * "-1", the conversion already exists and its dPageId goes straight to fetchSuccessPage;
     * otherwise the returned identifiers start processConversion.
     */
    public void validateConversion(final String extension, final boolean play) {

        if (extension.equals("mp4")) {
            // Only the mp4 path changes the loading state here, using play, so the caller can show
            // loading while a video to be played is resolved.
            listener.setLoading(play);
        }
        // The mp3 path shows converting_the_mp3 and the mp4 path shows please_wait.
        Toast.makeText(activity, extension.equals("mp3") ? R.string.converting_the_mp3 : R.string.please_wait, Toast.LENGTH_SHORT).show();
        // This watch URL is sent as urlEntryUser in this and every later converter step.
        final String url = "http://www.youtube.com/watch?v=" + searchedItem.getVideoID();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("function", "validate");
        rp.put("args[dummy]", "1");
        rp.put("args[urlEntryUser]", url);
        rp.put("args[fromConvert]", "urlconverter");
        rp.put("args[requestExt]", extension);
        rp.put("args[nbRetry]", "0");
        rp.put("args[videoResolution]", "-1");
        rp.put("args[audioBitrate]", "0");
        rp.put("args[audioFrequency]", "0");
        rp.put("args[channel]", "stereo");
        rp.put("args[volume]", "0");
        rp.put("args[startFrom]", "-1");
        rp.put("args[endTo]", "-1");
        rp.put("args[custom_resx]", "-1");
        rp.put("args[custom_resy]", "-1");
        rp.put("args[advSettings]", "false");
        rp.put("args[aspectRatio]", "-1");
        client.post("https://www3.onlinevideoconverter.com/webservice", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Gson gson = new Gson();

                try {
                    String json = new String(response);
                    ServiceData r = gson.fromJson(json, ServiceData.class);
                    // Both values must be "-1" for the shortcut; a "-1" in only one of them still
                    // goes to processConversion.
                    if (r.getResult().getId_process().equals("-1") && r.getResult().getServerId().equals("-1")) {
                        fetchSuccessPage(extension, r.getResult().getDPageId(), play);
                    } else {
                        // Every occurrence of "m:" is removed from the key hash, for example
                        // "m:ab12" becomes "ab12", before it is sent back.
                        processConversion(extension, url, r.getResult().getTitle(), r.getResult().getServerId(), r.getResult().getKeyHash().replace("m:", ""), r.getResult().getServerUrl(), r.getResult().getId_process(), play);
                    }
                } catch (Exception e) {

                    if (extension.equals("mp3")) {
                        listener.setConverting(false);
                        requestLongMp3Conversion();
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", "Response null", activity);
                        }

                    } else {
                        String description = activity.getString(R.string.parsing_error);
                        listener.showError(description);
                        if (response != null) {
                            AppConfigHelper.sendErrorReport(description, new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport(description, "Response null", activity);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // Transport failures are not retried for either extension.
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * Second converter step: posts function "processVideo" with the identifiers from validate. A
     * dPageId of "0" means the file is not ready, so status polling starts; any other value goes
     * straight to the success page. Only JsonSyntaxException is caught here, unlike
     * validateConversion.
     */
    public void processConversion(final String extension, String url, String title, String serverId, String keyHash, String serverUrl, String idProcess, final boolean play) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("function", "processVideo");
        rp.put("args[dummy]", "1");
        rp.put("args[urlEntryUser]", url);
        rp.put("args[fromConvert]", "urlconverter");
        rp.put("args[requestExt]", extension);
        rp.put("args[serverId]", serverId);
        rp.put("args[nbRetry]", "0");
        rp.put("args[title]", title);
        rp.put("args[keyHash]", keyHash);
        rp.put("args[serverUrl]]", serverUrl);
        rp.put("args[id_process]", idProcess);
        rp.put("args[videoResolution]", "-1");
        rp.put("args[audioBitrate]", "0");
        rp.put("args[audioFrequency]", "0");
        rp.put("args[channel]", "stereo");
        rp.put("args[volume]", "0");
        rp.put("args[startFrom]", "-1");
        rp.put("args[endTo]", "-1");
        rp.put("args[custom_resx]", "-1");
        rp.put("args[custom_resy]", "-1");
        rp.put("args[advSettings]", "false");
        rp.put("args[aspectRatio]", "-1");
        client.post("https://www3.onlinevideoconverter.com/webservice", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Gson gson = new Gson();

                try {
                    String json = new String(response);
                    // The same RedirectDownload shape is used here and in fetchDownloadFilename,
                    // since both only need the page ID.
                    RedirectDownload r = gson.fromJson(json, RedirectDownload.class);
                    if (r.getResult().getDPageId().equals("0")) {
                        pollConversionStatus(extension, url, title, serverId, keyHash, serverUrl, idProcess, play);
                    } else {
                        fetchSuccessPage(extension, r.getResult().getDPageId(), play);
                    }
                } catch (JsonSyntaxException e) {
                    // Audio falls back to the long conversion request; video shows the parsing
                    // error; both report the raw body.
                    if (extension.equals("mp3")) {
                        requestLongMp3Conversion();
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", "Response null", activity);
                        }
                    } else {
                        listener.showError(activity.getString(R.string.parsing_error));
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", "Response null", activity);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * Third converter step: posts function "getStatusVideo" to the server-specific URL from
     * validate, not the main host. Status "processFileEnd" moves on to fetchDownloadFilename; any
     * other status calls this method again with the same arguments right away, so polling repeats
     * one request per response until the end status, an exception or an HTTP failure.
     */
    public void pollConversionStatus(final String extension, final String url, final String title, final String serverId, final String keyHash, final String serverUrl, final String idProcess, final boolean play) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("function", "getStatusVideo");
        rp.put("args[dummy]", "1");
        rp.put("args[urlEntryUser]", url);
        rp.put("args[fromConvert]", "urlconverter");
        rp.put("args[requestExt]", extension);
        rp.put("args[serverId]", serverId);
        rp.put("args[nbRetry]", "0");
        rp.put("args[title]", title);
        rp.put("args[keyHash]", keyHash);
        rp.put("args[serverUrl]]", serverUrl);
        rp.put("args[id_process]", idProcess);
        rp.put("args[videoResolution]", "-1");
        rp.put("args[audioBitrate]", "0");
        rp.put("args[audioFrequency]", "0");
        rp.put("args[channel]", "stereo");
        rp.put("args[volume]", "0");
        rp.put("args[startFrom]", "-1");
        rp.put("args[endTo]", "-1");
        rp.put("args[custom_resx]", "-1");
        rp.put("args[custom_resy]", "-1");
        rp.put("args[advSettings]", "false");
        rp.put("args[aspectRatio]", "-1");
        client.post(serverUrl + "/webservice", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Gson gson = new Gson();

                try {
                    String json = new String(response);
                    ProccessDownload r = gson.fromJson(json, ProccessDownload.class);
                    if (r.getResult().getStatus().equals("processFileEnd")) {
                        fetchDownloadFilename(extension, url, title, serverId, keyHash, serverUrl, idProcess, play);
                    } else {
                        // No delay is taken before the next poll; the next request is sent as soon
                        // as this response is handled.
                        pollConversionStatus(extension, url, title, serverId, keyHash, serverUrl, idProcess, play);
                    }
                } catch (Exception e) {

                    if (extension.equals("mp3")) {
                        requestLongMp3Conversion();
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("Source onlinvideoconvertor failed, switching to midyoutube.", "Response null", activity);
                        }
                    } else {
                        listener.showError(activity.getString(R.string.parsing_error));
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", "Response null", activity);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * Fourth converter step: posts function "getDownloadVideoFilename" and passes the returned
     * dPageId to fetchSuccessPage without checking it for "0".
     */
    public void fetchDownloadFilename(final String extension, String url, String title, String serverId, String keyHash, String serverUrl, String idProcess, final boolean play) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rp = new RequestParams();
        rp.put("function", "getDownloadVideoFilename");
        rp.put("args[dummy]", "1");
        rp.put("args[urlEntryUser]", url);
        rp.put("args[fromConvert]", "urlconverter");
        rp.put("args[requestExt]", extension);
        rp.put("args[serverId]", serverId);
        rp.put("args[nbRetry]", "0");
        rp.put("args[title]", title);
        rp.put("args[keyHash]", keyHash);
        rp.put("args[serverUrl]]", serverUrl);
        rp.put("args[id_process]", idProcess);
        rp.put("args[videoResolution]", "-1");
        rp.put("args[audioBitrate]", "0");
        rp.put("args[audioFrequency]", "0");
        rp.put("args[channel]", "stereo");
        rp.put("args[volume]", "0");
        rp.put("args[startFrom]", "-1");
        rp.put("args[endTo]", "-1");
        rp.put("args[custom_resx]", "-1");
        rp.put("args[custom_resy]", "-1");
        rp.put("args[advSettings]", "false");
        rp.put("args[aspectRatio]", "-1");
        client.post("https://www3.onlinevideoconverter.com/webservice", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Gson gson = new Gson();

                try {
                    String json = new String(response);
                    RedirectDownload r = gson.fromJson(json, RedirectDownload.class);
                    // Unlike processConversion, there is no polling branch here; every parsed
                    // reply leads to the success page.
                    fetchSuccessPage(extension, r.getResult().getDPageId(), play);
                } catch (JsonSyntaxException e) {
                    if (extension.equals("mp3")) {
                        requestLongMp3Conversion();
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", "Response null", activity);
                        }
                    } else {
                        listener.showError(activity.getString(R.string.parsing_error));
                        if (response != null) {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", new String(response), activity);
                        } else {
                            AppConfigHelper.sendErrorReport("JsonSyntaxException", "Response null", activity);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * Loads the converter's HTML success page for the page ID and extracts the href of the anchor
     * with ID "downloadq", resolved to an absolute URL by Jsoup's "abs:" prefix. Audio hands that
     * link to requestMp3FromUrl; video builds the final stream and either plays or downloads it.
     */
    public void fetchSuccessPage(final String extension, String id, final boolean play) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000);
        client.get("https://www.onlinevideoconverter.com/success?id=" + id, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response);
                Document doc = Jsoup.parse(result);
                // Only the first attribute value among matched elements is returned by Jsoup's
                // attr on a selection.
                String dlink = doc.select("a#downloadq").attr("abs:href");
                if (extension.equals("mp3")) {
                    // The converter's audio link is not downloaded directly but passed to the
                    // ID-download endpoint.
                    requestMp3FromUrl(dlink);
                } else {
                    listener.setConverting(false);
                    /** Create the stream object */
                    selectedStream = new YoutubeStream("mp4 video", "mp4", dlink.replace(" ", "_"));
                    if (play) {
                        // Playback passes the link as the "extraLink" extra and skips
                        // startDownload, so nothing is saved and overwrite is not used.
                        Intent i = new Intent(activity, PlayVideoActivity.class);
                        i.putExtra("extraLink", dlink.replace(" ", "_"));
                        activity.startActivity(i);
                    } else {
                        Toast.makeText(activity, R.string.starting_download, Toast.LENGTH_SHORT).show();
                        startDownload();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * Sends the converter's link, with source "onlineconvert", to the ID-download endpoint built
     * by ApiUrls for this video, with a 60-second timeout. It expects the same JSON as the cache
     * endpoint, but every reply that is not "ok", or comes from "longDuration", is treated as too
     * big, with no further fallback.
     */
    public void requestMp3FromUrl(final String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("source", "onlineconvert");
        params.put("url", url);
        client.setTimeout(60000);
        client.get(ApiUrls.buildIdDownloadUrl(searchedItem.getVideoID()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Conversion state is cleared before parsing, so it is cleared on both success and
                // error replies.
                listener.setConverting(false);
                try {
                    String body = new String(response);
                    JSONObject jsonResult = new JSONObject(body);
                    String status = jsonResult.getString("status");
                    String from = jsonResult.getString("from");

                    // An "ok" reply is still rejected when "from" is "longDuration".
                    if ("ok".equals(status) && !"longDuration".equals(from)) {
                        Toast.makeText(activity, resources.getString(R.string.starting_download), Toast.LENGTH_SHORT)
                                .show();
                        selectedStream = new YoutubeStream("mp3 music", "mp3", jsonResult.getString("mp3"));
                        selectedStream.setTitle(searchedItem.getTitle());
                        startDownload();
                    } else {
                        AppConfigHelper.sendErrorReport("This file is too big for conversion", new String(response), activity);
                        listener.showError(resources.getString(R.string.too_big_file));
                        listener.onConversionAborted();
                    }
                } catch (JSONException je) {
                    if (response != null) {
                        AppConfigHelper.sendErrorReport("Error from midyoutube, Change download source.", new String(response), activity);
                    } else {
                        AppConfigHelper.sendErrorReport("Error from midyoutube, Change download source.", "Response null", activity);
                    }
                    listener.showError(resources.getString(R.string.parsing_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * VISIBLE or GONE, so a hidden bar takes no space in the bottom sheet; in this class it is
     * only called with false.
     */
    private void setProgressVisible(boolean show) {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressbar_bottom_sheet);
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Request a MP3 conversion from API website (Long)
     */
    private void requestLongMp3Conversion() {
        // Last audio fallback: the same ID-download endpoint as requestMp3FromUrl but without
        // parameters, and with a 600000 ms (10 minute) timeout instead of the 60 seconds used
        // elsewhere. Reply handling matches requestMp3FromUrl: only "ok" with a "from" other than
        // "longDuration" starts the download.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(600000);
        client.get(ApiUrls.buildIdDownloadUrl(searchedItem.getVideoID()), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The converting toast appears when the request is sent, along with clearing the
                // loading state.
                Toast.makeText(activity, R.string.converting_the_mp3, Toast.LENGTH_SHORT).show();
                listener.setLoading(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                listener.setConverting(false);
                try {
                    String body = new String(response);
                    JSONObject jsonResult = new JSONObject(body);
                    String status = jsonResult.getString("status");
                    String from = jsonResult.getString("from");

                    if ("ok".equals(status) && !"longDuration".equals(from)) {
                        Toast.makeText(activity, resources.getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
                        selectedStream = new YoutubeStream("mp3 music", "mp3", jsonResult.getString("mp3"));
                        selectedStream.setTitle(searchedItem.getTitle());
                        startDownload();
                    } else {
                        AppConfigHelper.sendErrorReport("This file is too big for conversion", new String(response), activity);
                        listener.showError(resources.getString(R.string.too_big_file));
                        listener.onConversionAborted();
                    }
                } catch (JSONException je) {
                    if (response != null) {
                        AppConfigHelper.sendErrorReport("Error from midyoutube, Change download source.", new String(response), activity);
                    } else {
                        AppConfigHelper.sendErrorReport("Error from midyoutube, Change download source.", "Response null", activity);
                    }
                    listener.showError(activity.getString(R.string.parsing_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                listener.showError(activity.getString(R.string.parsing_error));
            }
        });
    }

    /**
     * Starts downloading the video if the Download Manager is enabled
     */
    private void startDownload() {
        try {
            // Missing permission only shows an error and a report; no permission request is made
            // here.
            if (!hasStoragePermission()) { //check that app has permission to write to storage
                listener.showError(activity.getString(R.string.no_permission));
                AppConfigHelper.sendErrorReport("You didn't grant this app permission to write external storage", searchedItem.toString(), activity);
            } else if (!isDownloadManagerEnabled()) { //show dialog for user to enable app
                listener.showError(activity.getString(R.string.download_manager_is_not_enabled));
                AppConfigHelper.sendErrorReport("It seems like your download manager is not enabled", searchedItem.toString(), activity);
                //alert user
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.error_download_manager))
                        .setMessage(activity.getString(R.string.download_manager_is_not_enabled))
                        .setPositiveButton(activity.getString(R.string.go_to_enable), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openDownloadSettings();
                            }
                        });
                builder.show();
            } else {
                // The URL is parsed as given; the conversion steps above are responsible for
                // producing an absolute link.
                Uri downloadUri = Uri.parse(selectedStream.getUrl());
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                String downloading_string = resources.getString(R.string.downloading);
                String downloadTitle = resources.getString(R.string.download_notification_title, resources.getString(R.string.app_name));
                request.setDescription(downloading_string + " " + searchedItem.getTitle());
                request.setTitle(downloadTitle);
                request.allowScanningByMediaScanner(); //can be scanned by media scanner
                // The system notification stays visible while the download runs.
                request.setNotificationVisibility(DownloadManager.Request
                        .VISIBILITY_VISIBLE);   //notification shows while downloading

                String directory;
                // A mounted external storage uses the public folder for the subfolder; otherwise
                // the file goes to the root of the external storage path, without the subfolder.
                Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                // For example, extension "mp3" selects "VideoMp3App/Music/" and every other
                // extension selects "VideoMp3App/Videos/".
                downloadSubDir = selectedStream.getExtension().equals("mp3") ? "VideoMp3App/Music/" : "VideoMp3App/Videos/";
                // downloadSubDir must be set first, because deleteExistingFile looks the file up
                // in that subfolder.
                if (overwrite) {
                    deleteExistingFile();
                }
                String fileName = buildFileName();

                if (isSDPresent) {
                    // String concatenation turns the returned File into its path string.
                    directory = "" + Environment.getExternalStoragePublicDirectory(downloadSubDir);
                } else {
                    directory = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                File f = new File(directory);
                // The return value is not checked; mkdirs also returns false when the folder
                // already exists.
                f.mkdirs();  //create directory if it doesn't exist


                // For a title "A/B" saved as mp3 on mounted storage, the destination ends with
                // "VideoMp3App/Music/A_B.mp3", and the same path is stored on the item.
                request.setDestinationUri(Uri.fromFile(new File(directory + "/" + fileName)));
                searchedItem.setFullPath(directory + "/" + fileName);

                long downloadId;
                try {
                    // If enqueue throws, the method returns before the polling thread starts, so
                    // no progress or completion callbacks follow.
                    downloadId = downloadManager.enqueue(request); //run the downloadManager
                    searchedItem.setDownloadId(downloadId);
                    listener.onItemUpdated(searchedItem);
                } catch (Exception e) {
                    Toast.makeText(activity, activity.getString(R.string.error_download_manager), Toast.LENGTH_SHORT).show();
                    AppConfigHelper.sendErrorReport("Download manager error", "download manager enqueue olan yer " + searchedItem.toString(), activity);
                    return;
                }

                // A final copy of the ID for use inside the anonymous thread.
                final long id = downloadId;
                //track progress
                new Thread() {
                    @Override
                    public void run() {
                        downloading = true;
                        do {
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(id);
                            Cursor c = downloadManager.query(query);
                            // An empty cursor means the row is gone, handled in the else branch
                            // below.
                            if (c.moveToFirst()) {
                                final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                long downloadProgress = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long downloadLength = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // For 2,500,000 of 10,000,000 bytes this gives 25; a total of 0
                                // yields 0 instead of dividing by zero.
                                final long progressPercent = downloadLength == 0 ? 0 : (downloadProgress * 100) / downloadLength;
                                final int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Running sets the flag again so polling continues;
                                        // pending and paused statuses match no branch and leave
                                        // the loop running.
                                        if (status == DownloadManager.STATUS_RUNNING) {
                                            downloading = true;
                                            progressView.setProgress((int) progressPercent);
                                            if (progressPercent != searchedItem.getDownloadProgress()) {
                                                searchedItem.setDownloadProgress((int) progressPercent);
                                                listener.onProgressChanged();
                                            }
                                        } else if (status == DownloadManager.STATUS_FAILED && downloading) {
                                            downloading = false;
                                            progressView.setVisibility(View.GONE);
                                            String message;
                                            // Each DownloadManager reason code maps to its own
                                            // message; ERROR_UNKNOWN and any unlisted code share
                                            // the unknown message.
                                            switch (reason) {
                                                case DownloadManager.ERROR_FILE_ERROR:
                                                    message = resources.getString(R.string.error_file);
                                                    break;
                                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                                    message = resources.getString(R.string.error_unhandled_http);
                                                    break;
                                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                                    message = resources.getString(R.string.error_http);
                                                    break;
                                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                                    message = resources.getString(R.string.error_too_many_redirects);
                                                    break;
                                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                                    message = resources.getString(R.string.error_insufficient_space);
                                                    break;
                                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                                    message = resources.getString(R.string.error_cannot_find_sd_card);
                                                    break;
                                                case DownloadManager.ERROR_CANNOT_RESUME:
                                                    message = resources.getString(R.string.error_cannot_resume);
                                                    break;
                                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                                    message = resources.getString(R.string.already_downloaded);
                                                    break;
                                                case DownloadManager.ERROR_UNKNOWN:
                                                default:
                                                    message = resources.getString(R.string.error_unknown);
                                                    break;
                                            }
                                            listener.showError(message);
                                            AppConfigHelper.sendErrorReport(message, searchedItem.toString(), activity);
                                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            // The flag test makes onDownloadFinished fire once,
                                            // even when several posted runnables see the
                                            // successful status.
                                            if (downloading) {
                                                downloading = false;
                                                progressView.setVisibility(View.GONE);

                                                listener.onDownloadFinished(searchedItem, selectedStream);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // The row vanished, so polling stops and an empty error message is
                                // sent.
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloading = false;
                                        progressView.setVisibility(View.GONE);
                                        listener.showError("");
                                    }
                                });
                            }
                            // Each iteration opens a new cursor, so it is closed before the next
                            // query.
                            c.close();
                        }
                        while (downloading);
                    }
                }.start();
            }

        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
            AppConfigHelper.sendErrorReport("Download manager error", e.toString() + " --- " + searchedItem.toString(), activity);
        }
    }

    /**
     * Builds the same name as the new download so that it targets the file about to be replaced,
     * looked up in downloadSubDir through DownloadedFileUtils.
     */
    private void deleteExistingFile() {
        String fileName = buildFileName();
        if (DownloadedFileUtils.fileExists(fileName, downloadSubDir)) {
            DownloadedFileUtils.deleteFile(fileName, downloadSubDir);
        }
    }

    /**
     * Builds the file name of the selected stream from the item title,
     * with path separators replaced so the file stays in its folder
     */
    private String buildFileName() {
        // For title "AC/DC\Live" and extension "mp4" the result is "AC_DC_Live.mp4"; other
        // characters are kept as they are.
        String name = searchedItem.getTitle() + "." + selectedStream.getExtension();
        return name.replace('/', '_').replace('\\', '_');
    }



    /**
     * See if we have permission to writing to external storage
     *
     * @return success (true) || failure (false)
     */
    private boolean hasStoragePermission() {
        // Checks this app's own grant of WRITE_EXTERNAL_STORAGE; no runtime permission dialog is
        // shown from here.
        return PackageManager.PERMISSION_GRANTED ==
                activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * See if the download manager is enabled or disabled
     *
     * @return status  - true (enabled) false (disabled)
     */
    private boolean isDownloadManagerEnabled() {
        // Only the three disabled states count as disabled; default and enabled states return
        // true. If the package is missing, getApplicationEnabledSetting throws, and
        // startDownload's outer catch handles it.
        final String downloadManagerPkg = "com.android.providers.downloads";
        int state = activity.getPackageManager().getApplicationEnabledSetting(downloadManagerPkg);

        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            return false;
        }
        return true;
    }

    /**
     * Takes you to the user's download manager application settings
     */
    private void openDownloadSettings() {
        // Opens the app details screen for the download provider; if no activity handles that
        // intent, the general application settings list opens instead.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            activity.startActivity(i);
        }
    }
}
