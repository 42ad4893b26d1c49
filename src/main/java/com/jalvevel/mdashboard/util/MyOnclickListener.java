package com.jalvevel.mdashboard.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on to onMyClick only when the interval (ms) has passed since
 * the last one it passed on.
 */
public abstract class MyOnclickListener implements View.OnClickListener {
    private long interval = 1000;
    private long nextClickTime;

    public MyOnclickListener() {
    }

    public MyOnclickListener(long interval) {
        this.interval = interval;
    }

    public abstract void onMyClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now >= nextClickTime) {
            nextClickTime = now + interval;
            onMyClick(v);
        }
    }
}
