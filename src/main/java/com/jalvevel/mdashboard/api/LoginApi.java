/*
 * Wraps a Retrofit service for the account endpoints behind static helpers, with all state held in
 * static fields. init must run first: it stores the context, picks the server host from the device
 * locale unless a non-empty url overrides it, and builds an OkHttp client that stamps every
 * request with the saved login token and the device language. Creating an instance rebuilds the
 * same static service against the host already chosen. Each static helper forwards to the current
 * service and returns a Call that has not yet been executed.
 */
package com.jalvevel.mdashboard.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalvevel.mdashboard.LoginActivity;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class LoginApi {

    /**
     * Default host; init always replaces it, first by locale and then by a non-empty url argument.
     */
    private static String BASE_URL = "https://accounts.region-cn.example";

    private static LoginService loginService;
    private static Retrofit retrofit;
    /**
     * Set only by init and read by changeBaseUrl and the constructor, so both rely on init having
     * run.
     */
    private static Context context;


    public static void init(String url, Context con) {
        context = con;
        // The language is read once here, so a later language change is picked up only when init
        // runs again.
        final Locale locale = context.getResources().getConfiguration().locale;
        // Runs before the override below, so an explicit url wins. For example, country CN with
        // url null gives the region-cn host, country US with url "" gives the global host, and any
        // non-empty url replaces both.
        changeBaseUrl();

        if (url != null&&!url.equals("")) {
            BASE_URL = url;
        }
        // The token is captured when the client is built, not per request, so after login the
        // client has to be rebuilt (by init or the constructor) to send the new value; with none
        // saved, the literal "no token" is sent.
        final String token = PreferenceManager.getDefaultSharedPreferences(context).getString(LoginActivity.TOKEN, "no token");

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .addHeader("x-login-token", token)
                                .addHeader("Accept-Language", locale.getLanguage())
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(BASE_URL)
                .client(client)
                .build();

        loginService = retrofit.create(LoginService.class);

    }

    /**
     * Rebuilds the shared static client for every instance, against the host init chose. This
     * client sends no Accept-Language header.
     */
    public LoginApi() {
        // Uses the context stored by init and whatever token is saved now, so constructing an
        // instance after login picks up the fresh token.
        final String token = PreferenceManager.getDefaultSharedPreferences(context).getString(LoginActivity.TOKEN, "no token");

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("x-login-token", token)
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(BASE_URL)
                .client(client)
                .build();

        loginService = retrofit.create(LoginService.class);

    }


    /**
     * Only the country part of the locale matters; any country other than CN, including an empty
     * one, selects the global host.
     */
    private static void changeBaseUrl() {
        boolean isCN = false;
        Locale ml = context.getResources().getConfiguration().locale;
        if (ml.getCountry().equals("CN")) {
            isCN = true;
        }
        if (isCN) {
            BASE_URL = "https://accounts.region-cn.example";
        } else {
            BASE_URL = "https://accounts.region-global.example";
        }
    }


    /** 第三方登陆 **/
    public static Call<ResponseBody> do3RDlogin(Map<String, Object> body){
        // Like every helper below, this dereferences loginService, which stays null until init or
        // the constructor has run.
        return loginService.do3RDlogin(body);
    }


    /** 登陆接口 **/
    public static Call<ResponseBody> doLogin(Map<String, Object> body) {
        return loginService.doLogin(body);
    }

    /** 注册接口 **/
    public static Call<ResponseBody> doRegist(Map<String, Object> body) {
        return loginService.doRegist(body);
    }

    /** 获取验证码接口 **/
    public static Call<ResponseBody> sendMsg(Map<String, String> body) {
        // Sets the checkUsername query flag to false.
        return loginService.sendMsg(false, body);
    }

    public static Call<ResponseBody> sendMsg(boolean checkUserName, Map<String, String> body) {
        return loginService.sendMsg(checkUserName, body);
    }

    /** 获取用户接口  **/
    public static Call<ResponseBody> getCurrentUser() {
        return loginService.getCurrentUser();
    }

    /** 更改密码接口 **/
    public static Call<ResponseBody> changePassword(Map<String, Object> body) {
        return loginService.changePassword(body);
    }

    /** 帐号查询 **/
    public static Call<ResponseBody> checkExists(Map<String, String> body) {
        // Always sends checkUsername=false; no overload lets the caller set it.
        return loginService.checkExists(false, body);
    }


    /** 重置密码 **/
    public static Call<ResponseBody> resetPassword(Map<String, Object> body) {
        return loginService.resetPassword(body);
    }


    /**
     * The paths start with a slash, so Retrofit resolves them against the root of BASE_URL's host
     * and drops any path that a custom url carries.
     */
    private interface LoginService {

        @POST("/user/longLogin")
        Call<ResponseBody> doLogin(@Body Map<String, Object> body);

        @POST("/user/register/verifyCode")
        Call<ResponseBody> doRegist(@Body Map<String, Object> body);

        @POST("/user/verifyCode")
        Call<ResponseBody> sendMsg(@Query("checkUsername") boolean check, @Body Map<String, String> body);

        @GET("/user/refresh")
        Call<ResponseBody> getCurrentUser();

        @PATCH("/user/changePassword")
        Call<ResponseBody> changePassword(@Body Map<String, Object> body);

        @POST("/user/checkExists")
        Call<ResponseBody> checkExists(@Query("checkUsername") boolean check,@Body Map<String, String> body);

        @PATCH("/user/resetPassword")
        Call<ResponseBody> resetPassword(@Body Map<String, Object> body);

        @POST("/Shared/app/login")
        Call<ResponseBody> do3RDlogin(@Body Map<String, Object> body);

    }

}
