// Replacement for the crystal range seek bar library: a framework SeekBar over min..max in whole
// steps. The final value comes when the user lets go (or moves it by key or accessibility).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

public class CrystalSeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private int min = 0, max = 100, step = 1, start = 0;
    private boolean tracking;
    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalListener;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
        apply();
    }

    private Integer value() {
        return min + getProgress() * step;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) {
        finalListener = listener;
    }

    public CrystalSeekbar setBarHighlightColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        return this;
    }

    public CrystalSeekbar setMinValue(float value) {
        min = (int) value;
        apply();
        return this;
    }

    public CrystalSeekbar setMaxValue(float value) {
        max = (int) value;
        apply();
        return this;
    }

    public CrystalSeekbar setSteps(float value) {
        step = (int) value;
        apply();
        return this;
    }

    public CrystalSeekbar setMinStartValue(float value) {
        start = (int) value;
        return this;
    }

    /**
     * setMinValue, setMaxValue and setSteps already call it here, where the library's setters wait
     * for this call.
     */
    public void apply() {
        setMax((max - min) / step);
        setKeyProgressIncrement(1);
        setProgress((start - min) / step);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (changeListener != null) changeListener.valueChanged(value());
        if (fromUser && !tracking && finalListener != null) finalListener.finalValue(value());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        if (finalListener != null) finalListener.finalValue(value());
    }
}
