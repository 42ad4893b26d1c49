/*
 * Wires five rows of the settings layout to one click handler that dispatches on view id. Three
 * rows open further screens and one starts the update plugin's check. Logout clears the stored
 * token and the in-memory login info, then restarts from SplashActivity in a new task.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import org.lzh.framework.updatepluginlib.UpdateConfig;

/**
 * Settings: server, password, messages, update check and logout.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        // Every id here must exist in activity_setting, because findViewById returns null for a
        // missing one.
        for (int id : new int[]{R.id.setting_server, R.id.setting_password, R.id.setting_message,
                R.id.setting_update, R.id.setting_logout}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_server) {
            startActivity(new Intent(this, SettingServerActivity.class));
        } else if (id == R.id.setting_password) {
            startActivity(new Intent(this, SettingPasswordActivity.class));
        } else if (id == R.id.setting_message) {
            startActivity(new Intent(this, MessageActivity.class));
        } else if (id == R.id.setting_update) {
            UpdateConfig.getConfig().check(this);
        } else if (id == R.id.setting_logout) {
            // Without a token SplashActivity re-inits both APIs, removes local files and shows
            // login.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove(LoginActivity.TOKEN).apply();
            ((MDockApplication) getApplication()).setLoginInfo(null);
            // Splash starts only after both the stored token and the login info are cleared, so it
            // finds the logged-out state.
            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TASK together with NEW_TASK drops every activity in the task, including this
            // one, so Back cannot return to signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_setting;
    }
}
