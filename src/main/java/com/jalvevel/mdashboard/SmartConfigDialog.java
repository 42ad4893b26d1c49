/*
 * Provisions a device onto the phone's current Wi-Fi with ESPTouch, then waits for it to appear on
 * the server. The user enters the Wi-Fi password, and Start swaps the form for a progress view and
 * runs smartConfig. That method does the broadcast and the server polling on an RxJava io thread
 * and pushes status strings to the main thread for the message view. On success the found Device
 * is kept in mDevice, the dialog is dismissed, and the device goes to the listener set through
 * setListener. On any failure the dialog stays open with an error text and a Close button.
 */
package com.jalvevel.mdashboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.EspWifiAdminSimple;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Device;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SmartConfigDialog extends AppCompatDialogFragment {

    /**
     * Receives the discovered device; if it was never set, onComplete leaves the dialog open.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Positive and negative buttons of the built AlertDialog, assigned only in onStart.
     */
    Button mStart, mCancel;
    TextView mMessage;
    /**
     * Written on the io thread in smartConfig and read in onComplete on the main thread.
     */
    Device mDevice = null;
    String TAG = "program";
    View mProgress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlg = inflater.inflate(R.layout.smartconfig_dialog, null);

        final EditText password = (EditText) dlg.findViewById(R.id.password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means an IME action rather than a key press, and returning false
                // leaves that action to default handling.
                if (event == null) return false;
                // Enter key events are consumed, so Enter neither adds a line nor triggers any
                // action.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        mProgress = dlg.findViewById(R.id.progressBar);

        builder.setView(dlg);
        builder.setTitle("Smart Config");
        // The no-op listener makes the builder create the button; its real click handler is
        // installed in onShow.
        builder.setPositiveButton(R.string.smart_config_start, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing, just satisfy the Builder
            }
        });
        // Stays usable during a run because the Start handler re-enables and relabels this button
        // instead of disabling it.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmartConfigDialog.this.dismiss();
            }
        });

        final Dialog dialog = builder.create();
        // Setting the button's own View listener replaces the AlertDialog handler that would
        // dismiss the dialog after any click, so Start can keep the dialog open while provisioning
        // runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                AlertDialog aDialog = (AlertDialog) dlg;
                Button btn = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty password does nothing and leaves the form as it is.
                        if (password.getText().length() == 0)
                            return;

                        // Blocks Back and outside taps from closing the dialog mid-run, so only
                        // the relabelled negative button can close it.
                        getDialog().setCancelable(false);
                        password.setVisibility(View.GONE);
                        mProgress.setVisibility(View.VISIBLE);
                        mStart.setVisibility(View.GONE);
                        mCancel.setEnabled(true);
                        mCancel.setText(R.string.smart_config_wait);
                        mMessage.setText(R.string.smart_config_running);
                        smartConfig(password.getText().toString());
                    }
                });
            }
        });

        mMessage = (TextView) dlg.findViewById(R.id.message);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The Start handler uses both fields, so it relies on this having run before the first
        // click.
        mStart = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        mCancel = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
    }

    public void setListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Runs one ESPTouch attempt for the connected network's SSID and BSSID with the given
     * password. The Disposable handed to onSubscribe is ignored, so nothing here cancels the run.
     */
    public void smartConfig(final String password) {
        // subscribeOn puts the blocking work on an io thread, and observeOn delivers every
        // callback below on the main thread, where the views are touched.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                EspWifiAdminSimple mWifiAdmin = new EspWifiAdminSimple(getActivity());
                String mSSID = mWifiAdmin.getWifiConnectedSsid();
                String bssid = mWifiAdmin.getWifiConnectedBssid();
                // Stop after the first device that reports in.
                int taskResultCount = 1;

                IEsptouchTask task = new EsptouchTask(mSSID, bssid, password, false, getActivity());
                List<IEsptouchResult> result = task.executeForResults(taskResultCount);
                // Only the first result is checked; an empty list or an unsuccessful result ends
                // in the fail message.
                if (result.size() > 0 && result.get(0).isSuc()) {
                    emitter.onNext(getResources().getString(R.string.smart_config_register));
                    // The result's BSSID serves as the hardware id the server is queried with.
                    String hardwareId = result.get(0).getBssid();
                    List<Device> devices = null;
                    try {
                        // poll the server until the device has registered itself
                        for (int i = 0; i < 10; i++) {
                            // The loop makes up to 10 queries one second apart and stops at the
                            // first non-empty list. A device that registers around the third query
                            // is found after about three seconds; after ten empty replies the
                            // empty list reaches the check below and ends as "no device found".
                            Thread.sleep(1000);
                            // execute() is synchronous and blocks this io thread; any exception
                            // here, including one from a missing body, ends in the network error
                            // message.
                            devices = RestApi.getRegisterDevices(hardwareId).execute().body();
                            if (devices.size() > 0)
                                break;
                        }
                        if (devices == null) {
                            Log.d(TAG, "devices == null");
                            emitter.onError(new Throwable(getResources().getString(R.string.smart_no_device_found)));
                            return;
                        } else Log.d(TAG, "devices != null");


                        emitter.onNext(getResources().getString(R.string.smart_config_find_device));
                        if (devices.size() > 0) {
                            Log.d(TAG, "devices == " + devices.get(0));
                            mDevice = devices.get(0);
                            emitter.onNext(getResources().getString(R.string.smart_config_completed));
                            // This is the only completion; every other path ends in onError, and
                            // mDevice is set just before.
                            emitter.onComplete();
                        } else
                            emitter.onError(new Throwable(getResources().getString(R.string.smart_no_device_found)));

                    } catch (Exception e) {
                        emitter.onError(new Throwable(getResources().getString(R.string.smart_network_error)));
                    }
                } else emitter.onError(new Throwable(getResources().getString(R.string.smart_config_fail)));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String message) {
                        try {
                            Log.d(TAG, "onNext: " + message);
                            mMessage.setText(message);
                        } catch (Exception e) {
                            Log.d( TAG,"exception: "+e.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String message;
                        try {
                            // Each Throwable raised above carries a string resource's text as its
                            // message, and that text is shown as is.
                            message = e.getMessage();
                        } catch (Exception ex) {
                            message = e.toString();
                        }
                        // The password field stays hidden, so after an error the user can only
                        // close the dialog, not retry.
                        mProgress.setVisibility(View.GONE);
                        mCancel.setText(R.string.close);
                        mCancel.setEnabled(true);
                        mMessage.setText(message);
                    }

                    @Override
                    public void onComplete() {
                        // The dialog is dismissed before the listener runs, so the host gets the
                        // device with the dialog already closing.
                        if (mDevice != null && mListener != null) {
                            SmartConfigDialog.this.dismiss();
                            mListener.onDeviceDiscovered(mDevice);
                        }
                    }
                });
    }

    @Override
    public int getTheme() {
        return R.style.FixedDialog;
    }

    /**
     * Callback through which the host receives the device registered by a successful run.
     */
    public interface OnFragmentInteractionListener {
        void onDeviceDiscovered(Device device);
    }
}
