/*
 * Label with the Mars background colour applied after the parent's setup; displaying and colouring
 * the text is still done by WidgetLabel.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.widget.TextView;

import com.jalvevel.mdashboard.model.WidgetInfo;

public class WidgetLabel_Mars extends WidgetLabel {

    private TextView widget;

    public WidgetLabel_Mars(Context context, WidgetInfo data) {
        super(context, data);
        setCardBackgroundColor(MarsTheme.MARS_BACKGROUND);
    }
}
