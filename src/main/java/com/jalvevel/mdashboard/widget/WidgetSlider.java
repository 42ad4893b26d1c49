/*
 * Integer slider control: dragging updates a text label, and releasing sends the value as a
 * control action. The range and step come from WidgetInfo and are checked before being applied to
 * the seek bar. showData moves the thumb to an incoming value.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetSlider extends WidgetView {

    protected int min;
    protected int max;
    protected int step;
    protected int initValue = 0;
    protected CrystalSeekbar widget;
    protected TextView leftText;

    public WidgetSlider(Context context, WidgetInfo widgetinfo) {

        super(context, widgetinfo,"Slider");
        // fromData ran inside super and leaves max > min when it restored a range; otherwise
        // the defaults apply.
        if (max <= min) {
            min = 0;
            max = 100;
            step = 1;
        }
    }

    public void initWidget(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout sliderlayout = (LinearLayout)inflater.inflate(R.layout.widget_slider, null);
        leftText = (TextView) sliderlayout.findViewById(R.id.leftText);
        widget = (CrystalSeekbar) sliderlayout.findViewById(R.id.rangebar);

        // The label shows the lower bound until a value arrives.
        leftText.setText(Integer.toString(min));

        setWidgetType(WIDGET_TYPE_CONTROL);

        widget.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {

                // Fires while dragging, so only the label changes; nothing is sent until
                // finalValue.
                leftText.setText(String.valueOf(value));
            }
        });
        widget.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number value) {
                // Sent once per release, as the decimal string of the value.
                controlAction(String.valueOf(value));
            }
        });

        widgetSize = new Size(8, 1);

        addWidgetControl(sliderlayout);
    }

    // region JSON
    public void toData(WidgetInfo w) {
        super.toData(w);

        // A fresh Special, holding only this widget's min, max and step.
        w.special = new Special();
        w.special.min = min;
        w.special.max = max;
        w.special.step = step;
    }

    public void fromData(WidgetInfo w) {
        super.fromData(w);

        int color = Color.parseColor(w.color);
        this.widget.setBarHighlightColor(color);
        // Only a complete triple is applied; if any part is missing, the fields and the seek bar
        // stay as they were.
        if (w.special.min != null && w.special.max != null && w.special.step != null) {
            min = w.special.min;
            max = w.special.max;
            step = w.special.step;

            // The range is fixed before the step check, so the step is compared with the corrected
            // range: min 10, max 5, step 30 becomes 0..100 with step 30, while step 200 on 0..100
            // becomes 1.
            if (max <= min) {
                min = 0;
                max = 100;
            }
            if (step > (max - min)) {
                step = 1;
            }
            if (step <= 0) {
                step = 1;
            }

            widget.setMinValue(min);
            widget.setMaxValue(max);
            widget.setSteps(step);

            // Reset Text
            leftText.setText(Integer.toString(min));
        }
    }

    // endregion

    // region Inbound

    void showData(Object data) {
        Log.d("lena","widgetslider中showdata()__"+data.toString());
        // Display data in controllable UI element

        leftText.setText((String)data);
        // The incoming value must be an integer string; it becomes the thumb position, and apply()
        // pushes it to the bar.
        int minVal=Integer.parseInt((String)data);
        widget.setMinStartValue(minVal).apply();
        widget.invalidate();

    }

    // endregion
}
