/*
 * Runs the search-result download flows on a started MainActivity, with Robolectric's
 * DownloadManager shadow recording requests. setUp grants write permission, installs a package
 * under the downloads provider's name and reports storage as mounted, all before the main screen
 * starts. choose searches, taps the first result and picks a format row. requested waits for
 * exactly one queued request. The tests then check request URIs and destinations, toasts, dialogs,
 * started intents, the downloads list and the error log.
 */
package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.activities.PlayVideoActivity;
import com.jalriza.mp3.video.play.free.download.ApiRequest;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;
import com.jalriza.mp3.video.play.free.utils.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A search result's formats: MP3 and MP4 downloads, playing online, and their error paths. */
public class DownloadTest extends AppTestBase {

    /**
     * Shared by setUp, the helpers and the tests; results is set only by choose or by the play
     * test.
     */
    private MainActivity main;
    private ShadowDownloadManager downloads;
    private RecyclerView results;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The package manager shadow gets a package named com.android.providers.downloads before
        // the main screen starts.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        // Environment then reports mounted external storage to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = startMain();
        downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Searches, taps the first result and then the format row. */
    private void choose(String query, int format) {
        // results is kept so the long-press test can reach the first row's progress view after
        // choose returns.
        results = search(main, query);
        results.getChildAt(0).performClick();
        ((ListView) main.findViewById(R.id.listview_select_filetype)).performItemClick(null, format, format);
    }

    private DownloadManager.Request requested() {
        // waitFor polls until the shadow holds exactly one request. The request stored under id 0
        // is returned, or the one under id 1 when 0 holds none.
        waitFor(() -> downloads.getRequestCount() == 1);
        return downloads.getRequest(0) != null ? downloads.getRequest(0) : downloads.getRequest(1);
    }

    private static String destination(DownloadManager.Request request) {
        // Only the path of the destination Uri set on the request is compared.
        return shadowOf(request).getDestination().getPath();
    }

    @Test
    public void mp3ThroughTheConverterIsDownloadedStoredAndListed() {
        choose("rain song acoustic", 0);
        DownloadManager.Request request = requested();
        assertEquals("http://api.search-host.example/files/rainSong001.mp3", shadowOf(request).getUri().toString());
        // Format row 0 is MP3. The file is named after the result's title and goes under
        // VideoMp3App/Music.
        assertTrue(destination(request).endsWith("/VideoMp3App/Music/Rain Song Acoustic.mp3"));
        // The converting toast marks an MP3 that had to be converted, unlike the cached case
        // below.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.converting_the_mp3)));

        // Once the shadow reports success, the downloads list must show the title, and the checker
        // must hold exactly one mp3 with id rainSong001.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_downloads);
        waitFor(() -> texts(list, R.id.textview_filename).contains("Rain Song Acoustic"));
        assertEquals(1, new ExistingFileChecker(main).getFilesOfType("mp3").size());
        assertTrue(new ExistingFileChecker(main).exists("rainSong001", "mp3"));
    }

    @Test
    public void mp3ConvertedBeforeComesFromTheCache() {
        // Asking for the id download URL first, and asserting that it answers, leaves piano_Intro
        // already converted. choose then gets the file with no converting toast.
        assertTrue(new ApiRequest(ApiUrls.buildIdDownloadUrl("piano_Intro")).hasResponse());
        choose("piano", 0);
        assertEquals("http://api.search-host.example/files/piano_Intro.mp3", shadowOf(requested()).getUri().toString());
        assertFalse(ShadowToast.showedToast(main.getString(R.string.converting_the_mp3)));
    }

    @Test
    public void tooLongVideoIsRefusedAndReported() {
        // Records the error log's length first, so only text written during this test is searched.
        // A missing log reads as "", which makes the offset 0.
        final int reported = log("errors.log").length();
        choose("ocean", 0);
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.too_big_file)));
        // A refused video queues no download at all.
        assertEquals(0, downloads.getRequestCount());
        waitFor(() -> log("errors.log").substring(reported).contains("This file is too big for conversion"));
    }

    @Test
    public void mp4IsConvertedAndDownloadedToVideos() {
        choose("city lights", 1);
        DownloadManager.Request request = requested();
        // Format row 1 is MP4. It downloads from a converter link and is stored under
        // VideoMp3App/Videos.
        assertEquals("https://www.onlinevideoconverter.com/download/city-Lights.mp4/City_Lights_Remix.mp4",
                shadowOf(request).getUri().toString());
        assertTrue(destination(request).endsWith("/VideoMp3App/Videos/City Lights Remix.mp4"));
    }

    @Test
    public void playOpensTheConvertedVideo() {
        results = search(main, "night drive");
        results.getChildAt(0).performClick();
        // The play row starts PlayVideoActivity with the converted link in extraLink, and no
        // download is queued.
        main.findViewById(R.id.bottomsheet_play).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.onlinevideoconverter.com/download/nightDrive1.mp4/Night_Drive.mp4", intent.getStringExtra("extraLink"));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void aDownloadedFileIsOverwrittenOnlyAfterAsking() throws IOException {
        // A real file plus a saved record under rainSong002 make the chosen result count as
        // already downloaded.
        File old = new File(Environment.getExternalStoragePublicDirectory("VideoMp3App/Music/"), "Rain Song Live Session.mp3");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes("UTF-8"));
        new ExistingFileChecker(main).save(new DownloadedFile(0, "Rain Song Live Session", "mp3", "rainSong002", "", old.getPath()));
        choose("live session", 0);
        // The confirm dialog comes first. Until its positive button is clicked, nothing is queued
        // and the old file stays. Afterwards the new request targets the same path and the old
        // file is gone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.already_downloaded)));
        assertEquals(0, downloads.getRequestCount());
        assertTrue(old.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(old.getPath(), destination(requested()));
        assertFalse(old.exists());
    }

    @Test
    public void withDownloadsOffTheSheetOffersPlayCopyAndShare() {
        // With userType 1 in the default preferences, the sheet has three rows, and choosing row 1
        // copies the watch link to the clipboard without queuing a download.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("userType", 1).commit();
        choose("night drive", 1);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://youtube.com/watch?v=nightDrive1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ListView sheet = (ListView) main.findViewById(R.id.listview_select_filetype);
        assertEquals(3, sheet.getAdapter().getCount());
        // Row 2 sends an ACTION_SEND intent whose text includes the title.
        sheet.performItemClick(null, 2, 2);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Night Drive"));
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void longPressOnADownloadingResultCancelsIt() {
        choose("night drive", 0);
        // requested waits for the queued download and the progress view becomes visible. The long
        // press then removes the request and hides the view again.
        requested();
        final View progress = results.getChildAt(0).findViewById(R.id.donut_download_progress);
        waitFor(() -> progress.getVisibility() == View.VISIBLE);
        results.getChildAt(0).performLongClick();
        assertEquals(0, downloads.getRequestCount());
        waitFor(() -> results.getChildAt(0).findViewById(R.id.donut_download_progress).getVisibility() == View.GONE);
    }

    /**
     * Reads a log file under target. A missing or unreadable file gives "", which the too-long
     * test treats as an empty log.
     */
    private static String log(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get("target/standin", name)), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
