/*
 * Data widget that shows the latest received value as bottom-aligned, scrollable text and logs it.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetOutput extends WidgetView {
    String TAG = "program";
    private TextView widget;

    public WidgetOutput(Context context, WidgetInfo widgetData) {
        super(context, widgetData, "Output");
        widget = new TextView(context);
        setWidgetType(WIDGET_TYPE_DATA);
        widgetSize = new Size(4, 2);
        widget.setMovementMethod(new ScrollingMovementMethod());
        widget.setGravity(Gravity.BOTTOM);
        addWidgetControl(widget);
    }

    @Override
    void showData(Object value) {
        Log.d(TAG, "showData: " + value);
        // Each call replaces the text rather than adding to it; the leading newline pushes the
        // value one line down, and a null value shows as "null".
        widget.setText("\n" + String.valueOf(value));

    }
}
