package com.jalriza.mp3.video.play.free.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;

import com.jalriza.mp3.video.play.free.models.DownloadedFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the music files one at a time with one MediaPlayer, going on to the next at the end of
 * each. Before anything was played the player controls do nothing and report 0 or false.
 */
public class MusicPlaylist implements MediaController.MediaPlayerControl, MediaPlayer.OnCompletionListener {

    private List<DownloadedFile> files = new ArrayList<>();
    private int current;
    private MediaPlayer player;

    public MusicPlaylist(Context context) {
    }

    /**
     * Keeps a copy of the list, so files added by play() do not reach the caller's list.
     */
    public void setFiles(List<DownloadedFile> files) {
        this.files = new ArrayList<>(files);
        // Only the index is reset: the player keeps on with what it plays until play, next or
        // previous.
        current = 0;
    }

    /**
     * Plays the file, adding it to the list when no file there has its path.
     */
    public void play(DownloadedFile file) {
        // The loop does not stop at a match, so when several files share the path the last one is
        // played.
        current = -1;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getPath().equals(file.getPath())) {
                current = i;
            }
        }
        if (current < 0) {
            files.add(file);
            current = files.size() - 1;
        }
        playCurrent();
    }

    public void next() {
        move(1);
    }

    public void previous() {
        move(-1);
    }

    // Steps through the list, wrapping at both ends.
    private void move(int step) {
        if (!files.isEmpty()) {
            // Adding the size keeps the sum from going negative: with 3 files, previous from 0
            // gives (0 - 1 + 3) % 3 = 2.
            current = (current + step + files.size()) % files.size();
            playCurrent();
        }
    }

    /**
     * current must index a file of the list here.
     */
    private void playCurrent() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
        }
        try {
            // reset brings the player back to idle, the only state where setDataSource may be
            // called, even after an error or a finished file.
            player.reset();
            player.setDataSource(files.get(current).getPath());
            // prepare blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the last file this wraps to the first, so the list plays in a loop.
        next();
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // The files are local, so one being played is wholly buffered.
    @Override
    public int getBufferPercentage() {
        return player != null ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }
}
