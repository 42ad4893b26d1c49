package com.jalvevel.mdashboard.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text of one dictation result: {"ws":[{"cw":[{"w":"..."}]}, ...]} gives the first candidate
 * word of every "ws" entry, joined.
 */
public class JsonParser {

    public static String parseIatResult(String json) {
        StringBuilder ret = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                ret.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
