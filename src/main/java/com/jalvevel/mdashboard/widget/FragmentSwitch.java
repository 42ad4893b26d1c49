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
 * Switch settings: the labels shown when on and off (special.labelOn / labelOff), written as the
 * user types.
 */
public class FragmentSwitch extends Fragment {
    WidgetInfo mWidgetInfo;
    EditText labelOn;
    EditText labelOff;

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_switch, container, false);
        if (mWidgetInfo == null) return v;
        labelOn = (EditText) v.findViewById(R.id.switch_label_on);
        labelOff = (EditText) v.findViewById(R.id.switch_label_off);
        labelOn.setText(mWidgetInfo.special.labelOn);
        labelOff.setText(mWidgetInfo.special.labelOff);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWidgetInfo.special.labelOn = labelOn.getText().toString();
                mWidgetInfo.special.labelOff = labelOff.getText().toString();
            }
        };
        labelOn.addTextChangedListener(watcher);
        labelOff.addTextChangedListener(watcher);
        return v;
    }
}
