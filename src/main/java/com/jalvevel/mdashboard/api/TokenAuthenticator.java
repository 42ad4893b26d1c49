package com.jalvevel.mdashboard.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvevel.mdashboard.LoginActivity;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * OkHttp calls this on an auth challenge and retries with the request it returns, one carrying the
 * stored token; it gives up when that token was already refused.
 */
public class TokenAuthenticator implements Authenticator {

    public static String AUTHORIZATION = "ucLoginToken";
    Context mContext;

    public TokenAuthenticator(Context context) {
        // Keeps the application context so no Activity is held.
        this.mContext = context.getApplicationContext();
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        final String authorization = response.request().header(AUTHORIZATION);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String token = pref.getString(LoginActivity.TOKEN, "no token");
        int code =  response.code();
        if (code == 401) {
            if (token.equals(authorization)) return null;
        }
        return response.request().newBuilder()
                .header(AUTHORIZATION, token)
                .build();
    }
}
