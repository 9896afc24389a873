/*
 * Lists the files saved in the app's music and video folders in public external storage, and
 * checks for or deletes a named file in a folder under the external storage root.
 */
package com.jalriza.mp3.video.play.free.utils;

import android.os.Environment;

import com.jalriza.mp3.video.play.free.models.DownloadedFile;

import java.io.File;
import java.util.ArrayList;

public class DownloadedFileUtils {
    /**
     * Music files come first, then videos, each group in the order listFiles returns, which File
     * does not guarantee.
     */
    public ArrayList<DownloadedFile> getDownloadedFiles() {
        ArrayList<DownloadedFile> downloadedFiles = new ArrayList<>();

        File musicDirectory = Environment
                .getExternalStoragePublicDirectory("VideoMp3App/Music/");
        File videoDirectory = Environment
                .getExternalStoragePublicDirectory("VideoMp3App/Videos/");

        // listFiles returns null when the directory is missing or unreadable, which the null
        // checks below handle.
        File[] musicFiles = musicDirectory.listFiles();
        File[] videoFiles = videoDirectory.listFiles();

        if (musicFiles != null) {
            for (File file : musicFiles) {
                // Keeps only non-directories whose name contains a dot: "song.mp3" is kept, "song"
                // is skipped.
                if (!file.isDirectory() && file.getName().contains(".")) {
                    downloadedFiles.add(new DownloadedFile(file));
                }
            }
        }
        if (videoFiles != null) {
            for (File file : videoFiles) {
                if (!file.isDirectory() && file.getName().contains(".")) {
                    downloadedFiles.add(new DownloadedFile(file));
                }
            }
        }
        return downloadedFiles;

    }

    /**
     * folder is relative to the external storage root, e.g. "VideoMp3App/Music" for the music list
     * above.
     */
    public static boolean fileExists(String fileName, String folder) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + folder + "/" + fileName;
        File file = new File(path);
        return file.exists();
    }

    public static boolean deleteFile(String fileName, String folder) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + folder + "/" + fileName;
        File file = new File(path);
        // Returns false when the file is missing or cannot be deleted.
        return file.delete();
    }
}
