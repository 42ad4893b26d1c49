package com.jalvevel.mdashboard.util;

import android.content.Context;

/**
 * The app's "please wait" dialog.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
