package com.jalvevel.mdashboard.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.jalvevel.mdashboard.R;
import com.jalvevel.mdashboard.model.WidgetInfo;

import java.util.Arrays;
import java.util.List;

/**
 * LED settings: special.ledBlink (check box) and special.mode (spinner), written when changed.
 */
public class FragmentLED extends Fragment {
    static final List<String> MODES = Arrays.asList("Breath", "Blink");
    WidgetInfo mWidgetInfo;

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_led, container, false);
        if (mWidgetInfo == null) return v;
        CheckBox blink = (CheckBox) v.findViewById(R.id.led_blink);
        blink.setChecked(Boolean.TRUE.equals(mWidgetInfo.special.ledBlink));
        blink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWidgetInfo.special.ledBlink = isChecked;
            }
        });
        Spinner mode = (Spinner) v.findViewById(R.id.led_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, MODES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mode.setAdapter(adapter);
        mode.setSelection(Math.max(0, MODES.indexOf(mWidgetInfo.special.mode)));
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mWidgetInfo.special.mode = MODES.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }
}
