/*
 * Builds the fixed catalogue of widget types a dashboard can offer and shows it as a list of
 * icon-and-name rows. The constructor fills the adapter once with one metadata record per widget
 * class, each holding an icon resource, a localized name, an optional description and the class
 * itself. getView turns a record into a row, and getWidgetIcon reads the same records the other
 * way, mapping a live widget instance back to its catalogue icon. The order in which records are
 * added is the order the rows appear and the order getWidgetIcon searches.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvevel.mdashboard.widget.WidgetButton;
import com.jalvevel.mdashboard.widget.WidgetColorPicker;
import com.jalvevel.mdashboard.widget.WidgetDatePicker;
import com.jalvevel.mdashboard.widget.WidgetInput;
import com.jalvevel.mdashboard.widget.WidgetJoypad;
import com.jalvevel.mdashboard.widget.WidgetLabel;
import com.jalvevel.mdashboard.widget.WidgetLed;
import com.jalvevel.mdashboard.widget.WidgetOutput;
import com.jalvevel.mdashboard.widget.WidgetRangeSlider;
import com.jalvevel.mdashboard.widget.WidgetSelector;
import com.jalvevel.mdashboard.widget.WidgetSlider;
import com.jalvevel.mdashboard.widget.WidgetSwitch;
import com.jalvevel.mdashboard.widget.WidgetTimePicker;
import com.jalvevel.mdashboard.widget.WidgetToggle;
import com.jalvevel.mdashboard.widget.WidgetView;
import com.jalvevel.mdashboard.widget.WidgetView.WigetViewMeta;

/**
 * Items are WigetViewMeta records. The layout id given to the superclass is the row layout, and
 * getView inflates that layout itself without calling the superclass, so the default
 * single-TextView binding is never used.
 */
public class WidgetListAdapter extends ArrayAdapter<WidgetView.WigetViewMeta> {
    /**
     * Populates the catalogue at once, so the item count is fixed from construction on; the
     * context is needed here only to resolve string resources.
     */
    public WidgetListAdapter(Context context) {
        super(context, R.layout.widget_list);
        initWidgetList(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, so only fresh rows are inflated; both the name
        // and the icon are overwritten below, so no stale content from a reused row survives.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_list, null);
        }

        // The position indexes the records in the order initWidgetList added them.
        WidgetView.WigetViewMeta wigetViewMeta = getItem(position);

        TextView name = (TextView)convertView.findViewById(R.id.name);
        name.setText(wigetViewMeta.widgetName);

        // widgetIcon holds a drawable resource id, so it goes straight to setImageResource.
        ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        icon.setImageResource(wigetViewMeta.widgetIcon);

        return convertView;
    }

    /**
     * Finds the icon for a placed widget by comparing its runtime class with each record's
     * widgetClass. The comparison is exact equality, so an instance of a subclass of a listed
     * class matches nothing. The scan is linear and the first match wins; with no match it returns
     * 0, which callers must treat as no icon. For example, a WidgetSlider instance stops at the
     * slider record and returns R.drawable.icon_slider.
     */
    public int getWidgetIcon(WidgetView wv) {
        Class itemCls = wv.getClass();
        for (int i = 0; i < this.getCount(); i++) {
            WigetViewMeta wv_local = getItem(i);
            if (wv_local.widgetClass.equals(itemCls)) {
                return wv_local.widgetIcon;
            }
        }

        return 0;
    }

    /**
     * Adds one record per widget type in a fixed sequence: led, button, toggle, switch, input,
     * output, joypad, time picker, date picker, color picker, slider, range slider, label and
     * selector. Each entry sits in its own block so the local name can be reused. The button,
     * slider and label entries set no widgetDesc, so anything reading it must accept the field's
     * default value.
     */
    private void initWidgetList(Context context) {
        Resources res = context.getResources();
        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_led;
            widgetItem.widgetName = res.getString(R.string.widget_name_led);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_led);
            widgetItem.widgetClass = WidgetLed.class;
            // add appends to the adapter's backing list, so the position of each block decides
            // where its row appears.
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_button;
            widgetItem.widgetName = res.getString(R.string.widget_name_button);
            widgetItem.widgetClass = WidgetButton.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_toggle;
            widgetItem.widgetName = res.getString(R.string.widget_name_toggle);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_toggle);
            widgetItem.widgetClass = WidgetToggle.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_switch;
            widgetItem.widgetName = res.getString(R.string.widget_name_switch);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_switch);
            widgetItem.widgetClass = WidgetSwitch.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_input;
            widgetItem.widgetName = res.getString(R.string.widget_name_input);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_input);
            widgetItem.widgetClass = WidgetInput.class;
            this.add(widgetItem);
        }
        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_ouput;
            widgetItem.widgetName = res.getString(R.string.widget_name_output);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_output);
            widgetItem.widgetClass = WidgetOutput.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_joypad;
            widgetItem.widgetName = res.getString(R.string.widget_name_joypad);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_joypad);
            widgetItem.widgetClass = WidgetJoypad.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_time;
            widgetItem.widgetName = res.getString(R.string.widget_name_timerpicker);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_timerpicker);
            widgetItem.widgetClass = WidgetTimePicker.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_date;
            widgetItem.widgetName = res.getString(R.string.widget_name_datepicker);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_datepicker);
            widgetItem.widgetClass = WidgetDatePicker.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_colorpicker;
            widgetItem.widgetName = res.getString(R.string.widget_name_colorpicker);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_colorpicker);
            widgetItem.widgetClass = WidgetColorPicker.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_slider;
            widgetItem.widgetName = res.getString(R.string.widget_name_slider);
            widgetItem.widgetClass = WidgetSlider.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_ranger;
            widgetItem.widgetName = res.getString(R.string.widget_name_rangslider);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_rangslider);
            widgetItem.widgetClass = WidgetRangeSlider.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.icon_label;
            widgetItem.widgetName = res.getString(R.string.widget_name_label);
            widgetItem.widgetClass = WidgetLabel.class;
            this.add(widgetItem);
        }

        {
            WigetViewMeta widgetItem = new WigetViewMeta();
            widgetItem.widgetIcon = R.drawable.ic_widget_selector;
            widgetItem.widgetName = res.getString(R.string.widget_name_selector);
            widgetItem.widgetDesc = res.getString(R.string.widget_desc_selector);
            widgetItem.widgetClass = WidgetSelector.class;
            this.add(widgetItem);
        }

    }
}
