package com.jalvevel.mdashboard.util;

import android.app.Activity;

import com.geetest.sdk.GT3Captcha;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the slide captcha and hands its result on the main thread to the listener as JSON with
 * geetest_challenge, geetest_validate and geetest_seccode.
 */
public class GeeTest {

    public interface GeeTestListener {
        void onFinish(String result);
    }

    public void startGeeTest(Activity activity, String username, final GeeTestListener listener) {
        GT3Captcha.verify(new GT3Captcha.Listener() {
            @Override
            public void onSuccess(String challenge, String validate, String seccode) {
                Map<String, String> result = new HashMap<>();
                result.put("geetest_challenge", challenge);
                result.put("geetest_validate", validate);
                result.put("geetest_seccode", seccode);
                listener.onFinish(new JSONObject(result).toString());
            }
        });
    }
}
