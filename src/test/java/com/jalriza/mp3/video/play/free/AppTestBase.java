package com.jalriza.mp3.video.play.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalriza.mp3.video.play.free.activities.LauncherActivity;
import com.jalriza.mp3.video.play.free.activities.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * Starts the stand-in servers and runs the app's screens as the app itself joins them. Conscrypt
 * stays off: as a provider it breaks the JDK's own TLS, which the stand-in serves with.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServers() {
        // Runs once per test class, before any screen is built.
        StandInServer.start();
    }

    @Before
    public void storageAsOnADevice() {
        // On a device the public folders lie under the storage root, where CleanupFilesTask and
        // DownloadedFileUtils look for them.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Runs the main looper, 50 ms of clock a step, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Moving the looper's clock runs posted tasks and due timers, and the sleep gives the
            // HTTP threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The 20 s limit is wall-clock time, not looper time.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last. */
    public static Activity follow(Activity from) {
        // The activity must have started one. Each call takes the next started intent in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // The new activity gets that same intent with its extras, and setup takes it through
            // create, start and resume.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A later run: LauncherActivity opens the main screen, which loads the config. */
    public static MainActivity startMain() {
        // commit, not apply, so the flag is written before LauncherActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FIRST_RUN", false).commit();
        final MainActivity main = (MainActivity) follow(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        // The userType preference is the sign used here that the config has loaded.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).contains("userType"));
        return main;
    }

    /** Searches from the main screen's field and waits until the results list shows every item. */
    public static RecyclerView search(MainActivity main, String query) {
        TextView field = (TextView) main.findViewById(R.id.edittext_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_search_videos);
        // The child count holds only the rows laid out now, so every result must fit on the screen
        // or this never holds.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /** The texts of the view of each row of a list. */
    public static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Only rows laid out now are read, not items scrolled out of view.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
