/*
 * Edits the API server address and port. The fields start from the values in default shared
 * preferences, falling back to RestApi's defaults. Save writes both values back, calls
 * RestApi.init with the application context, and closes the screen.
 */
package com.jalvevel.mdashboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.jalvevel.mdashboard.api.RestApi;

public class SettingServerActivity extends BaseActivity {
    EditText mAddr, mPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_setting_server);

        mAddr = (EditText) findViewById(R.id.address);
        mPort = (EditText) findViewById(R.id.port);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        mAddr.setText(settings.getString(RestApi.API_SERVER_ADDR, RestApi.DEF_SERVER_ADDR));
        mPort.setText(settings.getString(RestApi.API_SERVER_PORT, RestApi.DEF_SERVER_PORT));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                // Text is stored as typed; nothing checks that the port is numeric or that the
                // address is non-empty.
                editor.putString(RestApi.API_SERVER_ADDR, mAddr.getText().toString());
                editor.putString(RestApi.API_SERVER_PORT, mPort.getText().toString());
                // commit() writes synchronously, so both values are saved before RestApi.init runs
                // on the next line.
                editor.commit();

                RestApi.init(getApplicationContext());

                SettingServerActivity.this.finish();
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_setting_server;
    }
}
