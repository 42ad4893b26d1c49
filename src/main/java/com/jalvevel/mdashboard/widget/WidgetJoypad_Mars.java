/*
 * Joypad with a different drawable, swapped in after the parent constructor. The parent's touch
 * handling sets levels on whichever drawable the image view holds, so it drives this one.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;

public class WidgetJoypad_Mars extends WidgetJoypad {

    public WidgetJoypad_Mars(Context context, WidgetInfo data) {
        super(context, data);
        LevelListDrawable dr = (LevelListDrawable) getResources().getDrawable(R.drawable.mars_joypad_img_selector);
        widget.setImageDrawable(dr);

        dr.setLevel(0);
    }
}
