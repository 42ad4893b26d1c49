// Stand-in for the slide-captcha service behind util.GeeTest: every run passes and reports its
// challenge, validate and seccode (random hex) on the main thread.
package com.geetest.sdk;

import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.SecureRandom;

public class GT3Captcha {
    public interface Listener {
        void onSuccess(String challenge, String validate, String seccode);
    }

    public static void verify(final Listener listener) {
        final SecureRandom random = new SecureRandom();
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(hex(random), hex(random), hex(random)));
    }

    private static String hex(SecureRandom random) {
        return String.format("%032x", new BigInteger(128, random));
    }
}
