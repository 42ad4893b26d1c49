// Replacement for the crystal range seek bar library: two framework SeekBars (low above high) over
// min..max in whole steps; a thumb pushed past the other takes it along.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar low, high;
    private int min = 0, max = 100, step = 1;
    private boolean tracking;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalListener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        low = bar(context);
        high = bar(context);
        apply();
    }

    private SeekBar bar(Context context) {
        SeekBar bar = new SeekBar(context);
        bar.setOnSeekBarChangeListener(this);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private Integer value(SeekBar bar) {
        return min + bar.getProgress() * step;
    }

    /**
     * Runs inside every setter and puts the thumbs back at min and max, while the library's
     * setters wait for a public apply() call.
     */
    private void apply() {
        low.setMax((max - min) / step);
        high.setMax((max - min) / step);
        low.setProgress(0);
        high.setProgress(high.getMax());
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalListener = listener;
    }

    public CrystalRangeSeekbar setBarHighlightColor(int color) {
        low.setProgressTintList(ColorStateList.valueOf(color));
        high.setProgressTintList(ColorStateList.valueOf(color));
        return this;
    }

    public CrystalRangeSeekbar setMinValue(float value) {
        min = (int) value;
        apply();
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float value) {
        max = (int) value;
        apply();
        return this;
    }

    public CrystalRangeSeekbar setSteps(float value) {
        step = (int) value;
        apply();
        return this;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (low.getProgress() > high.getProgress()) (seekBar == low ? high : low).setProgress(progress);
        if (changeListener != null) changeListener.valueChanged(value(low), value(high));
        if (fromUser && !tracking && finalListener != null) finalListener.finalValue(value(low), value(high));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        if (finalListener != null) finalListener.finalValue(value(low), value(high));
    }
}
