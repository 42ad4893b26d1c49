/*
 * Image toggle control: a checkable drawable with no text that sends "true" or "false" each time
 * its checked state changes. It stores no settings of its own beyond those of the base widget.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.Special;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.util.Size;

public class WidgetToggle extends WidgetView {

    /**
     * CompoundButton is abstract, so this empty subclass exists only so that one can be created.
     */
    public class CustomToggle extends CompoundButton{

        public CustomToggle(Context context) {
            super(context);
        }

    }
    private CustomToggle widget;

    public WidgetToggle(Context context, WidgetInfo widgetinfo) {

        super(context, widgetinfo,"Toggle");
    }


    public void initWidget(Context context) {

        widget = new CustomToggle(context);
        widget.setButtonDrawable(R.drawable.icon_toggle_img);
        // No text, so only the drawable shows.
        widget.setText(null);
        widget.setClickable(true);

        setWidgetType(WIDGET_TYPE_CONTROL);

        widget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Runs on every change of the checked state, whatever caused it.
                controlAction(String.valueOf(b));
            }
        });


        widgetSize = new Size(2, 2);
        // Sized to its drawable and centred across the widget.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        widget.setLayoutParams(layoutParams);


        addWidgetControl(widget);
    }


    public void toData(WidgetInfo w) {
        super.toData(w);

        // An empty Special, so the saved record carries no earlier extra settings.
        w.special = new Special();
    }

    public void fromData(WidgetInfo w) {
        super.fromData(w);

        int color = Color.parseColor(w.color);

    }


}
