/*
 * Copies special.options into one field and back verbatim on each edit. The text is not split or
 * checked here, and null shows as empty.
 */
package com.jalvevel.mdashboard.widget;

import com.jalvevel.mdashboard.R;

/**
 * Selector settings: the options as "label|value" lines (special.options).
 */
public class FragmentSelector extends FragmentProfile {

    @Override
    int layout() {
        return R.layout.fragment_selector;
    }

    @Override
    void show() {
        setText(R.id.selector_options, mWidgetInfo.special.options);
    }

    @Override
    void store() {
        mWidgetInfo.special.options = text(R.id.selector_options);
    }
}
