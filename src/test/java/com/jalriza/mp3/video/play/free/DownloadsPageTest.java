/*
 * setUp creates an empty mp3 in the public Music folder. It saves a record for it, plus one for an
 * mp4 whose path is never created. It then starts the main screen and waits until the list shows
 * one row. Tests switch to videos through the second child of the selection group, toggle the
 * device media mode with menu item 1, and play the song. Another test deletes the song through the
 * long-press confirm dialog.
 */
package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.activities.PlayVideoActivity;
import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.tasks.ExistingFileChecker;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The downloads page: stored music and videos, the device media mode, playing and deleting. */
public class DownloadsPageTest extends AppTestBase {

    private MainActivity main;
    private RecyclerView list;
    private File song;

    @Before
    public void setUp() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory("VideoMp3App/Music/");
        music.mkdirs();
        song = new File(music, "First Song.mp3");
        song.createNewFile();
        // Records are saved before startMain, so the first load of the page already lists them.
        ExistingFileChecker store = new ExistingFileChecker(RuntimeEnvironment.getApplication());
        store.save(new DownloadedFile(0, "First Song", "mp3", "rainSong001", "", song.getPath()));
        store.save(new DownloadedFile(0, "A Clip", "mp4", "city-Lights", "", "/videos/A Clip.mp4"));
        main = startMain();
        list = (RecyclerView) main.findViewById(R.id.recycler_downloads);
        // Only the mp3 row appears at first, because the page opens on music.
        waitFor(() -> list.getChildCount() == 1);
    }

    @Test
    public void musicAndVideosListTheirStoredFiles() {
        assertEquals(Collections.singletonList("First Song"), texts(list, R.id.textview_filename));
        ((ViewGroup) main.findViewById(R.id.single_selection_group)).getChildAt(1).performClick();
        waitFor(() -> texts(list, R.id.textview_filename).equals(Arrays.asList("A Clip")));
    }

    @Test
    public void deviceMediaModeListsTheMediaStoreInsteadOfTheDownloads() {
        // The first click switches to the media store, whose query yields no items in this test.
        // The second click switches back to the one stored download.
        shadowOf(main).clickMenuItem(1);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        shadowOf(main).clickMenuItem(1);
        waitFor(() -> list.getChildCount() == 1);
    }

    @Test
    public void aDownloadedSongPlaysAndAVideoOpensThePlayer() {
        // Registers 1000 ms of media info for the song's path, so the media player shadow can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(0).performClick();
        assertTrue(main.musicPlaylist.isPlaying());

        ((ViewGroup) main.findViewById(R.id.single_selection_group)).getChildAt(1).performClick();
        waitFor(() -> texts(list, R.id.textview_filename).equals(Arrays.asList("A Clip")));
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        // A video is opened with the path from its saved record, passed through unchanged as
        // extraLink.
        assertEquals("/videos/A Clip.mp4", intent.getStringExtra("extraLink"));
    }

    @Test
    public void aLongPressDeletesTheFileAfterAsking() {
        // performLongClick must report the press as handled. Confirming removes the file, the row
        // and the stored mp3 record.
        assertTrue(list.getChildAt(0).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(song.exists());
        assertTrue(new ExistingFileChecker(main).getFilesOfType("mp3").isEmpty());
    }
}
