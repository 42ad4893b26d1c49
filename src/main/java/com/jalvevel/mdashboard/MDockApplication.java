/*
 * Sets up process-wide services when the app starts: the speech engine, the analytics scenario
 * type, and the update checker, whose endpoint depends on the device language. It also holds
 * static login state shared by all code. cloudVersionCode is filled when an update reply is
 * parsed. loginData is set through setLoginInfo or rebuilt lazily by getLoginInfo from the user id
 * that login stored in default preferences.
 */
package com.jalvevel.mdashboard;

import android.preference.PreferenceManager;

import com.iflytek.cloud.SpeechUtility;
import com.jalvevel.mdashboard.model.LoginResponseData;
import com.jalvevel.mdashboard.model.User;
import com.mob.MobApplication;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lzh.framework.updatepluginlib.UpdateConfig;
import org.lzh.framework.updatepluginlib.model.Update;
import org.lzh.framework.updatepluginlib.model.UpdateParser;

public class MDockApplication extends MobApplication {
    public static final String TAG = MDockApplication.class.getSimpleName();

    public static LoginResponseData loginData;
    public static int cloudVersionCode;
    /**
     * Only a default. onCreate always overwrites it according to the device language.
     */
    private String APPUpdateUrl = "https://update-cn.example/api/v2.0/app_versions/MDOCK_ANDROID/20010101";

    @Override
    public void onCreate() {
        super.onCreate();
        //讯飞语音
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
        MobclickAgent.setScenarioType(this.getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        String language = this.getResources().getConfiguration().locale.getLanguage();
        // Languages ending in "zh" use the first endpoint and all others use the second.
        if (language.endsWith("zh")) {
            APPUpdateUrl = "https://update-cn.example/api/v2.0/app_versions/MDOCK_ANDROID/20010101";
        } else {
            APPUpdateUrl = "https://update-intl.example/api/v2.0/app_versions/MDOCK_ANDROID/20010101";
        }
        // The parser expects a JSON array of version records and builds the Update from the last
        // element. The array needs at least one entry, because object is then used without a null
        // check.
        UpdateConfig.getConfig().init(this).url(APPUpdateUrl).jsonParser(new UpdateParser() {
            @Override
            public Update parse(String content) {
                try {
                    JSONArray array = new JSONArray(content);
                    JSONObject object = null;
                    // the last entry of the array is used
                    for (int i = 0; i < array.length(); i++) {
                        object = array.getJSONObject(i);
                    }
                    // The whole raw reply is passed to the Update, and the update time is set to
                    // the parse moment, not to any value from the reply.
                    Update update = new Update(content);
                    update.setUpdateTime(System.currentTimeMillis());
                    update.setUpdateUrl(object.optString("updateUrl"));
                    // Kept in the static field so other code can compare it with the installed
                    // build. optInt gives 0 when "buildCode" is missing.
                    cloudVersionCode = object.optInt("buildCode");
                    update.setVersionCode(cloudVersionCode);
                    update.setVersionName(object.optString("version"));
                    update.setUpdateContent(object.optString("releaseInfo"));
                    // Updates are never forced. Whether the user may skip one comes from the
                    // record's "ignorable" value, which defaults to false.
                    update.setForced(false);
                    update.setIgnore(object.optBoolean("ignorable"));

                    return update;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returns null when the reply is not a valid JSON array or its last element is
                    // not an object.
                    return null;
                }
            }
        });
    }

    public void setLoginInfo(LoginResponseData response) {
        // Overwrites the static field, so the new value is seen through every instance and by
        // getLoginInfo.
        loginData = response;
    }

    /**
     * Never returns null. With nothing stored, a fresh object with the user id stored at login is
     * created and kept.
     */
    public LoginResponseData getLoginInfo() {
        if (loginData == null) {
            loginData = new LoginResponseData();
            loginData.user = new User();
            loginData.user.id = PreferenceManager.getDefaultSharedPreferences(this).getString(LoginActivity.USERID, "");
        }
        return loginData;
    }


}
