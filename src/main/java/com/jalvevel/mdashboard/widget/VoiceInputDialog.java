/*
 * Builds the AlertDialog once, with a horizontal progress bar as its view. Callers show it, feed
 * volume levels and dismiss it. Back and outside touches do not close it, and the Cancel button
 * forwards to the listener.
 */
package com.jalvevel.mdashboard.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.jalvevel.mdashboard.R;

/**
 * "Listening" dialog with the volume (0-30) as a bar and a Cancel button.
 */
public class VoiceInputDialog {
    private AlertDialog dialog;
    private ProgressBar volumeBar;
    private VoiceInputDialogListener listener;

    public VoiceInputDialog(Context context) {
        volumeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        volumeBar.setMax(30);
        volumeBar.setPadding(48, 24, 48, 24);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.voice_listening)
                .setView(volumeBar)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Relies on a listener set through setCancelButtonClickListener. The
                        // dialog closes itself when the button is pressed.
                        listener.onCancelButtonClick();
                    }
                })
                .create();
    }

    public void showDialog() {
        dialog.show();
    }

    public void dismissDialog() {
        // The check makes repeated dismiss calls harmless.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * ProgressBar clamps the value, so 40 shows a full bar and a negative value an empty one.
     */
    public void updateVolumeLevel(int volume) {
        volumeBar.setProgress(volume);
    }

    public void setCancelButtonClickListener(VoiceInputDialogListener listener) {
        this.listener = listener;
    }

    public interface VoiceInputDialogListener {
        void onCancelButtonClick();
    }
}
