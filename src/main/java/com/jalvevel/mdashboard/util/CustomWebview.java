package com.jalvevel.mdashboard.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells its listener which way the page scrolls: true towards the top, false
 * towards the bottom.
 */
public class CustomWebview extends WebView {
    private WebviewListener mListener;

    public interface WebviewListener {
        void onScrollChanged(boolean direction);
    }

    public CustomWebview(Context context) {
        super(context);
    }

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(WebviewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null && t != oldt) {
            mListener.onScrollChanged(t < oldt);
        }
    }
}
