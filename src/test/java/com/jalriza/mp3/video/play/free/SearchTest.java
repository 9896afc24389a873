package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalriza.mp3.video.play.free.activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

    @Test
    public void searchListsTheMatchingVideos() {
        MainActivity main = startMain();
        RecyclerView list = search(main, "rain song");
        assertEquals(Arrays.asList("Rain Song Acoustic", "Rain Song Live Session"), texts(list, R.id.textview_video_title));
    }

    @Test
    public void searchWithNoMatchSaysNothingFound() {
        MainActivity main = startMain();
        RecyclerView list = search(main, "no such video");
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.nothing_found)));
    }

    /** The screen is closed while its search runs: the answer that comes later is dropped. */
    @Test
    public void searchRunningWhenTheScreenCloses() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView field = (TextView) main.get().findViewById(R.id.edittext_search);
        field.setText("no such video");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        main.pause().stop().destroy();
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(ShadowToast.showedToast(main.get().getString(R.string.nothing_found)));
    }
}
