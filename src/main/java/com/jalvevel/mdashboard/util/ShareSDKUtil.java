/*
 * Passes the given context to ShareSDK so the library is initialised.
 */
package com.jalvevel.mdashboard.util;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

public class ShareSDKUtil {

    public static void init(Context context) {
        ShareSDK.initSDK(context);
    }
}
