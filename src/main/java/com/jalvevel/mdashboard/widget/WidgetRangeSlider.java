/*
 * Control widget pairing a two-thumb seek bar with labels for the low and high ends. Dragging
 * updates the labels live, and releasing sends "low,high" through controlAction. initWidget builds
 * the view with a 0–100 range and a step of 1. fromData applies the saved colour and, when all
 * three values are saved, a checked range and step; toData writes min, max and step back.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetRangeSlider extends WidgetView {
    private TextView leftText;
    private TextView rightText;
    private CrystalRangeSeekbar widget;

    /**
     * Defaults set in initWidget, before fromData restores saved bounds.
     */
    private int min;
    private int max;
    private int step;
    private int initValue = 0;

    public WidgetRangeSlider(Context context, WidgetInfo data) {
        super(context, data, "Range Slider");
    }

    @Override
    public void initWidget(Context context) {

        LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.widget_range, null);
        leftText = (TextView) content.findViewById(R.id.leftText);
        rightText = (TextView) content.findViewById(R.id.rightText);
        widget = (CrystalRangeSeekbar) content.findViewById(R.id.rangebar);
        min = 0;
        max = 100;
        step = 1;
        leftText.setText("0");
        rightText.setText("100");

        setWidgetType(WIDGET_TYPE_CONTROL);
        widgetSize = new Size(8, 1);
        widget.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                leftText.setText(String.valueOf(minValue));
                rightText.setText(String.valueOf(maxValue));
            }
        });

        widget.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                // Runs once per release; thumbs at 20 and 80 send "20,80".
                controlAction(minValue + "," + maxValue);
            }
        });
        addWidgetControl(content);
    }

    @Override
    public void toData(WidgetInfo data) {
        super.toData(data);
        //最后面需要将特殊的值保存
        data.special = new Special();
        data.special.min = min;
        data.special.max = max;
        data.special.step = step;
    }

    @Override
    public void fromData(WidgetInfo data) {
        super.fromData(data);
        //在这里恢复控件配置
        //需要从数据文件中提取的数据在这里恢复
        int color = Color.parseColor(data.color);
        widget.setBarHighlightColor(color);

        // If any of the three values is missing, the defaults from initWidget stay; the colour has
        // already been applied above.
        if (null == data.special.min || null == data.special.max || null == data.special.step) {
            return;
        }

        min = data.special.min;
        max = data.special.max;
        step = data.special.step;

        // An empty or reversed range falls back to 0–100 while keeping the step, so saved values
        // 10, 5, 3 give 0, 100, 3.
        if (max <= min) {
            min = 0;
            max = 100;
        }
        // A step wider than the range becomes 1, so range 0–10 with step 20 gives step 1; a zero
        // or negative step also becomes 1 below.
        if (step > max - min) {
            step = 1;
        }
        if (step <= 0) {
            step = 1;
        }
        widget.setMinValue(min);
        widget.setMaxValue(max);
        widget.setSteps(step);
        // The labels show the new bounds until the next drag updates them.
        leftText.setText(Integer.toString(min));
        rightText.setText(Integer.toString(max));
    }
}
