// Stand-in for the togglebuttongroup library (com.nex3z, not served), written from its caller
// fragments/DownloadsFragment: it only holds the listener type, under the name the caller uses.
package com.nex3z.togglebuttongroup;

public abstract class ToggleButtonGroup {

    /**
     * Told the position of a button whose checked state was changed.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChange(int position, boolean isChecked);
    }
}
