/*
 * Shows special.value in one field and copies the text back on every edit, so an empty field
 * stores "" rather than null.
 */
package com.jalvevel.mdashboard.widget;

import com.jalvevel.mdashboard.R;

/**
 * Button settings: the value sent on press (special.value).
 */
public class FragmentButton extends FragmentProfile {

    @Override
    int layout() {
        return R.layout.fragment_button;
    }

    @Override
    void show() {
        setText(R.id.button_value, mWidgetInfo.special.value);
    }

    @Override
    void store() {
        mWidgetInfo.special.value = text(R.id.button_value);
    }
}
