/*
 * Full-screen video player. It reads a link from the "extraLink" intent extra, hands it to an
 * EasyVideoPlayer and turns on auto-play. The activity serves as the player's callback: most
 * callback methods are empty, one forwards to the player's g(), and errors are only printed.
 */
package com.jalriza.mp3.video.play.free.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.jalriza.mp3.video.play.free.R;

public class PlayVideoActivity extends AppCompatActivity implements EasyVideoCallback {

    private EasyVideoPlayer videoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request and the fullscreen flag come before setContentView, since Android
        // throws if a window feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);

        videoPlayer = (EasyVideoPlayer) findViewById(R.id.player_view);
        videoPlayer.setCallback(this);

        // With no extra the player gets no source. A link that setSource rejects with an exception
        // shows a short error toast instead of crashing the screen.
        String link = getIntent().getStringExtra("extraLink");
        if (link != null) {
            try {
                videoPlayer.setSource(Uri.parse(link));
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_playing_video),
                        Toast.LENGTH_SHORT).show();
            }
        }

        videoPlayer.setAutoPlay(true);
    }

    @Override
    public void a(EasyVideoPlayer player) {
    }

    @Override
    public void b(EasyVideoPlayer player) {
        // Calls g() on the player that raised this callback.
        player.g();
    }

    @Override
    public void c(EasyVideoPlayer player) {
    }

    @Override
    public void d(EasyVideoPlayer player) {
    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception error) {
        // Playback errors are only printed to the log; no message reaches the user.
        error.printStackTrace();
    }

    @Override
    public void e(EasyVideoPlayer player) {

    }

    @Override
    public void a(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void b(EasyVideoPlayer player, Uri source) {

    }
}
