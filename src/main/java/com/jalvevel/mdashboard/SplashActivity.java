/*
 * Launch screen that sets up LoginApi, RestApi and the share helper, then decides where to go from
 * the stored login token. With no token it clears local project and firmware files and opens login
 * at once. With a token it waits a second and asks the server for the current user; errorCode
 * "200" refreshes the stored profile and token, re-initialises both APIs and opens SeriesActivity.
 * A rejected or unparseable reply clears the local files and opens login, while a failed request
 * opens login without clearing them.
 */
package com.jalvevel.mdashboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.util.ShareSDKUtil;
import com.sdsmdg.tastytoast.TastyToast;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FilenameFilter;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    private String TAG = "zhu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Both APIs are set up here, before getCurrentUser can be called below.
        LoginApi.init("", this);
        RestApi.init(getApplicationContext());

        ShareSDKUtil.init(getApplicationContext());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "no token" serves as the marker for a missing token, so a stored token with that exact
        // text is treated as absent.
        String LoginToken = settings.getString(LoginActivity.TOKEN, "no token");
        if (LoginToken.equals("no token")) {
            deleteAllProject();
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Handler() binds to the main thread's looper here in onCreate, so the request is
            // started from the main thread after the 1000 ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoginApi.getCurrentUser().enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            Intent intent;
                            try {
                                String reply = response.body().string();
                                String errorCode = new JSONObject(reply).getString("errorCode");
                                // data is read before errorCode is checked, so a reply without a
                                // data object throws and takes the catch path even when errorCode
                                // is not "200".
                                JSONObject data = new JSONObject(reply).getJSONObject("data");
                                if (errorCode.equals("200")) {

                                    SharedPreferences.Editor user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                    // loginToken, nickname, avatar and openId are all required; if
                                    // one is missing, getString throws, apply() is never reached,
                                    // and login is shown.
                                    String mToken = data.getString("loginToken");
                                    user.putString(LoginActivity.TOKEN, mToken);
                                    user.putString(LoginActivity.NICKNAME, data.getString("nickname"));
                                    // Every "//" is removed, so "//img/a.png" becomes "img/a.png".
                                    user.putString("avatar", data.getString("avatar").replace("//", ""));
                                    String email = "you are beautiful@gmail.com";
                                    // Phone is preferred. getString throws when a key is absent,
                                    // so a profile with only an email falls through to the inner
                                    // try, and one with neither stores the fixed fallback text.
                                    try {
                                        email = data.getJSONObject("profile").getString("phone");
                                        if (email == null)
                                            email = data.getJSONObject("profile").getString("email");
                                    } catch (Exception e) {
                                        try {
                                            email = data.getJSONObject("profile").getString("email");
                                        } catch (Exception exception) {
                                            email = "you are beautiful@gmail.com";
                                        }
                                    }
                                    user.putString(LoginActivity.EMAIL, email);
                                    String userid = data.getString("openId");
                                    user.putString(LoginActivity.USERID, userid);
                                    user.apply();

                                    // apply() has already updated the in-memory preferences, so
                                    // both APIs are re-initialised after the refreshed token is in
                                    // place.
                                    RestApi.init(getApplicationContext());
                                    LoginApi.init("", getApplicationContext());

                                    intent = new Intent(SplashActivity.this, SeriesActivity.class);

                                } else {
                                    // Every reply except success ends like this: non-200 or
                                    // unreadable reply. Local files are removed and login is
                                    // shown; a network failure keeps them.
                                    deleteAllProject();
                                    intent = new Intent(SplashActivity.this, LoginActivity.class);
                                }
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                Log.d(TAG, "onResponse: " + e.toString());
                                // Parsing failures also clear local files before opening login,
                                // then show the network warning toast.
                                deleteAllProject();
                                intent = new Intent(SplashActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                                TastyToast.makeText(SplashActivity.this, "网络错误!", TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // The stored token is left in place, so the next launch queries the
                            // server again.
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                            TastyToast.makeText(SplashActivity.this, "网络错误!", TastyToast.LENGTH_SHORT, TastyToast.WARNING);
                        }
                    });
                }
            }, 1000); //默认加载时间
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call and the one in onPause bracket the time this screen is visible for the
        // analytics library.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Deletes the entries directly inside mDock/Projects and mDock/Firmwares under the app's data
     * directory. The folders themselves remain, and a subdirectory that still has contents is left
     * in place because File.delete returns false for it and the result is ignored.
     */
    private void deleteAllProject() {
        String mDockPath = this.getApplicationInfo().dataDir + "/mDock";
        File projectPath = new File(mDockPath + "/Projects");
        if (projectPath.exists()) {
            // The filter accepts every name, so it lists the same entries as listFiles() with no
            // filter.
            File[] files = projectPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return true;
                }
            });
            for (File f : files)
                f.delete();
        }
        projectPath = new File(mDockPath + "/Firmwares");
        if (projectPath.exists()) {
            File[] files = projectPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return true;
                }
            });

            for (File f : files)
                f.delete();
        }
    }
}
