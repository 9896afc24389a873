/*
 * Checks the parsers that turn server JSON into models: stream lists, search results and update
 * info. It also checks how the search adapter attaches a download id to a matching row. Error
 * toasts from the search parser are read back through the toast shadow.
 */
package com.jalriza.mp3.video.play.free;

import static org.junit.Assert.*;

import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.adapter.SearchResultsAdapter;
import com.jalriza.mp3.video.play.free.download.SearchResultParser;
import com.jalriza.mp3.video.play.free.models.SearchedItem;
import com.jalriza.mp3.video.play.free.models.Update;
import com.jalriza.mp3.video.play.free.models.YoutubeStream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    /**
     * The toast text the search parser shows on an error status or broken JSON.
     */
    private static final String ERROR = "Something went wrong. Please try again.";

    /** Attached (resources, toasts) but not created, so no network calls start. */
    private static List<SearchedItem> search(String json) {
        return new SearchResultParser(Robolectric.buildActivity(MainActivity.class).get()).parseSearchResults(json);
    }

    @Test
    public void streamsRebuildFormatAndSkipIncompleteEntries() throws Exception {
        // The entry without a format is dropped. The format is lowercased to give the quality,
        // whatever the server's quality field says. "MP4 720p" gives quality "mp4 720p" and
        // extension "720p", while "WEBM" gives "webm" for both.
        List<YoutubeStream> streams = YoutubeStream.getVideoStreamsList("vid", new JSONArray("["
                + "{\"quality\":\"hd\",\"format\":\"MP4 720p\",\"url\":\"u1\"},"
                + "{\"quality\":\"hd\",\"url\":\"u2\"},"
                + "{\"quality\":\"x\",\"format\":\"WEBM\",\"url\":\"u3\"}]"), "Title");
        assertEquals(2, streams.size());
        assertEquals("mp4 720p", streams.get(0).getQuality());
        assertEquals("720p", streams.get(0).getExtension());
        assertEquals("u1", streams.get(0).getUrl());
        assertEquals("webm", streams.get(1).getQuality());
        assertEquals("webm", streams.get(1).getExtension());
        for (YoutubeStream s : streams) {
            assertEquals("vid", s.getId());
            assertEquals("Title", s.getTitle());
        }
    }

    @Test
    public void okSearchGivesItemsInServerOrder() {
        // This parser has no activity and takes the ok path. Positions follow the items array, 0
        // then 1.
        List<SearchedItem> items = new SearchResultParser().parseSearchResults("{\"status\":\"ok\",\"items\":["
                + "{\"id\":\"a\",\"title\":\"A\",\"thumbnail\":\"ta\"},{\"id\":\"b\",\"title\":\"B\",\"thumbnail\":\"tb\"}]}");
        assertEquals(2, items.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i, items.get(i).getPosition());
        }
        assertEquals("b", items.get(1).getVideoID());
        assertEquals("B", items.get(1).getTitle());
        assertEquals("tb", items.get(1).getThumbURL());
    }

    @Test
    public void errorStatusGivesEmptyListAndToast() {
        // An error status gives an empty list along with the error toast.
        assertTrue(search("{\"status\":\"error\"}").isEmpty());
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenJsonKeepsItemsParsedBeforeItAndToasts() {
        // Truncated JSON gives an empty list. In the second call, an item without title and
        // thumbnail stops the parse but keeps the item before it. That gives one item and,
        // counting the first call, two toasts.
        assertTrue(search("{\"status\":").isEmpty());
        List<SearchedItem> partial = search("{\"status\":\"ok\",\"items\":["
                + "{\"id\":\"a\",\"title\":\"A\",\"thumbnail\":\"ta\"},{\"id\":\"b\"}]}");
        assertEquals(1, partial.size());
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void updateParsesAllFieldsOrNull() {
        // All four fields are needed: without test the result is null, just as it is for text that
        // isn't JSON.
        Update u = Update.parseJSON("{\"version\":\"1.2\",\"text\":\"new\",\"site\":\"http://s\",\"test\":true}");
        assertEquals("1.2", u.getVersion());
        assertEquals("new", u.getText());
        assertEquals("http://s", u.getSite());
        assertTrue(u.isTest());
        assertNull(Update.parseJSON("{\"version\":\"1.2\",\"text\":\"new\",\"site\":\"http://s\"}"));
        assertNull(Update.parseJSON("<html>"));
    }

    @Test
    public void downloadIdGoesToTheListedItemWithTheSameVideoId() {
        // The list mixes a non-item row with items. updateDownloadId matches on video id, so "b"
        // gets 42 and keeps its title B, while "a" stays at 0.
        SearchedItem listed = new SearchedItem("b", "B", "tb");
        ArrayList<Object> items = new ArrayList<>();
        items.add("ad row");
        items.add(new SearchedItem("a", "A", "ta"));
        items.add(listed);
        SearchedItem started = new SearchedItem("b", "other title", "x");
        started.setDownloadId(42);
        new SearchResultsAdapter(items).updateDownloadId(started);
        assertEquals(42, listed.getDownloadId());
        assertEquals("B", listed.getTitle());
        assertEquals(0, ((SearchedItem) items.get(1)).getDownloadId());
    }
}
