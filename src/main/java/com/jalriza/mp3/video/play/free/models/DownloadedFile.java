package com.jalriza.mp3.video.play.free.models;

import java.io.File;

/**
 * A downloaded audio or video file: a stored entry, a MediaStore row or a file found on storage.
 */
public class DownloadedFile extends Model {
    private int id;
    private String title;
    private String type;
    private String youtubeId;
    private String thumbUrl;
    private String path;
    private int position;

    /**
     * The extension of the file's name becomes the type and the rest the title.
     */
    public DownloadedFile(File file) {
        // "song.live.mp3" gives the title "song.live" and the type "mp3", and a name without a dot
        // is all title. The id stays 0 and the YouTube id and thumbnail stay null.
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        this.title = dot < 0 ? name : name.substring(0, dot);
        this.type = dot < 0 ? "" : name.substring(dot + 1);
        this.path = file.getAbsolutePath();
    }

    public DownloadedFile(int id, String title, String type, String youtubeId, String thumbUrl, String path) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.youtubeId = youtubeId;
        this.thumbUrl = thumbUrl;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleWithExtension() {
        return title + "." + type;
    }

    public String getType() {
        return type;
    }

    public boolean isMP3() {
        // The match is case-sensitive, so a type of "MP3" does not count.
        return "mp3".equals(type);
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeID(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
