/*
 * Reads the picture embedded in a media file's metadata and decodes it into a Bitmap, or returns
 * null when no picture is found.
 */
package com.jalriza.mp3.video.play.free.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

public class AlbumUtils {
    public Bitmap extractAlbumArt(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
        } catch (IllegalArgumentException e) {
            Log.e("AlbumUtils", "parseAlbum: ", e);
        }
        // If setDataSource threw, the exception is only logged and this read still runs.
        byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Log.e("AlbumUtils", "parseAlbum: ", e);
        }

        // Returns null when no picture is embedded; decodeByteArray can also yield null for bytes
        // it cannot decode.
        if (art != null) {
            return BitmapFactory.decodeByteArray(art, 0, art.length);
        } else {
            return null;
        }
    }
}
