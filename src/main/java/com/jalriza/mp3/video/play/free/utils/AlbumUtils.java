package com.jalriza.mp3.video.play.free.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

public class AlbumUtils {
    public Bitmap extractAlbumArt(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
        } catch (IllegalArgumentException e) {
            Log.e("AlbumUtils", "parseAlbum: ", e);
        }
        byte[] art = mediaMetadataRetriever.getEmbeddedPicture();

        if (art != null) {
            return BitmapFactory.decodeByteArray(art, 0, art.length);
        } else {
            return null;
        }
    }
}
