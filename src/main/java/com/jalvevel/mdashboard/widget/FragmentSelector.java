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
 * Selector settings: the options as "label|value" lines (special.options), written as the user
 * types.
 */
public class FragmentSelector extends Fragment {
    WidgetInfo mWidgetInfo;

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selector, container, false);
        if (mWidgetInfo == null) return v;
        EditText options = (EditText) v.findViewById(R.id.selector_options);
        options.setText(mWidgetInfo.special.options);
        options.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWidgetInfo.special.options = s.toString();
            }
        });
        return v;
    }
}
