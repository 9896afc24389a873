// Stand-in for the togglebuttongroup library (com.nex3z, not served), written from its caller
// fragments/DownloadsFragment: a horizontal row of toggle buttons of which one is checked.
package com.nex3z.togglebuttongroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.List;

public class SingleSelectToggleGroup extends LinearLayout {

    private ToggleButtonGroup.OnCheckedChangeListener listener;

    public SingleSelectToggleGroup(Context context) {
        this(context, null);
    }

    public SingleSelectToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the buttons with one per title; a tap checks only that button.
     */
    public void setButtons(List<String> titles) {
        removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            final int position = i;
            ToggleButton button = new ToggleButton(getContext());
            button.setText(titles.get(i));
            button.setTextOn(titles.get(i));
            button.setTextOff(titles.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckedAt(position, true);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Sets the button at position to checked and unchecks the others, then tells the listener.
     */
    public void setCheckedAt(int position, boolean checked) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ToggleButton) getChildAt(i)).setChecked(i == position && checked);
        }
        if (listener != null) {
            listener.onCheckedChange(position, checked);
        }
    }

    public void setOnCheckedChangeListener(ToggleButtonGroup.OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
