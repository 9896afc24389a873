// Stand-in for the easyvideoplayer library (com.afollestad, not served), written from its caller
// activities/PlayVideoActivity: a VideoView that reports its events to an EasyVideoCallback.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class EasyVideoPlayer extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private EasyVideoCallback callback;
    private Uri source;
    private boolean autoPlay;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands the source to the VideoView, and starts it when auto-play is on.
     */
    public void setSource(Uri source) {
        this.source = source;
        setVideoURI(source);
        callback.c(this);
        if (autoPlay) {
            start();
        }
    }

    /**
     * Turning auto-play on starts a source already set.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (autoPlay && source != null) {
            start();
        }
    }

    /**
     * Pauses playback.
     */
    public void g() {
        pause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        callback.d(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.b(this);
        callback.e(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        callback.onError(this, new Exception("Playback error " + what + ", " + extra));
        return true;
    }
}
