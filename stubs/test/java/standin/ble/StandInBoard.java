// Stand-in for the BLE board the app drives and programs (no real board here): a peripheral on Robolectric's
// Bluetooth shadows that advertises service FFF0, serves FFF2/FFF6 (CCCD 0x2902 on FFF6), answers {"ID":"project"},
// records the JSON the app writes and speaks the STK500 v1 bootloader protocol over FFF6 into a flash memory.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * StandInBoard board = StandInBoard.attach(context, projectId); ... board.detach();
 * The board advertises every 100 ms to the app's running LE scans (delivered on the main looper, so a test idles
 * it). GATT callbacks reach the app on the board's own thread, one at a time, as from a real Bluetooth stack.
 */
public class StandInBoard implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String NAME = "mCookie-StandIn";
    public static final String ADDRESS = "02:00:00:0B:0A:0D";
    public static final UUID SERVICE = uuid16(0xFFF0), CHAR_F2 = uuid16(0xFFF2), CHAR_F6 = uuid16(0xFFF6),
            CCCD = uuid16(0x2902);
    static final String ID_REQUEST = "{\"ID\":\"project\"}";
    static final int NOTIFY_LEN = 20;

    public volatile String projectId;
    public volatile int rssi = -40;
    public volatile boolean silent;                              // bootloader gives no answer at all
    public volatile byte[] signature = {0x1E, (byte) 0x95, 0x0F}; // ATmega328P
    public volatile int refused = -1;                            // a bootloader command answered STK_FAILED
    public final byte[] flash = new byte[32 * 1024];
    public final List<String> written = new CopyOnWriteArrayList<>(); // JSON objects the app wrote, in order

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] record;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean advertPosted = new AtomicBoolean();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInBoard");
        t.setDaemon(true);
        return t;
    });
    // session state, used on the board thread only
    private BluetoothGatt gatt;
    private volatile ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic out;
    private volatile boolean notifying;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private int address;

    public static StandInBoard attach(Context context, String projectId) {
        return new StandInBoard(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(),
                projectId);
    }

    private StandInBoard(BluetoothAdapter adapter, String projectId) {
        this.adapter = adapter;
        this.projectId = projectId;
        Arrays.fill(flash, (byte) 0xFF);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        // flags, complete list of 16-bit service UUIDs (FFF0), complete local name; 62 bytes as Android reports
        record = Arrays.copyOf(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF,
                (byte) (name.length + 1), 0x09}, 62);
        System.arraycopy(name, 0, record, 9, name.length);
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(this);
        thread.scheduleWithFixedDelay(this::advertise, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** The board is switched off: the link drops and it no longer advertises. */
    public void detach() {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(null);
        post(null, () -> {
            if (shadowGatt != null && shadowGatt.isConnected())
                shadowGatt.notifyDisconnection(ADDRESS);
            thread.shutdown();
        }, 0);
    }

    /** The board advertises under another name. */
    public void rename(String name) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
    }

    /** True while the app holds an open link to the board. */
    public boolean isConnected() {
        ShadowBluetoothGatt g = shadowGatt;
        return g != null && g.isConnected() && !g.isClosed();
    }

    /** True once the app has enabled notifications on FFF6 of the current connection. */
    public boolean isNotifying() {
        return notifying;
    }

    /** Sends one JSON text (e.g. {"temp":"25"}) to the app as one FFF6 notification. */
    public void send(String json) {
        post(null, () -> notifyApp(json.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE), 0);
    }

    private void advertise() {
        if (advertPosted.getAndSet(true))
            return;
        main.post(() -> {
            advertPosted.set(false);
            if (thread.isShutdown())
                return;
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks()))
                if (shadowAdapter.getLeScanCallbacks().contains(cb)) // one found board may stop the scan
                    cb.onLeScan(device, rssi, record.clone());
        });
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt sg = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int rw = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic f6 = new BluetoothGattCharacteristic(CHAR_F6,
                write | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, rw);
        f6.addDescriptor(new BluetoothGattDescriptor(CCCD, rw));
        service.addCharacteristic(new BluetoothGattCharacteristic(CHAR_F2, write, rw));
        service.addCharacteristic(f6);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(f6);
        // notifications carry their value in a twin of FFF6, so they never overwrite what the app is writing
        final BluetoothGattCharacteristic twin = new BluetoothGattCharacteristic(CHAR_F6, f6.getProperties(), rw);
        new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(twin);
        final BluetoothGattCallback appCallback = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                // a link takes a moment to go down: a gatt.close() right after disconnect() hears nothing
                post(sg, () -> appCallback.onConnectionStateChange(g, status, newState), newState == 0 ? 50 : 0);
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                post(sg, () -> appCallback.onServicesDiscovered(g, status), 0);
            }

            @Override
            public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
                post(sg, () -> appCallback.onMtuChanged(g, mtu, status), 0);
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                final boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                post(sg, () -> {
                    if (d.getUuid().equals(CCCD) && d.getCharacteristic().getUuid().equals(CHAR_F6))
                        notifying = on;
                    appCallback.onDescriptorWrite(g, d, status);
                }, 0);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c,
                                              final int status) {
                final byte[] data = c.getValue().clone();
                post(sg, () -> {
                    appCallback.onCharacteristicWrite(g, c, status);
                    if (c.getUuid().equals(CHAR_F6))
                        received(data);
                }, 0);
            }
        });
        post(null, () -> {
            gatt = newGatt;
            shadowGatt = sg;
            app = appCallback;
            out = twin;
            notifying = false;
            in.reset();
            sg.notifyConnection(ADDRESS);
        }, 0);
    }

    // Runs r on the board thread; callbacks of a closed BluetoothGatt (sg) are dropped, as close() unregisters them.
    private void post(final ShadowBluetoothGatt sg, final Runnable r, long delay) {
        if (thread.isShutdown())
            return;
        thread.schedule(() -> {
            try {
                if (sg == null || !sg.isClosed())
                    r.run();
            } catch (RuntimeException e) {
                main.post(() -> {
                    throw e; // as on a device, an exception out of the app's callback ends the app
                });
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void notifyApp(byte[] data, int chunk) {
        if (gatt == null || !notifying || shadowGatt.isClosed() || !shadowGatt.isConnected())
            return;
        for (int i = 0; i < data.length; i += chunk) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + chunk));
            out.setValue(part);
            app.onCharacteristicChanged(gatt, out, part);
        }
    }

    // Bytes written to FFF6 are buffered until a whole JSON object or STK500 command is there.
    private void received(byte[] data) {
        in.write(data, 0, data.length);
        byte[] b = in.toByteArray();
        int used;
        while (b.length > 0 && (used = b[0] == '{' ? json(b) : stk(b)) > 0)
            b = Arrays.copyOfRange(b, used, b.length);
        in.reset();
        in.write(b, 0, b.length);
    }

    private int json(byte[] b) {
        boolean inString = false;
        for (int i = 1; i < b.length; i++) {
            if (inString) {
                if (b[i] == '\\') i++;
                else if (b[i] == '"') inString = false;
            } else if (b[i] == '"') {
                inString = true;
            } else if (b[i] == '}') {
                String s = new String(b, 0, i + 1, StandardCharsets.UTF_8);
                written.add(s);
                if (s.equals(ID_REQUEST))
                    notifyApp(("{\"ID\":\"" + projectId + "\"}").getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
                return i + 1;
            }
        }
        return 0;
    }

    // Returns the length of the command at the start of b, 0 while it is incomplete; other bytes are dropped.
    private int stk(byte[] b) {
        int n;
        switch (b[0]) {
            case 0x30: case 0x50: case 0x51: case 0x75: n = 2; break; // GET_SYNC, ENTER/LEAVE_PROGMODE, READ_SIGN
            case 0x55: n = 4; break;                                   // LOAD_ADDRESS lo hi
            case 0x74: n = 5; break;                                   // READ_PAGE size_hi size_lo 'F'
            case 0x64: n = b.length < 3 ? 5 : 5 + ((b[1] & 0xFF) << 8 | (b[2] & 0xFF)); break; // PROG_PAGE ... data
            default: return 1;
        }
        if (b.length < n)
            return 0;
        if (!silent)
            notifyApp(answer(b, n), NOTIFY_LEN);
        return n;
    }

    private byte[] answer(byte[] b, int n) {
        if (b[n - 1] != 0x20)
            return new byte[]{0x15};                                   // STK_NOSYNC
        if (b[0] == refused)
            return new byte[]{0x14, 0x11};                             // STK_FAILED
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(0x14);                                                 // STK_INSYNC
        if (b[0] == 0x75)
            a.write(signature, 0, 3);
        else if (b[0] == 0x55)
            address = ((b[1] & 0xFF) | (b[2] & 0xFF) << 8) * 2;        // word address
        else if (b[0] == 0x64 || b[0] == 0x74) {
            int size = (b[1] & 0xFF) << 8 | (b[2] & 0xFF);
            if (address + size > flash.length)
                return new byte[]{0x14, 0x11};                         // STK_FAILED
            if (b[0] == 0x64)
                System.arraycopy(b, 4, flash, address, size);
            else
                a.write(flash, address, size);
        }
        a.write(0x10);                                                 // STK_OK
        return a.toByteArray();
    }

    private static UUID uuid16(int id) {
        return new UUID(((long) id << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
