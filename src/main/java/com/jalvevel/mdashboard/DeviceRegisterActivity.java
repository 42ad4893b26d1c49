/*
 * Lets the user edit the name and description of one device before it is registered. The fields
 * start from the incoming extras, and Save hands back the edited text together with the incoming
 * DeviceID, unchanged.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Names a device found by smart config. Save returns RESULT_OK with DeviceID, DeviceName and
 * DeviceDesc; Back returns RESULT_CANCELED.
 */
public class DeviceRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_device_register);
        final EditText name = (EditText) findViewById(R.id.device_name);
        final EditText desc = (EditText) findViewById(R.id.device_desc);
        name.setText(getIntent().getStringExtra("DeviceName"));
        desc.setText(getIntent().getStringExtra("DeviceDesc"));
        findViewById(R.id.device_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is checked, so empty fields come back as empty strings. Leaving by the
                // Up arrow finishes with no result, which the caller sees as RESULT_CANCELED.
                Intent data = new Intent();
                data.putExtra("DeviceID", getIntent().getStringExtra("DeviceID"));
                data.putExtra("DeviceName", name.getText().toString());
                data.putExtra("DeviceDesc", desc.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_device_register;
    }
}
