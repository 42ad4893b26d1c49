package com.jalvevel.mdashboard.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvevel.mdashboard.model.WidgetInfo;

/**
 * Base of a widget type's settings fragment: shows the special fields of the WidgetInfo and writes
 * them back in place on every edit.
 */
public abstract class FragmentProfile extends Fragment implements TextWatcher, CompoundButton.OnCheckedChangeListener {
    WidgetInfo mWidgetInfo;
    View mView;

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        mWidgetInfo = widgetInfo;
    }

    abstract int layout();

    /** Shows mWidgetInfo.special in the views. */
    abstract void show();

    /** Writes the views back into mWidgetInfo.special. */
    abstract void store();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(layout(), container, false);
        // A fragment re-created by the system has no WidgetInfo; the activity replaces it.
        if (mWidgetInfo == null) return mView;
        show();
        ViewGroup group = (ViewGroup) mView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) ((EditText) child).addTextChangedListener(this);
            else if (child instanceof CompoundButton) ((CompoundButton) child).setOnCheckedChangeListener(this);
        }
        return mView;
    }

    void setText(int id, Object value) {
        ((TextView) mView.findViewById(id)).setText(value == null ? "" : value.toString());
    }

    String text(int id) {
        return ((TextView) mView.findViewById(id)).getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        store();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        store();
    }
}
