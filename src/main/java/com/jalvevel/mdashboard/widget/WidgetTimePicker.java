/*
 * Tap-to-set time control: tapping the text opens a dialog holding a time picker, and confirming
 * both shows the chosen time and sends it as text. All views and listeners are made in the
 * constructor. The text reads "--:--:--" until the first confirmation.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetTimePicker extends WidgetView {

    private TextView widget;

    public WidgetTimePicker(final Context context, WidgetInfo widgetinfo) {
        super(context, widgetinfo,"Time");

        widget = new TextView(context);
        widget.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        widget.setTextSize(18);
        widget.setText("--:--:--");

        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(4, 1);

        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A new picker is built for each tap, so the dialog does not reopen on the last
               // confirmed time.
               final TimePicker timePicker = new TimePicker(context);
                new AlertDialog.Builder(context)
                        .setMessage("select time")
                        .setView(timePicker)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes the dialog without changing the text or sending
                                // anything.
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Hour (0 to 23) and minute are joined without zero padding and
                                // the seconds are fixed, e.g. 14 and 5 give "14:5:00"; the sent
                                // text is exactly the shown text.
                                widget.setText(timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute() + ":" + "00");
                                controlAction(widget.getText());
                            }
                        })
                        .show();
            }
        });

        addWidgetControl(widget);
    }

}
