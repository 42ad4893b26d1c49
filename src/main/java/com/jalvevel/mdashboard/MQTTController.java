/*
 * Connects the dashboard to one device through a REST API and an MQTT broker. getWidgetList stores
 * the device ID and token, then fetches the device and its widgets. Its onNext builds a fresh MQTT
 * client and options with mqttInit and sets the credentials, then passes the results to the
 * listener. connect must come after that; it subscribes to "dp/" plus the device ID, and each
 * incoming JSON payload goes to the listener as a map. Outgoing values go through sendData, which
 * turns them into a map with processData and posts it over REST, or for a public device only shows
 * a dialog.
 */
package com.jalvevel.mdashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.WidgetList;
import com.jalvevel.mdashboard.util.MapDeserializerDoubleAsIntFix;
import com.sdsmdg.tastytoast.TastyToast;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MQTTController extends Controller {
    /**
     * Both stay null until mqttInit runs, and each mqttInit replaces both, so options set before
     * that call are lost.
     */
    MqttAsyncClient mqttClient;
    MqttConnectOptions mqttConnOpts;
    private Device mDevice_MQTTController;
    /**
     * Set by getWidgetList and used as the topic suffix, the MQTT user name and the "deviceId"
     * entry of outgoing maps.
     */
    private String deviceID;
    /**
     * A null token selects the device's own tokens as the MQTT password; a non-null one is both
     * the password and the credential for the REST fetch.
     */
    private String mToken;
    /**
     * The one-argument constructor leaves this true. A null passed to the other constructor throws
     * when it is unboxed in processData.
     */
    private Boolean mIsPublic = true;
    /**
     * mqttInit sets this to true, and connectionLost with a cause sets it to false; no
     * successful-connect path sets it.
     */
    public boolean isConnecting = true;
    String TAG = "program";

    public MQTTController(Context context, Boolean isPublic) {
        super(context);
        mIsPublic = isPublic;
    }

    public MQTTController(Context context) {
        super(context);
    }

    /**
     * Returns true once the client has accepted the connect request, before the broker answers. A
     * synchronous throw returns false, for example a NullPointerException when mqttInit has not
     * run yet.
     */
    public boolean connect() {
        try {
            // The subscribe follows once the broker has accepted the connection, however long
            // that takes. A failed connect or subscribe is only logged.
            mqttClient.connect(mqttConnOpts, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // QoS 0 means each published data point arrives at most once, with no
                        // redelivery.
                        mqttClient.subscribe("dp/" + deviceID, 0);
                    } catch (MqttException e) {
                        Log.d(TAG, "subscribe中的异常：" + e.toString());
                        e.printStackTrace();
                    }
                }

                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "connect中的异常：" + exception);
                }
            });
            Log.d(TAG, "mqttClient:" + mqttClient + "\n__mqttConnOpts:" + mqttConnOpts.toString());

        } catch (Exception e) {
            Log.d(TAG, "connect中的异常：" + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * If unsubscribe throws, disconnect is never attempted and the method returns false.
     */
    public boolean disconnect() {
        try {
            mqttClient.unsubscribe("dp/" + deviceID);
            mqttClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * isForceCloud is passed unchanged to RestApi.postDevice. The observer only logs, so the
     * caller never learns whether the post succeeded.
     */
    public void sendData(boolean isForceCloud, String key, Object data) {
        Log.d(TAG, "sendData data: " + data);
        Observer observer = new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.d(TAG, "onSubscribe: " + d.toString());
            }

            @Override
            public void onNext(ResponseBody value) {
                try {
                    // string() consumes the body, so it can be read only once.
                    Log.d(TAG, "onNext: " + value.string());
                } catch (IOException e) {
                    Log.d(TAG, "onNext: " + e.toString());
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError: " + e.toString());
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onComplete: ");
            }
        };
        try {
            // Any exception from building the map or posting is logged as a warning and dropped.
            Map mSendData = processData(key, data);
            RestApi.postDevice(isForceCloud, observer, mSendData);
        } catch (Exception e) {
            Log.w(TAG, "sendData: " + e.toString());
        }

    }

    /**
     * Example: data {"led":1} becomes {deviceId=id, led=1.0}, since plain Gson reads numbers as
     * Double. Data 42 with type "speed" is not a JSON object, so the parse throws and the map
     * becomes {deviceId=id, speed=42}. JSON keys are added after deviceId, so a "deviceId" key in
     * the data overwrites it.
     */
    public Map processData(String type, Object data) {
        Map mData = new HashMap();

        // A public device gets no map; the listener's dialog handles the value, and null is
        // returned.
        if (mIsPublic) {
            mListener.showPublicDeviceDialog(type, data);
            return null;
        }

        Gson mGson = new Gson();
        Map mDataTemp = null;
        try {
            mDataTemp = mGson.fromJson(data.toString(), HashMap.class);
        } catch (Exception e) {
            Log.d(TAG, "processData: " + e.toString());
        }
        mData.put("deviceId", deviceID);
        if (mDataTemp != null) mData.putAll(mDataTemp);
        else mData.put(type, data);
        return mData;
    }

    @Override
    public void getWidgetList(String token, String deviceName) {
        // Both are stored before the request because onNext reads them later.
        mToken = token;
        deviceID = deviceName;
        Observer<WidgetList> mObserver = new Observer<WidgetList>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(WidgetList value) {
                final Device mDevice = value.device;
                mDevice_MQTTController = mDevice;
                // mqttInit has to run before the user name and password are set, because it
                // creates a new options object.
                mqttInit();
                mqttConnOpts.setUserName(deviceID);
                Log.d(TAG, "onNext mToken: " + mToken);
                // Without a share token, a private device logs in with its secureToken and a
                // public one with its subToken.
                if (mToken == null) {
                    SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String userId = mSharedPreferences.getString(LoginActivity.USERID, "");
                    if(!mIsPublic) mqttConnOpts.setPassword(mDevice.secureToken.toCharArray());
                    else mqttConnOpts.setPassword(mDevice.subToken.toCharArray());
                } else {
                    // The quoted 'Z' is matched as literal text, so the parsed time uses the
                    // default time zone.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    try {
                        // The password is set before the expiry is parsed, so a ParseException
                        // leaves it in place.
                        mqttConnOpts.setPassword(mToken.toCharArray());

                        Date expireAt = format.parse(mDevice.shareControl.expireAt);
                        Date nowDate = new Date();
                        long duration = expireAt.getTime() - nowDate.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The listener gets the device, then the widget list, then the design-mode flag.
                mListener.onDeviceUpdate(mDevice, mDevice.thingDescription);
                mListener.onWidgetList(value);
                // At least one widget turns design mode on with the "run" toast; an empty list
                // turns it off with the "edit" toast.
                if (value.widgets.size() > 0) {
                    mListener.onDesignMode(true);
                    TastyToast.makeText(mContext, mContext.getResources().getString(R.string.onDesignMode_run), TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                } else {
                    mListener.onDesignMode(false);
                    TastyToast.makeText(mContext, mContext.getResources().getString(R.string.onDesignMode_edit), TastyToast.LENGTH_LONG, TastyToast.WARNING);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed fetch reports a null device and description, and no MQTT client is
                // built.
                mListener.onDeviceUpdate(null, null);
            }

            @Override
            public void onComplete() {
            }
        };
        // RestApi is initialised with the context before each request.
        RestApi.init(mContext);
        RestApi.getDeviceWidgets(mObserver, deviceName, mToken);
    }

    @Override
    public void putWidgetList(String guid, WidgetList widgetList) {
        Call<ResponseBody> putCall = RestApi.putDeviceWidgets(guid, widgetList);
        putCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Saved is reported only once the body has been read. A refused save, an
                // IOException or a network failure reports false.
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    Log.d(TAG, "onResponse: " + response.body().string());
                    mListener.onWidgetSave(true);
                } catch (IOException e) {
                    mListener.onWidgetSave(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mListener.onWidgetSave(false);
            }
        });
    }

    /**
     * With a clean session the broker keeps no subscriptions, which is why connect subscribes
     * again every time. Each client gets its own ID, since under MQTT a second connection with
     * the same ID makes the broker drop the first.
     */
    public void mqttInit() {
        isConnecting = true;
        // In-flight QoS state is kept only in memory and is lost with the process.
        MemoryPersistence persistence = new MemoryPersistence();
        try {
            mqttClient = new MqttAsyncClient(RestApi.MQTT_BROKER, MqttAsyncClient.generateClientId(), persistence);
            mqttConnOpts = new MqttConnectOptions();
            mqttConnOpts.setCleanSession(true);
            mqttClient.setCallback(new MqttCallback() {
                // The adapter is registered for Map<String, Object>, the exact type messageArrived
                // parses into, so it handles every payload instead of Gson's default map handling.
                Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<Map<String, Object>>() {
                }.getType(), new MapDeserializerDoubleAsIntFix()).create();

                @Override
                public void connectionLost(Throwable cause) {
                    // Only a non-null cause clears isConnecting.
                    if (cause != null) {
                        isConnecting = false;
                        Log.d(TAG, "Throwable cause:" + cause.toString());
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Map received = null;
                    // The payload is decoded with the platform default charset and must be a JSON
                    // object. If fromJson throws, the exception leaves messageArrived and Paho
                    // closes the connection.
                    String json = new String(message.getPayload());
                    received = gson.fromJson(json, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    // This runs on Paho's callback thread, not the UI thread.
                    mListener.onShowDataFromBluetooth(received);

                    Log.e(TAG, "Topic:" + topic);
                    Log.e(TAG, "Message:" + message.toString());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "Message:" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void cleanSession() {
        // The boolean result of disconnect is ignored here.
        this.disconnect();
    }


}
