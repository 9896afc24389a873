/*
 * A MediaController whose hide override only calls the parent, leaving hiding behavior unchanged.
 */
package com.jalriza.mp3.video.play.free.media;

import android.content.Context;
import android.widget.MediaController;

public class MusicController extends MediaController {

    public MusicController(Context context){
        super(context);
    }

    @Override
    public void hide(){
        super.hide();
    }
}
