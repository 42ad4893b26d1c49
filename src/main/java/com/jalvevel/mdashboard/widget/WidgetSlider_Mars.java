/*
 * Mars-styled slider that builds its own layout instead of calling the parent's initWidget. It
 * repeats the parent's drag and release listeners and adds Mars colours and padding. Any change to
 * the parent's initWidget must be copied here, because none of that code runs for this class.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetSlider_Mars extends WidgetSlider {


    public WidgetSlider_Mars(Context context, WidgetInfo widgetinfo) {
        super(context, widgetinfo);

        mTitleview.setBackgroundColor(MarsTheme.MARS_BACKGROUND);
    }

    public void initWidget(Context context) {


        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout sliderlayout = (LinearLayout) inflater.inflate(R.layout.widget_slider_mars, null);
        leftText = (TextView) sliderlayout.findViewById(R.id.leftText);
        widget = (CrystalSeekbar) sliderlayout.findViewById(R.id.rangebar);
        widget.setBackgroundColor(MarsTheme.MARS_BACKGROUND);
        setRadius(7.0f);
        // The label starts at min, like the parent's, and its right padding keeps the text apart
        // from the bar.
        leftText.setText(Integer.toString(min));
        leftText.setTextColor(Color.parseColor("#F9D7AE"));
        leftText.setPadding(0,0,10,0);


        setWidgetType(WIDGET_TYPE_CONTROL);

        widget.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {

                // Same as the parent: dragging changes only the label.
                leftText.setText(String.valueOf(value));
            }
        });
        widget.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number value) {
                // Same contract as the parent: one action per release, carrying the value as a
                // decimal string.
                controlAction(String.valueOf(value));
            }
        });

        widgetSize = new Size(8, 1);

        addWidgetControl(sliderlayout);
    }
}
