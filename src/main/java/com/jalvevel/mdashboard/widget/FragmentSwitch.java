/*
 * Binds the two labels to two text fields. Because store writes both on any edit, changing one
 * label also turns a null other label into the empty string shown for it.
 */
package com.jalvevel.mdashboard.widget;

import com.jalvevel.mdashboard.R;

/**
 * Switch settings: the labels shown when on and off (special.labelOn / labelOff).
 */
public class FragmentSwitch extends FragmentProfile {

    @Override
    int layout() {
        return R.layout.fragment_switch;
    }

    @Override
    void show() {
        setText(R.id.switch_label_on, mWidgetInfo.special.labelOn);
        setText(R.id.switch_label_off, mWidgetInfo.special.labelOff);
    }

    @Override
    void store() {
        mWidgetInfo.special.labelOn = text(R.id.switch_label_on);
        mWidgetInfo.special.labelOff = text(R.id.switch_label_off);
    }
}
