// Stand-in for the easyvideoplayer library (com.afollestad, not served), written from its caller
// activities/PlayVideoActivity: the events of an EasyVideoPlayer, under the names the caller uses.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    /** Playback started; not reported by the stand-in. */
    void a(EasyVideoPlayer player);

    /** Playback stopped at the end of the video, so the receiver may pause it (g()). */
    void b(EasyVideoPlayer player);

    /** A source was set and is being prepared. */
    void c(EasyVideoPlayer player);

    /** The source is prepared and can play. */
    void d(EasyVideoPlayer player);

    /** Buffering progress in percent; not reported by the stand-in. */
    void onBuffering(int percent);

    /** The source could not be played. */
    void onError(EasyVideoPlayer player, Exception e);

    /** Playback completed (reported after b). */
    void e(EasyVideoPlayer player);

    /** The user asked to retry the source; not reported by the stand-in. */
    void a(EasyVideoPlayer player, Uri source);

    /** The user submitted the source; not reported by the stand-in. */
    void b(EasyVideoPlayer player, Uri source);
}
