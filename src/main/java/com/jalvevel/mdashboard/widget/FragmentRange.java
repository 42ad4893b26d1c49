package com.jalvevel.mdashboard.widget;

import com.jalvevel.mdashboard.R;

/**
 * Slider and range slider settings: special.min, max and step. A field that is not a whole number
 * is stored as null, and the widget then keeps its current range.
 */
public class FragmentRange extends FragmentProfile {

    @Override
    int layout() {
        return R.layout.fragment_range;
    }

    @Override
    void show() {
        setText(R.id.range_min, mWidgetInfo.special.min);
        setText(R.id.range_max, mWidgetInfo.special.max);
        setText(R.id.range_step, mWidgetInfo.special.step);
    }

    @Override
    void store() {
        mWidgetInfo.special.min = toInteger(text(R.id.range_min));
        mWidgetInfo.special.max = toInteger(text(R.id.range_max));
        mWidgetInfo.special.step = toInteger(text(R.id.range_step));
    }

    private static Integer toInteger(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
