/*
 * Runs off the main thread, loads the stored "mp3" entries from ExistingFileChecker and removes
 * each entry whose title with extension is found in neither the Music nor the Videos folder that
 * DownloadedFileUtils.fileExists checks.
 */
package com.jalriza.mp3.video.play.free.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalriza.mp3.video.play.free.models.DownloadedFile;
import com.jalriza.mp3.video.play.free.utils.DownloadedFileUtils;

import java.util.List;

public class CleanupFilesTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public CleanupFilesTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ExistingFileChecker fileChecker = new ExistingFileChecker(context);

        // Only the "mp3" entries are checked; stored "mp4" entries are left alone.
        List<DownloadedFile> musicFiles = fileChecker.getFilesOfType("mp3");

        // drop entries whose file is in neither the music nor the video folder
        for (DownloadedFile file : musicFiles) {
            // An entry is kept if the file exists in either folder, so a music entry whose file
            // sits only under Videos survives.
            if (!DownloadedFileUtils.fileExists(file.getTitleWithExtension(), "VideoMp3App/Music/") &&
                    !DownloadedFileUtils.fileExists(file.getTitleWithExtension(), "VideoMp3App/Videos/")) {
                fileChecker.removeFile(file);
            }
        }

        return null;
    }

}
