/*
 * Selector with the Mars card colour and its own spinner title and dropdown layouts.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;

public class WidgetSelector_Mars extends WidgetSelector {

    public WidgetSelector_Mars(Context context, WidgetInfo widgetinfo) {

        super(context, widgetinfo);

        this.setCardBackgroundColor(MarsTheme.MARS_BACKGROUND);
    }

    public void initWidget(Context context) {

        super.initWidget(context);

        // Replaces the parent's adapter; the list-filling code works through the adapter field and
        // the listener reads widgetValues, so both keep working with this one.
        adapter = new ArrayAdapter<String>(context, R.layout.spinner_title);
        adapter.setDropDownViewResource(R.layout.sppiner_dropdown_item);

        widget.setAdapter(adapter);
    }


}
