/*
 * Data widget that shows each received value as centred text, coloured by fromData from the saved
 * colour string. The text view is built in initWidget rather than the constructor, so initWidget
 * must have run before showData or fromData.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetLabel extends WidgetView {

    private TextView widget;

    public WidgetLabel(Context context, WidgetInfo data) {
        super(context, data, "Label");
    }

    @Override
    public void initWidget(Context context) {
        widget = new TextView(context);
        widget.setGravity(Gravity.CENTER);

        setWidgetType(WIDGET_TYPE_DATA);
        widgetSize = new Size(4, 1);
        addWidgetControl(widget);
    }

    @Override
    void showData(Object value) {
        widget.setText(String.valueOf(value));
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on text it cannot parse.
        int color = Color.parseColor(data.color);
        widget.setTextColor(color);
    }
}
