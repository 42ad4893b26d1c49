/*
 * On/off control whose label follows the switch state. A user toggle sends "true" or "false",
 * while a state shown from the device is applied without being sent back. The on and off label
 * texts start as "On" and "Off" and round-trip through WidgetInfo.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetSwitch extends WidgetView {

    private SwitchCompat widget;
    private TextView label;
    private String labelOn;
    private String labelOff;
    /** True while showData sets the state, so that a value shown from the device is not sent back. */
    private boolean isShowingData;

    public WidgetSwitch(Context context, WidgetInfo widgetinfo) {

        super(context, widgetinfo, "Switch");

    }


    public void initWidget(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.widget_switch, null);
        label = (TextView) linearLayout.findViewById(R.id.label);
        labelOn = "On";
        labelOff = "Off";
        label.setText(labelOff);
        widget = (SwitchCompat) linearLayout.findViewById(R.id.widget_switch);


        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(2, 1);

        widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The label follows the state. This sends "true" or "false", only for a change that
                // showData did not make.
                label.setText(b ? labelOn : labelOff);
                if (!isShowingData)
                    controlAction(String.valueOf(b));
            }
        });

        addWidgetControl(linearLayout);
    }

    public void toData(WidgetInfo w) {
        super.toData(w);

        // A fresh Special, storing only the two label texts.
        w.special = new Special();
        w.special.labelOn = labelOn;
        w.special.labelOff = labelOff;
    }

    public void fromData(WidgetInfo w) {
        super.fromData(w);

        int color = Color.parseColor(w.color);


        labelOn = w.special.labelOn;
        labelOff = w.special.labelOff;


        // The listener reacts only to changes, so the label is refreshed here to show the new
        // texts for the current state.
        if (widget.isChecked())
            label.setText(labelOn);
        else
            label.setText(labelOff);

    }

    void showData(Object data) {

        // A null value leaves the switch unchanged.
        if (data != null) {

            String newState = data.toString();
            // "1" or "true" (any case) turns the switch on; any other value turns it off.
            isShowingData = true;
            // For example "TRUE" turns it on, while "on" or "yes" turns it off; setChecked runs
            // the listener before returning, so the flag is cleared before the next user toggle.
            widget.setChecked(newState.equals("1") || Boolean.parseBoolean(newState));
            isShowingData = false;

        }

    }

}
