/*
 * Loads one device by the id passed in the intent and fills the four text fields of the info
 * layout once it arrives. The base class has already set the layout, so the views exist when
 * onNext runs. A failed load only logs and shows a toast, leaving the fields as the layout defines
 * them.
 */
package com.jalvevel.mdashboard;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Device;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Shows the device whose id comes in DashboardActivity.OBJECT_ID.
 */
public class DeviceInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_device_info);
        RestApi.getDevice(new Observer<Device>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Device device) {
                ((TextView) findViewById(R.id.device_name)).setText(device.name);
                ((TextView) findViewById(R.id.device_desc)).setText(device.desc);
                ((TextView) findViewById(R.id.device_id)).setText(getString(R.string.device_info_id, device.id));
                ((TextView) findViewById(R.id.device_owner)).setText(getString(R.string.device_info_owner, device.ownerName));
            }

            @Override
            public void onError(Throwable e) {
                Log.e("DeviceInfoActivity", e.toString());
                Toast.makeText(DeviceInfoActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
            }
        }, getIntent().getStringExtra(DashboardActivity.OBJECT_ID));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_device_info;
    }
}
