/*
 * Defines three empty hooks, search, selectType and onItemToggled, so a host can call them on any
 * media fragment subclass.
 */
package com.jalriza.mp3.video.play.free.fragments;

import android.support.v4.app.Fragment;

public class BaseMediaFragment extends Fragment {


    public void search(String query) {
        // base method
    }


    public void selectType(String type) {
        // base method
    }

    public void onItemToggled(int position, boolean isChecked) {
        // base method
    }

}
