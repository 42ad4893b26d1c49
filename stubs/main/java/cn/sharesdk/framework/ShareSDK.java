// Stand-in for the ShareSDK social sign-in: gives the stand-in platforms.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    // The stand-in platforms need no keys or set-up.
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
