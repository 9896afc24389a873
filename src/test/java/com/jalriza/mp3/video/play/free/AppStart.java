/*
 * Starts the app at LauncherActivity and follows it to the screen it opened. After three seconds
 * of running the main looper, it prints that screen's class and visible texts. With the search
 * property set, it also passes the welcome screen: it clicks selector_uk, presses next and grants
 * storage on the permission screen that opens. It then follows on to the next screen and runs the
 * search there, printing again after five seconds.
 */
package com.jalriza.mp3.video.play.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalriza.mp3.video.play.free.activities.LauncherActivity;
import com.jalriza.mp3.video.play.free.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (not part of the default test run): starts the app at LauncherActivity
 * against the stand-in servers and prints the screen reached and its visible texts.
 * With -Dsearch=words it goes on through the welcome screen and searches from the main screen.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Activity activity = follow(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        show(activity, 3000);
        String search = System.getProperty("search");
        if (search == null) {
            return;
        }
        // Any other screen reached is searched directly, so it must contain edittext_search.
        if (activity instanceof WelcomeActivity) {
            activity.findViewById(R.id.selector_uk).performClick();
            activity.findViewById(R.id.fab_next).performClick();
            // Next asks for storage through DexterActivity: the user grants it there.
            Activity dexter = follow(activity);
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            // The request code of the activity's own last request is reused, so its result handler
            // matches that request.
            dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, storage,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            show(dexter, 500);
            // getNextStartedActivity hands out each started intent once. This second follow
            // therefore returns the screen the welcome activity opened after the permission
            // screen.
            activity = follow(activity);
            show(activity, 3000);
        }
        TextView field = (TextView) activity.findViewById(R.id.edittext_search);
        field.setText(search);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        show(activity, 5000);
    }

    private static void show(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Wall-clock time ends the wait while the main looper advances in 50 ms steps, so posted
        // and delayed work runs meanwhile.
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
