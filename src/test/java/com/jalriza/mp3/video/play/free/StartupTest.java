package com.jalriza.mp3.video.play.free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.karumi.dexter.DexterActivity;
import com.jalriza.mp3.video.play.free.activities.LauncherActivity;
import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.activities.WelcomeActivity;
import com.jalriza.mp3.video.play.free.models.Config;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;
import com.jalriza.mp3.video.play.free.utils.AppConfigHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: routing, the welcome screen, the saved language, config, token, update check, error reports. */
public class StartupTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static String read(String path) throws IOException {
        File file = new File(path);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : "";
    }

    private static Activity launch() {
        return follow(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    @Test
    public void firstRunGoesToWelcomeAndLaterRunToMain() {
        assertTrue(launch() instanceof WelcomeActivity);
        prefs().edit().putBoolean("FIRST_RUN", false).commit();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Taps next, follows the DexterActivity it starts and answers its storage request with the result given. */
    private static void answerStorageRequest(WelcomeActivity welcome, int result) {
        welcome.findViewById(R.id.fab_next).performClick();
        Intent request = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, request).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter.get()).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(STORAGE)), new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(STORAGE);
        }
        dexter.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result, result});
        waitFor(() -> dexter.get().isFinishing());
        dexter.destroy();
    }

    @Test
    public void welcomeSavesLanguageAndRestoresOldFilesOnNext() throws Exception {
        File song = new File(Environment.getExternalStoragePublicDirectory("VideoMp3App/Music/"), "Old Song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), "old".getBytes(UTF_8));
        try {
            WelcomeActivity welcome = (WelcomeActivity) launch();
            View selector = welcome.findViewById(R.id.language_selector_layout);
            waitFor(() -> selector.getVisibility() == View.VISIBLE);

            welcome.findViewById(R.id.selector_de).performClick();
            assertEquals("de", prefs().getString("changeLanguage", null));
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.fab_next).getVisibility());

            // Nothing is granted yet: next asks through Dexter. Denied shows the settings dialog.
            answerStorageRequest(welcome, PackageManager.PERMISSION_DENIED);
            AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(settings.isShowing());
            assertEquals(welcome.getString(R.string.read_write_permission),
                    shadowOf(settings).getTitle().toString());
            assertFalse(welcome.isFinishing());

            // Asked again and granted: the main screen opens.
            answerStorageRequest(welcome, PackageManager.PERMISSION_GRANTED);
            assertTrue(follow(welcome) instanceof MainActivity);
            assertTrue(welcome.isFinishing());
            ExistingFileChecker store = new ExistingFileChecker(app());
            waitFor(() -> !prefs().getBoolean("FIRST_RUN", true) && !store.getFilesOfType("mp3").isEmpty());
            List<DownloadedFile> files = store.getFilesOfType("mp3");
            assertEquals(1, files.size());
            assertEquals("Old Song", files.get(0).getTitle());
            assertEquals("Restored-0", files.get(0).getYoutubeId());
            assertEquals(song.getAbsolutePath(), files.get(0).getPath());
        } finally {
            song.delete();
        }
    }

    @Test
    public void savedLanguageShowsOnMainScreen() throws Exception {
        Matcher german = Pattern.compile("<string name=\"search\">(.*?)</string>")
                .matcher(read("src/main/res/values-de/strings.xml"));
        assertTrue(german.find());
        prefs().edit().putString("changeLanguage", "de").commit();
        TabLayout tabs = (TabLayout) startMain().findViewById(R.id.tabs);
        assertNotEquals("Search", german.group(1));
        assertEquals(german.group(1), tabs.getTabAt(0).getText().toString());
    }

    /** With no language chosen, a device set to German in Austria shows German: "de", not its region. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rAT")
    public void noChosenLanguageTakesTheDevicesLanguage() {
        TabLayout tabs = (TabLayout) startMain().findViewById(R.id.tabs);
        assertEquals("de", prefs().getString("changeLanguage", null));
        assertEquals("Suche", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void startSavesTheServersConfig() throws Exception {
        MainActivity main = startMain();
        JSONObject json = new JSONObject(read("stubs/server/config.json"));
        JSONObject ads = json.getJSONObject("ads");
        Config config = Config.fromSP(main);
        assertEquals(2, AppConfigHelper.getUserType(main));
        assertEquals(json.getBoolean("isPoolActive"), config.isPoolActive());
        assertEquals(json.getLong("poolDelay"), config.getPoolDelay());
        assertEquals(json.getString("poolUrl"), config.getPoolURL());
        assertEquals(ads.getString("app_id"), config.getAppID());
        assertEquals(ads.getString("ad_type"), config.getAdType());
        assertEquals(ads.getJSONObject("ads_dl_interstitial").getString("unit_id"),
                config.getInterstitialAdClick().getUnitId());
        assertEquals(ads.getJSONObject("ads_native").getInt("view_item"), config.getNativeAd().getViewCount());
    }

    private static boolean updateDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()
                    && ((SweetAlertDialog) dialog).getAlerType() == SweetAlertDialog.WARNING_TYPE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void updateDialogShowsOnlyWhenTheVersionDiffers() {
        // The manifest's versionName is update.json's "1.0": no dialog, after the time a check takes.
        startMain();
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(updateDialogShown());

        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
        startMain();
        waitFor(StartupTest::updateDialogShown);
    }

    @Test
    public void errorReportReachesServerWithTheToken() throws Exception {
        MainActivity main = startMain();
        String token = read("stubs/server/token.txt");
        waitFor(() -> token.equals(prefs().getString("CurrentToken", null)));

        String message = "startup-test-" + UUID.randomUUID();
        AppConfigHelper.sendErrorReport(message, "{\"where\":\"StartupTest\"}", main);
        waitFor(() -> {
            try {
                for (String line : read("target/standin/errors.log").split("\n")) {
                    if (line.contains(message) && line.contains(token)) {
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
