/*
 * Builds one shared Retrofit client for the dashboard REST API and wraps each endpoint in a static
 * method. One of the init methods must run before any wrapper, because every wrapper goes through
 * restService, which only init sets; calling init again replaces the client. Endpoints declared as
 * Observable are run on the IO scheduler and report to the caller's Observer on the Android main
 * thread. Endpoints declared as Call are returned unexecuted. Each request carries the login token
 * that was read from default shared preferences when init ran, and init also rebuilds MQTT_BROKER
 * from the stored server address.
 */
package com.jalvevel.mdashboard.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.jalvevel.mdashboard.LoginActivity;
import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.DeviceList;
import com.jalvevel.mdashboard.model.Project;
import com.jalvevel.mdashboard.model.ProjectList;
import com.jalvevel.mdashboard.model.ProjectSeries;
import com.jalvevel.mdashboard.model.Result;
import com.jalvevel.mdashboard.model.Series;
import com.jalvevel.mdashboard.model.WidgetList;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class RestApi {

    /**
     * Written only by the init methods; each init replaces it with a client built from that call's
     * base URL.
     */
    private static Retrofit retrofit;

    /**
     * Preference keys; a stored address or port overrides the defaults below when init(Context)
     * builds the URL.
     */
    public static String API_SERVER_ADDR = "ApiServerAddr";
    public static String API_SERVER_PORT = "ApiServerPort";

    /**
     * init(Context) overwrites this from the device locale, so code that reads it before init sees
     * the value assigned here.
     */
    public static String DEF_SERVER_ADDR = "api-cn.dashboard.example";
    public static String DEF_SERVER_PORT = "";

    /**
     * Evaluated once at class load from the default address; both init methods rebuild it from the
     * stored address. Port 1883 is fixed and does not follow the API port preference.
     */
    public static String MQTT_BROKER = "tcp://" + DEF_SERVER_ADDR + ":1883";

    /**
     * Retrofit generates the implementation. Relative paths have no leading slash, so they resolve
     * beneath the base URL's "/api/v2.0/". RxJava2CallAdapterFactory handles the Observable
     * returns; Call returns stay plain Retrofit calls.
     */
    public interface RestService {
        // api v2.0
        @GET("seriesList")
        Observable<List<Series>> getSeries();

        @GET("projects")
        Observable<ProjectList> getProjects(@Query("offset") int offset, @Query("limit") int limit);

        @GET("seriesProjects/{slug}")
        Observable<ProjectSeries> getProjectsBySeries(@Path("slug") String slug);

        /**
         * The raw ResponseBody lets the caller stream the firmware bytes rather than have Gson
         * parse them.
         */
        @GET("projects/{project}/download/{core}")
        Call<ResponseBody> getFirmware(@Path("project") String project, @Path("core") String core);

        @GET
        Call<ResponseBody> getPdf(@Url String url);

        @PUT("projects/{project}")
        Call<ResponseBody> setProjectAvatar(@Path("project") String project, @Body Project body);

        @PUT("devices/{device}")
        Call<ResponseBody> setDeviceAvatar(@Path("device") String device, @Body Device body);

        @GET("devices")
        Observable<DeviceList> getDevices(@Query("offset") int offset, @Query("limit") int limit);

        @GET("pub_devices")
        Observable<DeviceList> getPubDevices(@Query("offset") int offset, @Query("limit") int limit);

        @GET("devices/{device}")
        Observable<Device> getDevice(@Path("device") String device);

        @DELETE("devices/{device}")
        Observable<ResponseBody> deleteDevice(@Path("device") String device);

        @GET("devices/{device}/widgets")
        Observable<WidgetList> getDeviceWidgets(@Path("device") String device, @Query("token") String token);

        @PUT("devices/{device}/widgets")
        Call<ResponseBody> putDeviceWidgets(@Path("device") String device, @Body WidgetList widgetList);

        @GET("projects/{project}/widgets")
        Observable<WidgetList> getProjectWidgets(@Path("project") String project, @Query("token") String token);

        @PUT("projects/{project}/widgets")
        Observable<Result> putProjectWidgets(@Path("project") String project, @Body WidgetList widgetList);

        /**
         * Returned as a Call so the caller can run it synchronously or enqueue it; Gson parses the
         * JSON array into the list.
         */
        @GET("registsByMac/{mac}")
        Call<List<Device>> getRegisterDevices(@Path("mac") String mac);

        @PUT("regists/{device}")
        Observable<Device> registerDevices(@Path("device") String device, @Body Device body);

        @PUT("devices/{deviceID}/reset_token")
        Observable<ResponseBody> resetToken(@Path("deviceID") String deviceID, @Body Map<String, Object> body);

        @PUT("devices/{device}/share")
        Observable<ResponseBody> shareDevice(@Path("device") String device, @Body Map<String, Object> body);

        /**
         * The raw Map is serialized by Gson as a JSON object whose keys are the map's keys; the
         * trailing slash is part of the resolved path.
         */
        @POST("da/")
        Observable<ResponseBody> postDeviceAction(@Body Map body);

        @POST("dp/")
        Observable<ResponseBody> postDeviceProperty(@Body Map body);

    }

    /**
     * Null until an init method runs; a wrapper called before that throws NullPointerException.
     */
    private static RestService restService;

    /**
     * Uses the given base URL as is, and Retrofit rejects a base URL whose path does not end in
     * "/". Unlike init(Context), it installs no authenticator, so a 401 response reaches the
     * caller without a retry.
     */
    public static void init(Context context, String url) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once and captured by the interceptor. A token saved after this call is not sent
        // until init runs again. When no token is stored, the literal "no token" is sent.
        final String token = pref.getString(LoginActivity.TOKEN, "no token");

        // This overload does not reset DEF_SERVER_ADDR per locale, so the fallback is whatever
        // that field currently holds.
        MQTT_BROKER = "tcp://" + pref.getString(RestApi.API_SERVER_ADDR,

                RestApi.DEF_SERVER_ADDR) + ":1883";

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder()
                                .header("x-login-token", token)
                                .method(original.method(), original.body());
                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                }).connectTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url)
                .client(okHttpClient)
                .build();
        restService = retrofit.create(RestService.class);
    }

    public static void init(Context context) {
        Configuration cfg = context.getResources().getConfiguration();
        // A locale country of "CN" selects the cn host and any other country selects the intl
        // host. A stored ApiServerAddr still wins in both cases.
        if (cfg.locale.getCountry().equals("CN")){
            DEF_SERVER_ADDR = "api-cn.dashboard.example";
        }else {
            DEF_SERVER_ADDR = "api-intl.dashboard.example";
        }
        // On a 401 challenge, OkHttp retries with the request the authenticator returns, which
        // carries the ucLoginToken header read from preferences at that moment. When the refused
        // request already carried that same token, the authenticator returns null and the retry
        // stops.
        TokenAuthenticator authenticator = new TokenAuthenticator(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String token = pref.getString(LoginActivity.TOKEN, "no token");
        String port = pref.getString(RestApi.API_SERVER_PORT, RestApi.DEF_SERVER_PORT);

        String url = "https://" + pref.getString(RestApi.API_SERVER_ADDR,
                RestApi.DEF_SERVER_ADDR) + (port.isEmpty() ? "" : ":" + port) + "/api/v2.0/";

        MQTT_BROKER = "tcp://" + pref.getString(RestApi.API_SERVER_ADDR,
                RestApi.DEF_SERVER_ADDR) + ":1883";

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder requestBuilder = original.newBuilder()
                                .header("x-login-token", token)
                                .method(original.method(), original.body());
                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                }).authenticator(authenticator).connectTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url)
                .client(okHttpClient)
                .build();
        restService = retrofit.create(RestService.class);
    }

    /**
     * Same pattern as the other Observable wrappers. subscribeOn(io) keeps the network call off
     * the main thread, and observeOn(mainThread) delivers the callbacks where views can be
     * touched. unsubscribeOn(io) runs the cancellation on an IO thread when the caller disposes.
     * Each call starts a new request.
     */
    public static void getSeries(Observer<List<Series>> observer) {
        restService.getSeries()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Passed as query parameters unchanged: offset 20 and limit 10 give
     * "projects?offset=20&limit=10".
     */
    public static void getProjects(Observer<ProjectList> observer, int offset, int limit) {
        restService.getProjects(offset, limit)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getProjectsBySeries(Observer<ProjectSeries> observer, String slug) {
        restService.getProjectsBySeries(slug)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The caller must execute or enqueue the returned Call and close its ResponseBody.
     */
    public static Call<ResponseBody> getFirmware(String project, String core) {
        return restService.getFirmware(project, core);
    }

    public static Call<ResponseBody> getPdf(String url) {
        return restService.getPdf(url);
    }

    public static Call<ResponseBody> setProjectAvatar(String projectID, Project project) {
        return restService.setProjectAvatar(projectID, project);
    }

    public static Call<ResponseBody> setDeviceAvatar(String deviceID, Device device) {
        return restService.setDeviceAvatar(deviceID, device);
    }

    public static void getDevices(Observer<DeviceList> observer, int offset, int limit) {
        restService.getDevices(offset, limit)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getPubDevices(Observer<DeviceList> observer, int offset, int limit) {
        restService.getPubDevices(offset, limit)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getDevice(Observer<Device> observer, String deviceID) {
        restService.getDevice(deviceID)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void deleteDevice(Observer<ResponseBody> observer, String deviceID) {
        restService.deleteDevice(deviceID)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * This token is sent as a query parameter, in addition to the login header the interceptor
     * adds.
     */
    public static void getDeviceWidgets(Observer<WidgetList> observer, String deviceID, String token) {
        restService.getDeviceWidgets(deviceID, token)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Returns an unexecuted Call, whereas putProjectWidgets runs through an Observer and parses a
     * Result.
     */
    public static Call<ResponseBody> putDeviceWidgets(String deviceID, WidgetList widgetList) {
        return restService.putDeviceWidgets(deviceID, widgetList);
    }

    public static void getProjectWidgets(Observer<WidgetList> observer, String projectID, String token) {
        restService.getProjectWidgets(projectID, token)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void putProjectWidgets(Observer<Result> observer, String projectID, WidgetList widgetList) {
        restService.putProjectWidgets(projectID, widgetList)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static Call<List<Device>> getRegisterDevices(String mac) {
        return restService.getRegisterDevices(mac);
    }

    /**
     * The mac argument fills the {device} segment of "regists/{device}".
     */
    public static void registerDevices(Observer<Device> observer, String mac, Device device) {
        restService.registerDevices(mac, device)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The request body is {"share":2,"shareControl":{"expireAt":<expireAt>}}, with expireAt
     * serialized as a JSON number.
     */
    public static void shareDevice(Observer<ResponseBody> observer, String deviceID, long expireAt) {
        Map<String, Object> body = new HashMap();
        Map<String, Object> shareControl = new HashMap();
        shareControl.put("expireAt", expireAt);
        body.put("share", 2);
        body.put("shareControl", shareControl);
        restService.shareDevice(deviceID, body)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The request body is {"share":2,"shareControl":{},"token":<token>}; the empty map serializes
     * as an empty JSON object.
     */
    public static void resetToken(Observer<ResponseBody> observer, String deviceID, String token) {
        Map<String, Object> body = new HashMap();
        HashMap<String, Object> shareControl = new HashMap();
        body.put("share", 2);
        body.put("shareControl", shareControl);
        body.put("token", token);

        restService.resetToken(deviceID, body)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * isAction true posts the body to "da/" and false posts it to "dp/". Both paths report to the
     * observer on the main thread.
     */
    public static void postDevice(boolean isAction, Observer<ResponseBody> observer, Map body) {
        if(isAction) {
            restService.postDeviceAction(body)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            restService.postDeviceProperty(body)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

    }
}
