/*
 * LED widget with the Mars theme colour set as its background after the parent constructor.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;

import com.jalvevel.mdashboard.model.WidgetInfo;

public class WidgetLed_Mars extends WidgetLed {

    public WidgetLed_Mars(Context context, WidgetInfo widgetData) {
        super(context, widgetData);
        setBackgroundColor(MarsTheme.THEME_COLOR);
    }
}
