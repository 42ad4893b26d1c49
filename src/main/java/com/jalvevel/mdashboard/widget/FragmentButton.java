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
 * Button settings: the value sent on press (special.value), written into the shown WidgetInfo as
 * the user types.
 */
public class FragmentButton extends Fragment {
    WidgetInfo mWidgetInfo;

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_button, container, false);
        // A fragment re-created by the system has no WidgetInfo; the activity replaces it.
        if (mWidgetInfo == null) return v;
        EditText value = (EditText) v.findViewById(R.id.button_value);
        value.setText(mWidgetInfo.special.value);
        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWidgetInfo.special.value = s.toString();
            }
        });
        return v;
    }
}
