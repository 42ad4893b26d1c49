/*
 * Finds a nearby board over Bluetooth LE, connects to it and exchanges JSON text with it, while
 * widget lists come from RestApi and a copy is kept in app storage. scan() starts an LE scan whose
 * callback picks a board that advertises Service_F0 with a strong signal and passes it to
 * connectBLE(). The GATT callback then writes to Characteristic_F2, enables notifications on
 * Characteristic_F6 and asks the board for its project ID. Incoming notifications are buffered,
 * parsed into a map and handed to the listener, and sendData() writes JSON to Characteristic_F6 in
 * timed chunks. Status changes reach the BLEMonitor on the main thread, and the shared mCancel
 * flag makes later scans, connections, sends and callbacks stop once cancel() or cleanSession()
 * has run.
 */
package com.jalvevel.mdashboard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.WidgetList;
import com.jalvevel.mdashboard.util.MapDeserializerDoubleAsIntFix;
import com.jalvevel.mdashboard.util.Tools;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEController extends Controller {
    /**
     * Status values handed to BLEMonitor.statusChanged; BLUETOOTH_ERROR is the only negative one,
     * and postStatus treats any negative value as the end of the session.
     */
    public static final int BLUETOOTH_ERROR = -1;
    public static final int SCANNING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    /**
     * Shared low 64 bits of the three UUIDs below, which differ only in their high 64 bits.
     */
    public static final long leastSigBits = -9223371485494954757L;
    public static final UUID Characteristic_F6 = new UUID(0x0000FFF600001000L, leastSigBits);
    public static final UUID Service_F0 = new UUID(0x0000FFF000001000L, leastSigBits);
    public static final UUID Characteristic_F2 = new UUID(0x0000FFF200001000L, leastSigBits);

    private BLEMonitor mMonitor;
    /**
     * Set to true once the write to Characteristic_F2 has been issued after a successful service
     * discovery.
     */
    private boolean baudRateSet = false;
    /**
     * Notification text held until a complete message has arrived; only onCharacteristicChanged
     * reads and writes it.
     */
    String receiveBuffer = "";
    /**
     * sb, parseIndex and messageTimestamp below hold parseJsonStr's state between calls: the line
     * being built, the read position in the current array and the time of the last call.
     */
    StringBuilder sb = new StringBuilder();
    Gson gson;
    /**
     * Assigned only after service discovery succeeds, so sendData drops data and returns until a
     * connection is ready.
     */
    BluetoothGatt mGatt;
    /**
     * Largest number of bytes sendData writes to Characteristic_F6 in one write.
     */
    public static int BLE_MSG_BUFFER_LEN = 18;
    int parseIndex = 0;
    long messageTimestamp = 0;
    private boolean mCancel = false;
    // The running LE scan, stopped by cancel().
    private BluetoothAdapter.LeScanCallback mScanCallback;
    // A project ID that the board sent before the dashboard set its listener.
    private String mProjectID;

    /**
     * Receives the status constants above, always through postStatus and so always on the main
     * thread.
     */
    public interface BLEMonitor {
        void statusChanged(int status);
    }

    public BLEController(Context context, BLEMonitor bleMonitor) {
        // The Controller constructor closes the session of any earlier current controller and
        // makes this one current.
        super(context);
        mMonitor = bleMonitor;

        // Every Map<String, Object> parse in this class, including each notification, goes through
        // MapDeserializerDoubleAsIntFix instead of Gson's default map handling.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(new TypeToken<Map<String, Object>>() {
        }.getType(), new MapDeserializerDoubleAsIntFix());
        gson = builder.create();
    }

    /**
     * A project ID that came before the listener is handed on to it now, once.
     */
    @Override
    public void setListener(ControllerDataListener listener) {
        super.setListener(listener);
        if (listener != null && mProjectID != null) {
            listener.onProjectID(mProjectID);
            mProjectID = null;
        }
    }

    /**
     * A negative status first tears down the session through cleanSession(), which also sets
     * mCancel, and only then is the status posted to the main thread. For example,
     * postStatus(BLUETOOTH_ERROR) after a disconnect stops pending sends before the monitor hears
     * about it.
     */
    private void postStatus(final int st) {
        if (st < 0) {
            cleanSession();
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mMonitor.statusChanged(st);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * mCancel is only ever set to true in this class, so after cancel() or cleanSession() no scan,
     * connection or send on this instance goes ahead. A scan still looking for a board stops.
     */
    public void cancel() {
        mCancel = true;
        if (mScanCallback != null)
            BluetoothAdapter.getDefaultAdapter().stopLeScan(mScanCallback);
    }

    /**
     * Returns false only when the device has no Bluetooth adapter. enable() only requests that the
     * adapter be turned on, so it may still be off when this returns true and the scan is started.
     */
    private boolean enableBLE() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        return true;
    }

    // The board names that scan() and Program accept.
    static boolean isBoard(String name) {
        // Null names and names of 8 characters or fewer keep the empty header and fail. For
        // example, "mCookie-1" has 9 characters, so its header is "mCookie" and it passes.
        String nameHeader = "";
        if (name != null && name.length() > 8) nameHeader = name.substring(0, 7);
        return nameHeader.equals("Microdu") || nameHeader.equals("mCookie");
    }

    /**
     * Posts SCANNING, or BLUETOOTH_ERROR when there is no adapter; once a board is chosen,
     * connectBLE posts CONNECTING.
     */
    public void scan() {
        //scanning devices
        if (!enableBLE()) {
            postStatus(BLUETOOTH_ERROR);
            return;
        }
        postStatus(SCANNING);


        final Timer timer = new Timer();
        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // A device without a name gives null here, and isBoard rejects it.
                String name = device.getName();
                if (isBoard(name))
                {
                    boolean serviceFound = false;
                    // Service UUIDs taken from the advertisement; a board that does not list
                    // Service_F0 is skipped, and the scan goes on.
                    ArrayList<UUID> services = Tools.parseAdvertisementPacket(scanRecord);
                    if (services.size() > 0)
                        Log.v("Programmer", "Name:"+name+", Service:"+services.get(0).toString());
                    for (int i = 0; i < services.size(); i++) {
                        if (services.get(i).equals(Service_F0)) {
                            serviceFound = true;
                            break;
                        }
                    }
                    if (serviceFound == false) {
                        return;
                    }
                    // Only a signal above -55 dBm is taken, so the board has to be close. For
                    // example, a result at -60 is ignored and the scan continues, while one at -50
                    // stops the scan and connects.
                    if (rssi > -55) {
                        timer.cancel();
                        // Stopping this callback here keeps the first close board as the one
                        // connected.
                        BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
                        connectBLE(device);

                    }
                }
            }
        };

        // Kept so that cancel() can stop this scan.
        mScanCallback = callback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.stopLeScan(callback);
        // A controller that is already cancelled never starts scanning, although SCANNING has
        // already been posted above.
        if (mCancel)
            timer.cancel();
        else {
            Log.d("program", "adapter.startLeScan() .....");
            adapter.startLeScan(callback);
        }
    }


    /**
     * Opens a GATT connection with autoConnect false. The rest of the setup happens in the
     * callback below, which runs apart from the caller, so each status change still goes through
     * postStatus.
     */
    private void connectBLE(BluetoothDevice device) {
        if (mCancel)
            return;
        postStatus(CONNECTING);
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.d("program", "status :" + status);
                Log.d("program", "newState 2为已经连接:" + newState);
                // A disconnect is reported as BLUETOOTH_ERROR, which also cancels the session.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // getService can find Service_F0 only after discovery, so the setup continues
                    // in onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    postStatus(BLUETOOTH_ERROR);
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A session cancelled while discovery ran is closed here instead of being stored
                // in mGatt, so no later send can reach it.
                if (mCancel) {
                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                    }
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("program", " status == BluetoothGatt.GATT_SUCCESS");
                    // From this point sendData and notifyIoCharactic can use the connection.
                    mGatt = gatt;
                    postStatus(CONNECTED);
                    try {
                        // Blocks this callback for 500 ms between posting CONNECTED and the first
                        // write.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The two bytes are written to Characteristic_F2 as they stand; the log lines
                    // show them as text and as hex, which is "4002" from bytesToHexString.
                    byte[] baudRate = {(byte) 0x40, (byte) 0x02};
                    final BluetoothGattCharacteristic characteristic = gatt.getService(Service_F0).getCharacteristic(Characteristic_F2);

                    if (characteristic != null) {
                        String baudRateStr = new String(baudRate);
                        String baudRateHex = bytesToHexString(baudRate);
                        Log.d("program", "connectBLE()中baudRate :" + baudRateStr);
                        Log.d("program", "connectBLE()中baudRate :" + baudRateHex);

                        boolean b = characteristic.setValue(baudRate);
                        boolean b1 = gatt.writeCharacteristic(characteristic);
                        Log.d("program", "bleControler.writeCharacteristic b: " + b + " b1:" + b1);
                        baudRateSet = true;
                    }
                    // Notification setup is scheduled 100 ms from now and the ID request 200 ms
                    // from now, each on its own Timer thread, so the descriptor write is issued
                    // before the ID request.
                    notifyIoCharactic();
                    getProjectID();

                } else {
                    // A failed discovery only disconnects; BLUETOOTH_ERROR is posted by
                    // onConnectionStateChange when the disconnected state arrives.
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Once cancelled, any later notification closes the connection instead of being
                // parsed.
                if (mCancel) {
                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                    }
                    return;
                }
                // Only Characteristic_F6 carries data from the board; other characteristics are
                // ignored.
                if (characteristic.getUuid().equals(Characteristic_F6)) {
                    byte[] mData = characteristic.getValue();
                    Log.d("program", "onCharacteristicChanged() f6回值 data: " + new String(mData));
                    String s1 = new String(mData);
                    // Notifications can split or join messages. Line breaks are dropped, each '}'
                    // becomes ',' and the whole text is wrapped in one pair of braces. For
                    // example, {"a":1}{"b":2} becomes "a":1,"b":2, and then {"a":1,"b":2}, so both
                    // objects end up in one map. Text that does not end a message yet waits in
                    // the buffer for the next notification.
                    receiveBuffer = receiveBuffer + s1;
                    receiveBuffer = receiveBuffer.replaceAll("\r", "");
                    receiveBuffer = receiveBuffer.replaceAll("\n", "");
                    receiveBuffer = receiveBuffer.replaceAll("\\{", "");
                    receiveBuffer = receiveBuffer.replaceAll("\\}", ",");
                    if (receiveBuffer.endsWith(",")) {
                        Log.d("program", "s1.endsWith(,)==true");
                        // For example, a notification {"a":1 leaves "a":1 waiting in the buffer; a
                        // following }\r\n turns it into "a":1, and the wrap here gives {"a":1}.
                        receiveBuffer = "{" + receiveBuffer.substring(0, receiveBuffer.length() - 1) + "}";
                    } else return;
                    Log.d("program", "onCharacteristicChanged() s1: " + receiveBuffer);
                    // Gson throws JsonSyntaxException when the rewritten text is still not valid
                    // JSON, and then the lines below, including the clearing of the buffer, do not
                    // run.
                    Map<String, Object> dataMap = gson.fromJson(receiveBuffer, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    // checkProjectID both detects an ID reply and forwards it; its result is only
                    // used for the log line.
                    boolean sameDevice = checkProjectID(dataMap);
                    if (sameDevice) {
                        Log.d("program", "设备匹配...");

                    }
                    // The buffer is emptied after every parse.
                    receiveBuffer = "";
                    // Every parsed map, ID replies included, is passed on directly from this
                    // callback, while the project ID alone is posted to the main thread.
                    if (mListener != null)
                        mListener.onShowDataFromBluetooth(dataMap);
                }

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.d("program", "onCharacteristicWrite status1 : " + status + "  uuid: " + characteristic.getUuid());
                // Writes are only logged; sendData does not wait for this callback before its next
                // chunk.
                if (characteristic.getUuid().equals(Characteristic_F2)) {
                    Log.d("program", "onCharacteristicWrite f2 status2 : " + status);
                }
            }

        };
        device.connectGatt(mContext, false, callback);
    }

    /**
     * Turns on notifications for Characteristic_F6. It writes ENABLE_NOTIFICATION_VALUE to the
     * Client Characteristic Configuration descriptor (0x2902) and enables local delivery with
     * setCharacteristicNotification; Android needs both before onCharacteristicChanged is called.
     * It runs 100 ms later on a Timer thread, after mGatt has been set.
     */
    private void notifyIoCharactic() {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("program", "notifyIoCharactic()...");
                UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                final BluetoothGattCharacteristic characteristic = mGatt.getService(Service_F0).getCharacteristic(Characteristic_F6);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean b = mGatt.writeDescriptor(descriptor);

                boolean b1 = mGatt.setCharacteristicNotification(characteristic, true);
                Log.d("program", "notifyIoCharactic() b: " + b + " b1: " + b1);
            }
        }, 100);
    }

    // Only the first entry of the map is inspected for the "ID" key
    private boolean checkProjectID(Map<String, Object> dataMap) {
        // The "ID" value must be a JSON string, because of the cast below. Returns true only when
        // the first entry is "ID", and then passes the ID to the listener on the main thread, or
        // keeps it for setListener while there is none.
        String waibu_projectID = null;
        Iterator<Map.Entry<String, Object>> entries = dataMap.entrySet().iterator();
        if (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            if (entry.getKey().equals("ID")) {
                waibu_projectID = (String) entry.getValue();
                Log.d("program", "waibu_projectID : " + waibu_projectID);
            }
            if (waibu_projectID != null) {
                final String finalWaibu_projectID = waibu_projectID;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null)
                            mListener.onProjectID(finalWaibu_projectID);
                        else
                            mProjectID = finalWaibu_projectID;
                    }
                };
                mainHandler.post(myRunnable);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends {"ID":"project"} to the board 200 ms from now; the reply comes back as a notification
     * and is picked up by checkProjectID.
     */
    private void getProjectID(){
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                sendData(true, "ID", "project");
            }
        }, 200);
    }

    /**
     * Adds bytes to sb until a newline and returns that line with its newline, or returns null and
     * keeps the partial text in sb when the array ends first. A gap of more than 1000 ms since the
     * last call drops the partial text. After a line is returned, parseIndex stays past it, so
     * another call with the same array reads the next line. For example, "ab\ncd" returns "ab\n",
     * then null with "cd" kept. Each byte becomes one char, so only single-byte characters come
     * out as sent.
     */
    private String parseJsonStr(byte[] data) {
        long curstamp = new Date().getTime();
        if (messageTimestamp > 0 && curstamp - messageTimestamp > 1000) {
            sb = new StringBuilder();
            parseIndex = 0;
        }
        messageTimestamp = curstamp;
        while (parseIndex < data.length) {
            byte c = data[parseIndex++];
            sb.append((char) c);
            if (c == '\n') {
                String str = sb.toString();
                sb = new StringBuilder();
                return str;
            }
        }
        parseIndex = 0;
        return null;
    }

    @Override
    public void getWidgetList(String userID, final String projectId) {
        Observer<WidgetList> observer = new Observer<WidgetList>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onError(Throwable e) {
                WidgetList wl = loadLocalWidget(projectId);
                if ( wl == null )
                    mListener.onDeviceUpdate(null, null);
                else {
                    mListener.onDeviceUpdate(null, wl.project.thingDescription);
                    mListener.onWidgetList(wl);
                    mListener.onDesignMode(true);
                }
            }

            @Override
            public void onNext(WidgetList widgetList) {
                mListener.onDeviceUpdate(null, widgetList.project.thingDescription);
                mListener.onWidgetList(widgetList);
                mListener.onDesignMode(true);
                saveProjectWidget(projectId, widgetList);
            }

            @Override
            public void onComplete() {
            }
        };
        RestApi.getProjectWidgets(observer, projectId, mToken);
    }

    /**
     * Reads the text that saveProjectWidget wrote with writeUTF from dataDir/Widgets/<projectID>.
     * A missing or unreadable file is logged and gives null.
     */
    private WidgetList loadLocalWidget(String projectID) {
        File newFile;
        File dir = new File(mContext.getApplicationInfo().dataDir + "/" + "Widgets");
        if (!dir.exists()) {
            dir.mkdir();
        }
        newFile = new File(dir.getPath() + "/" + projectID);
        try (FileInputStream fis = new FileInputStream(newFile.getPath());
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            String s = ois.readUTF();
            WidgetList wl = gson.fromJson( s, WidgetList.class );
            return wl;
        } catch (Exception e) {
            Log.e("BLEController", this.toString());
        }
        return null;
    }

    /**
     * Stores the list as JSON through ObjectOutputStream.writeUTF in dataDir/Widgets/<projectID>
     * and replaces any earlier copy for that project. writeUTF throws UTFDataFormatException for
     * text whose encoding is longer than 65535 bytes; that error and any other are only printed.
     */
    private void saveProjectWidget(String projectID, WidgetList widgetList){
        String s = gson.toJson(widgetList);
        File dir = new File(mContext.getApplicationInfo().dataDir + "/" + "Widgets");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File newFile = null;
        String path = mContext.getApplicationInfo().dataDir + "/" + "Widgets" + "/" + projectID;
        newFile = new File(path);

        try (FileOutputStream fos = new FileOutputStream(newFile.getPath());
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeUTF(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putWidgetList(String userID, WidgetList widgets) {
        // BLE do not support this function
    }

    @Override
    public void sendData(boolean enable, String key, Object obj) {
        Log.d("program", "sendData: fieldName " + key + " obj: " + obj.toString());
        if (mCancel) {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
            }
            return;
        }
        // Before service discovery has succeeded there is no connection, and the data is dropped.
        if (mGatt == null) {
            Log.d("program", "sendData()中被调的mGatt == null");
            return;
        }
        if (mCancel) {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
            }
            return;
        }
        final BluetoothGattCharacteristic characteristic = mGatt.getService(Service_F0).getCharacteristic(Characteristic_F6);
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, String.valueOf(obj));
        final byte data[] = gson.toJson(map).getBytes();

        // Send the payload in chunks of at most BLE_MSG_BUFFER_LEN bytes every 30 ms
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int offset = 0;
            int length = 0;

            @Override
            public void run() {
                if (mCancel) {
                    if (mGatt != null) {
                        mGatt.disconnect();
                        mGatt.close();
                    }
                    timer.cancel();
                    return;
                }
                // For example, a 40-byte payload goes out as 18, 18 and 4 bytes on the ticks at 0,
                // 30 and 60 ms, and the third tick cancels the timer.
                length = data.length - offset;
                if (length > BLE_MSG_BUFFER_LEN) length = BLE_MSG_BUFFER_LEN;
                byte subData[] = new byte[length];
                System.arraycopy(data, offset, subData, 0, subData.length);
                offset += length;
                String string = new String(subData);
                Log.d("program", "发送的buffer->f6 :" + string);
                String hexString = bytesToHexString(subData);
                Log.d("program", "发送的buffer->f6 :" + hexString);
                characteristic.setValue(subData);
                // A refused write stops the whole send: chunks already written stay sent and the
                // rest is dropped.
                if (!mGatt.writeCharacteristic(characteristic))
                    timer.cancel();
                if (data.length <= offset) {
                    timer.cancel();
                }
            }
        }, 0, 30);
    }

    @Override
    public void cleanSession() {
        cancel();
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
    }

    @Override
    public boolean connect() {
        return true;
    }

    @Override
    public boolean disconnect() {
        return true;
    }

    /**
     * Returns null for a null or empty array, and otherwise two lowercase hex digits for each
     * byte. For example, {(byte) 0xFF, 0x0A} gives "ff0a".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking turns a negative byte such as -1 into 255, so it prints as "ff" and not as a
            // sign-extended int.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
