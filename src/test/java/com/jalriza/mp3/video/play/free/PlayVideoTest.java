/*
 * Opens PlayVideoActivity through a full Robolectric lifecycle, with or without the extraLink
 * extra, and inspects the VideoView shadow. With a link, the view gets it as its URI and is
 * started during setup. Without one, no URI is set and the activity stays open.
 */
package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.jalriza.mp3.video.play.free.activities.PlayVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** The full-screen player and its "extraLink" extra. */
public class PlayVideoTest extends AppTestBase {

    private static PlayVideoActivity open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class);
        // A null link leaves the extra out entirely rather than storing a null value.
        if (link != null) {
            intent.putExtra("extraLink", link);
        }
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
    }

    @Test
    public void linkIsHandedToThePlayerAndPlaysAtOnce() {
        // nanoTime makes the link unique, so only a URI set during this test can match.
        String link = "http://api.search-host.example/files/clip-" + System.nanoTime() + ".mp4";
        VideoView player = (VideoView) open(link).findViewById(R.id.player_view);
        assertEquals(link, shadowOf(player).getVideoURIString());
        // The START state and isPlaying together show that playback began during setup with no
        // further call.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertTrue(player.isPlaying());
    }

    @Test
    public void withoutLinkThePlayerStaysEmptyAndTheScreenOpen() {
        PlayVideoActivity activity = open(null);
        VideoView player = (VideoView) activity.findViewById(R.id.player_view);
        assertNull(shadowOf(player).getVideoURIString());
        assertFalse(player.isPlaying());
        assertFalse(activity.isFinishing());
    }
}
