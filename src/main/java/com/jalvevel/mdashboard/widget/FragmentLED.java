/*
 * Maps a checkbox and a text field to special.ledBlink and special.mode. A null ledBlink shows as
 * unchecked, and any edit or toggle stores both fields, turning a null ledBlink into false.
 */
package com.jalvevel.mdashboard.widget;

import android.widget.CheckBox;

import com.jalvevel.mdashboard.R;

/**
 * LED settings: special.ledBlink and special.mode.
 */
public class FragmentLED extends FragmentProfile {

    @Override
    int layout() {
        return R.layout.fragment_led;
    }

    @Override
    void show() {
        ((CheckBox) mView.findViewById(R.id.led_blink)).setChecked(Boolean.TRUE.equals(mWidgetInfo.special.ledBlink));
        setText(R.id.led_mode, mWidgetInfo.special.mode);
    }

    @Override
    void store() {
        mWidgetInfo.special.ledBlink = ((CheckBox) mView.findViewById(R.id.led_blink)).isChecked();
        mWidgetInfo.special.mode = text(R.id.led_mode);
    }
}
