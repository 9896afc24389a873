/*
 * Keeps one SQLite row per downloaded file in the "files" table of downloads.db. save inserts a
 * row and removeFile deletes by path. getFilesOfType lists one type in insertion order, and exists
 * checks for a video ID with a given type.
 */
package com.jalriza.mp3.video.play.free.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalriza.mp3.video.play.free.models.DownloadedFile;

import java.util.ArrayList;

/**
 * The store of downloaded files, one row per file in an SQLite table.
 */
public class ExistingFileChecker extends SQLiteOpenHelper {

    private static final String TABLE = "files";

    public ExistingFileChecker(Context context) {
        // This is schema version 1. onCreate runs only when the database file does not exist yet,
        // so a changed CREATE statement reaches existing installs only through a higher version
        // and onUpgrade.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, type TEXT,"
                + " youtube_id TEXT, thumb_url TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(DownloadedFile file) {
        // The file's id is not written: AUTOINCREMENT assigns a new one, so saving the same path
        // twice gives two rows.
        ContentValues values = new ContentValues();
        values.put("title", file.getTitle());
        values.put("type", file.getType());
        values.put("youtube_id", file.getYoutubeId());
        values.put("thumb_url", file.getThumbUrl());
        values.put("path", file.getPath());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Removes the rows of the file's path.
     */
    public void removeFile(DownloadedFile file) {
        getWritableDatabase().delete(TABLE, "path = ?", new String[]{file.getPath()});
    }

    public ArrayList<DownloadedFile> getFilesOfType(String type) {
        ArrayList<DownloadedFile> files = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, "type = ?", new String[]{type}, null, null, "id");
        while (cursor.moveToNext()) {
            // Columns are read by index in the order of the CREATE statement: id, title, type,
            // youtube_id, thumb_url, path.
            files.add(new DownloadedFile(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5)));
        }
        cursor.close();
        return files;
    }

    public boolean exists(String youtubeId, String type) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, "youtube_id = ? AND type = ?",
                new String[]{youtubeId, type}, null, null, null);
        // True when at least one row has both that video ID and that type.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
}
