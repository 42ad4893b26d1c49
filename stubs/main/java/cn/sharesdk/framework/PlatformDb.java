// Stand-in for the ShareSDK social sign-in: the stand-in account of one platform.
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built from the platform name; ShareSDK keeps the signed-in account's data.
 */
public class PlatformDb {
    final Map<String, Object> profile = new LinkedHashMap<>();

    PlatformDb(String platform) {
        String id = platform.toLowerCase();
        profile.put("userID", id + "-standin-user");
        profile.put("unionid", id + "-standin-union");
        profile.put("nickname", platform + " stand-in");
        profile.put("token", id + "-standin-token");
    }

    public String exportData() {
        return new JSONObject(profile).toString();
    }

    public String getToken() {
        return (String) profile.get("token");
    }
}
