/*
 * Lets a signed-in user change their password. The button handler hides the keyboard, checks the
 * length of the new password, then sends the old, new and confirm values through
 * LoginApi.changePassword while a progress dialog is shown. The Retrofit callback closes that
 * dialog and reads the reply's errorCode. A "200" wipes the default shared preferences and
 * restarts at the login screen in a fresh task, while any other code, an unreadable reply or a
 * network failure leaves the user here with a warning toast.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.util.ProgressDialog;
import com.sdsmdg.tastytoast.TastyToast;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingPasswordActivity extends BaseActivity {
    /**
     * Old and new password fields, looked up once in onCreate and read on each click.
     */
    EditText mOld, mNew;
    private String TAG = "zhu";
    /**
     * Reassigned on every accepted click and dismissed by whichever callback ends that request.
     */
    ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_setting_password);

        mOld = (EditText) findViewById(R.id.old_password);
        mNew = (EditText) findViewById(R.id.new_password);

        findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before any toast or progress dialog appears over the
                // form.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // LinkedHashMap keeps insertion order, so iterating the map yields oldPassword,
                // password, confirmPassword in that order.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("oldPassword", mOld.getText().toString());

                String newPass = mNew.getText().toString();
                // Only the new password is checked, for 6 or more characters, so "abc123" passes
                // while "abc12" shows the register error toast and sends no request; the old
                // password may be empty.
                if (newPass.length() >= 6) {
                    params.put("password", newPass);
                    // The same value fills confirmPassword, since the form has a single
                    // new-password field.
                    params.put("confirmPassword", newPass);

                    mDialog = new ProgressDialog(SettingPasswordActivity.this);
                    mDialog.setCancelable(false);
                    mDialog.setMessage(getResources().getString(R.string.reset_in_process));
                    mDialog.show();
                    LoginApi.changePassword(params).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Dismissed first so the dialog closes whatever the outcome below.
                            mDialog.dismiss();
                            try {
                                String reply = response.body().string();
                                Log.d(TAG, "onResponse: " + reply);
                                // org.json's getString also returns numbers as text, so an
                                // errorCode of 200 sent either as a number or as a string matches
                                // "200".
                                String errorCode = new JSONObject(reply).getString("errorCode");
                                if (errorCode.equals("200")) {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    // Clearing the whole default preferences file drops the saved
                                    // login token and every other value stored there, including
                                    // the server address and port written by
                                    // SettingServerActivity, which will then show its defaults.
                                    settings.edit().clear().apply();
                                    TastyToast.makeText(SettingPasswordActivity.this.getApplication(), getResources().getString(R.string.reset_ok), TastyToast.LENGTH_SHORT, TastyToast.SUCCESS);

                                    Intent intent = new Intent(SettingPasswordActivity.this, LoginActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    TastyToast.makeText(SettingPasswordActivity.this.getApplication(), getResources().getString(R.string.check_input), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                                }
                            } catch (Exception e) {
                                // A null body or a reply without errorCode lands here and gets the
                                // same warning as a rejected password.
                                TastyToast.makeText(SettingPasswordActivity.this.getApplication(), getResources().getString(R.string.check_input), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                            }

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Reached only when no HTTP response arrived, hence the network
                            // message rather than the input one.
                            TastyToast.makeText(SettingPasswordActivity.this.getApplication(), getResources().getString(R.string.check_net_is_ok), TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                            mDialog.dismiss();


                        }
                    });

                } else {
                    Toast.makeText(SettingPasswordActivity.this, R.string.register_password_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_setting_password;
    }
}
