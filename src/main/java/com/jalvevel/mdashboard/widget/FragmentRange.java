package com.jalvevel.mdashboard.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;

/**
 * Slider and range slider settings: special.min, max and step, written as the user types. A field
 * that is not a whole number is stored as null, and the widget then keeps its current range.
 */
public class FragmentRange extends Fragment {
    WidgetInfo mWidgetInfo;
    EditText min;
    EditText max;
    EditText step;

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_range, container, false);
        if (mWidgetInfo == null) return v;
        min = (EditText) v.findViewById(R.id.range_min);
        max = (EditText) v.findViewById(R.id.range_max);
        step = (EditText) v.findViewById(R.id.range_step);
        min.setText(toText(mWidgetInfo.special.min));
        max.setText(toText(mWidgetInfo.special.max));
        step.setText(toText(mWidgetInfo.special.step));
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWidgetInfo.special.min = toInteger(min);
                mWidgetInfo.special.max = toInteger(max);
                mWidgetInfo.special.step = toInteger(step);
            }
        };
        min.addTextChangedListener(watcher);
        max.addTextChangedListener(watcher);
        step.addTextChangedListener(watcher);
        return v;
    }

    private static String toText(Integer i) {
        return i == null ? "" : i.toString();
    }

    private static Integer toInteger(EditText e) {
        try {
            return Integer.valueOf(e.getText().toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
