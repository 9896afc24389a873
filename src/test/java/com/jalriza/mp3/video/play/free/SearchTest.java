package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.jalriza.mp3.video.play.free.activities.MainActivity;

import java.util.Arrays;

import org.junit.Test;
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
}
