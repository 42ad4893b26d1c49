// Stand-in for the ShareSDK social sign-in: a platform whose sign-in always authorises its
// stand-in account and reports the profile on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
        this.db = new PlatformDb(name);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    public void showUser(String account) {
        final HashMap<String, Object> profile = new HashMap<>(db.profile);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this, ACTION_USER_INFOR, profile));
    }
}
