/*
 * Remembers a checked flag and shows it by switching the background between the accent color and
 * transparent. MyAdapter casts each row's root view to this class, so that row layout has to use
 * it as its root.
 */
package com.jalvevel.mdashboard.model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.jalvevel.mdashboard.R;

public class ChoiceItemLayout extends RelativeLayout implements Checkable {
    private boolean mChecked;
    /**
     * This two-argument form is the constructor that XML inflation calls.
     */
    public ChoiceItemLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        if (mChecked) {
            setBackgroundResource(R.color.colorAccent);
        } else {
            setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {

        // Goes through setChecked so the background follows the new flag.
        setChecked(mChecked ? false : true);
    }


}
