/*
 * Turns a JSON array of stream objects, each with quality, format and url keys, into a list of
 * streams tagged with the video id and title. getVideoStreamsList drives the private per-item
 * parser, which also rewrites quality and format from the format text.
 */
package com.jalriza.mp3.video.play.free.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeStream extends Model {
    private String quality;
    private String format;
    private String url;
    private String title;
    private String id;

    public YoutubeStream(String quality, String format, String url) {
        this.quality = quality;
        this.format = format;
        this.url = url;
    }

    /**
     * Takes JSON text, so the caller serializes each array element first. A missing key prints the
     * exception and returns null, which the caller skips.
     */
    private static YoutubeStream fromJSON(String json, String title) {
        YoutubeStream result = null;
        try {
            JSONObject streamJSON = new JSONObject(json);

            String quality = streamJSON.getString("quality");
            String format = streamJSON.getString("format");
            String url = streamJSON.getString("url");
            result = new YoutubeStream(quality, format, url);
            result.setTitle(title);
            // Both fields come from format, and the parsed quality is discarded. Format "360p MP4"
            // gives quality "360p mp4" and extension "mp4", the text after the last space; a
            // format with no space yields the whole lowercased format.
            if(result.format != null) {
                result.quality = result.format.toLowerCase();
                result.format = result.format.substring(result.format.lastIndexOf(" ") + 1).toLowerCase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return " title: " + title +
                " \n" +
                "  quality: " + quality +
                " \n" +
                "  format: " + format +
                " \n" +
                "  url: " + url +
                " \n" +
                "  id: " + id +
                " \n";
    }

    public static ArrayList<YoutubeStream> getVideoStreamsList(String videoId, JSONArray mp4Streams, String videoTitle) {
        ArrayList<YoutubeStream> result = new ArrayList<>();
        try {
            // A failure reading an element ends the loop early, but the streams already added are
            // still returned.
            for (int i = 0; i < mp4Streams.length(); i++) {
                YoutubeStream model = YoutubeStream.fromJSON(mp4Streams.getJSONObject(i).toString(), videoTitle);
                if(model != null) {
                    model.setId(videoId);
                    result.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getQuality() {

        return quality;
    }

    /**
     * Holds the lowercased last word of format, not the raw value.
     */
    public String getExtension() {
        return format;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
