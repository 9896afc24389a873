/*
 * Holds one search result's video ID, title and thumbnail. It also holds the state the results
 * list shows for it: row position, download and loading flags, DownloadManager id, progress and
 * saved path. Equality and hashing use only the video ID, so two results of the same video match
 * in sets and lookups whatever their download state.
 */
package com.jalriza.mp3.video.play.free.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video of the search results, with the state of its download. Items are equal when their
 * video IDs are.
 */
public class SearchedItem extends Model {
    private String videoID;
    private String title;
    private String thumbURL;
    /**
     * Index of the row in the results list; MainActivity passes it to the search fragment when the
     * item is toggled on or off.
     */
    private int position;
    private boolean downloading;
    private boolean loading;
    /**
     * Id from DownloadManager, 0 until set; MainActivity removes the download by this id when the
     * result is clicked.
     */
    private long downloadId;
    private int downloadProgress;
    private String fullPath;

    public SearchedItem(String videoID, String title, String thumbURL) {
        this.videoID = videoID;
        this.title = title;
        this.thumbURL = thumbURL;
    }

    /**
     * Reads the keys "id", "title" and "thumbnail"; throws when one is missing.
     */
    public static SearchedItem fromJSON(JSONObject json) throws JSONException {
        return new SearchedItem(json.getString("id"), json.getString("title"), json.getString("thumbnail"));
    }

    public String getVideoID() {
        return videoID;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbURL() {
        return thumbURL;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * The setters of the two flags return the item, so calls can be chained.
     */
    public SearchedItem setDownloading(boolean downloading) {
        this.downloading = downloading;
        return this;
    }

    public boolean isLoading() {
        return loading;
    }

    public SearchedItem setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchedItem && videoID.equals(((SearchedItem) o).videoID);
    }

    @Override
    public int hashCode() {
        return videoID.hashCode();
    }

    @Override
    public String toString() {
        // Multi-line text for debugging; thumbnail, progress and the flags are left out.
        return " id: " + videoID +
                " \n" +
                "  title: " + title +
                " \n" +
                "  fullPath: " + fullPath +
                " \n" +
                "  downloadId: " + downloadId +
                " \n";
    }
}
