/*
 * Control widget that shows the chosen date as centred text; tapping it opens a dialog holding a
 * spinner-style DatePicker. Confirming writes the date into the text and sends that same text
 * through controlAction. Cancelling only closes the dialog, leaving the text and the last sent
 * value unchanged.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetDatePicker extends WidgetView {
    private TextView widget;

    public WidgetDatePicker(final Context context, WidgetInfo data) {
        super(context, data, "Date");
        widget = new TextView(context);
        widget.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        widget.setTextSize(18);
        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize=new Size(4,1);
        //点击时显示
        widget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new picker is built on every tap, so it does not open at the date last shown.
                final DatePicker datePicker = new DatePicker(context);
                datePicker.setCalendarViewShown(false);
                datePicker.setSpinnersShown(true);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setMessage("select date")
                        .setView(datePicker)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getMonth is zero-based, hence the +1, so month index 0 shows as
                                // "1". Fields are not zero-padded, so single-digit months and days
                                // stay one digit.
                                widget.setText(datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth());
                                controlAction(widget.getText());
                            }
                        });
                dialog.show();
            }
        });
//设置控件的显示内容，addWidgetControl为控件显示的方法
        addWidgetControl(widget);
    }
}
