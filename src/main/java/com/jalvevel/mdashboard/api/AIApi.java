/*
 * Holds one Retrofit client in static fields, built anew on each initByBaseURL call. The three
 * public methods all forward to the same POST. They differ only by name, so the company and
 * service path segments choose the endpoint. Each returns an unexecuted Call for the caller to
 * execute or enqueue.
 */
package com.jalvevel.mdashboard.api;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Static holder for the AI proxy Retrofit service. Every service is "POST {company}/{service}"
 * with a JSON body; initByBaseURL must run before any call.
 */
public class AIApi {

    /**
     * Replaced by initByBaseURL. Retrofit rejects a base URL whose path does not end in "/".
     */
    public static String BASE_URL = "https://proxy.example";

    private static AIService aiService;
    private static Retrofit retrofit;

    /**
     * Calling again replaces the client and service. Calls already created keep the old client.
     */
    public static void initByBaseURL(Context context, String url) {
        BASE_URL = url;
        // Only the connect timeout is set, so reads and writes keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL)
                .client(client)
                .build();

        aiService = retrofit.create(AIService.class);
    }

    /** 聊天机器人 **/
    public static Call<ResponseBody> sendMChatBotMSG(String company, String service, Map<String, Object> body) {
        return aiService.post(company, service, body);
    }

    /** 删除人脸用户 **/
    public static Call<ResponseBody> baidu_faceDeleteUser(String company, String service, Map<String, Object> body) {
        return aiService.post(company, service, body);
    }

    /** 上传照片 **/
    public static Call<ResponseBody> uploadImage(String company, String service, Map<String, Object> body) {
        return aiService.post(company, service, body);
    }

    private interface AIService {

        /**
         * Retrofit URL-encodes both path segments, and the Gson converter turns the map into the
         * JSON body.
         */
        @POST("{company}/{service}")
        Call<ResponseBody> post(@Path("company") String company, @Path("service") String service, @Body Map<String, Object> body);

    }

}
