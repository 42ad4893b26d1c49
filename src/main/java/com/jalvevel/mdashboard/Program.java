/*
 * Flashes a board in a fixed chain: start scans, the first matching advert connects, service
 * discovery starts a worker thread, and program runs the whole bootloader exchange on that thread
 * and posts its final status. Two channels carry data from the GATT callbacks to the worker:
 * mWritten with mWriteStatus signals each finished write, and mReceived queues the bytes notified
 * on F6. mCancel, mGatt, mCall and the scan callback are shared by the callbacks, the worker and
 * the caller, and are changed under the object's lock. cancel may come at any point; postStatus
 * and completed check it, so reporting and waiting stop once it is set.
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
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Project;
import com.jalvevel.mdashboard.model.SupportedBoard;
import com.jalvevel.mdashboard.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Flashes a project's firmware onto the nearest board over BLE. The board's STK500 v1 bootloader
 * is reached through characteristic F6. Statuses go to the listener on the main thread: 1 scanning,
 * 2 connecting, 3 connected, 4 core read, 5 downloading, 6 programming, 7 verifying, 8 done.
 * 8 and every negative status are the last one of a run.
 */
public class Program {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Milliseconds to wait for a write to complete or for each byte of an answer.
    private static final long TIMEOUT = 1000;
    private static final byte STK_INSYNC = 0x14, STK_OK = 0x10, CRC_EOP = 0x20;
    // AVR chip signature → core name, as projects name their supportedBoards, and flash page size.
    private static final Object[][] CORES = {
            {0x1E950F, "atmega328p", 128},
            {0x1E960A, "atmega644p", 256},
            {0x1E9705, "atmega1284p", 256},
    };

    private final Context mContext;
    private final String mDataDir;
    private final String mProjectID;
    private final ProgramListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once and never cleared, so an instance runs at most one session; a new run needs a new
     * Program.
     */
    private volatile boolean mCancel = false;
    private BluetoothAdapter.LeScanCallback mScanCallback;
    private BluetoothGatt mGatt;
    /**
     * Set by the worker and cancelled by cancel on another thread, hence volatile.
     */
    private volatile Call<ResponseBody> mCall;
    /**
     * The F6 characteristic, assigned in program and used by command for every bootloader
     * exchange.
     */
    private BluetoothGattCharacteristic mIo;
    /**
     * Gets one permit for each completed characteristic or descriptor write; mWriteStatus holds
     * the GATT status of that write.
     */
    private final Semaphore mWritten = new Semaphore(0);
    private volatile int mWriteStatus;
    /**
     * Bytes notified on F6, in arrival order, taken one at a time by command.
     */
    private final LinkedBlockingQueue<Byte> mReceived = new LinkedBlockingQueue<Byte>();

    public interface ProgramListener {
        void statusChanged(int status);
    }

    public Program(Context context, String dataDir, String projectID, ProgramListener listener) {
        mContext = context;
        mDataDir = dataDir;
        mProjectID = projectID;
        mListener = listener;
    }

    /**
     * After cancel() or a last status nothing more is reported. A last status ends the session.
     */
    private synchronized void postStatus(final int st) {
        if (mCancel)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.statusChanged(st);
            }
        });
        // The status is posted before cancel runs, so a final 8 or negative status still reaches
        // the listener; anything after it is dropped by the mCancel check.
        if (st < 0 || st == 8)
            cancel();
    }

    /**
     * Scans like BLEController: the first board that BLEController.isBoard accepts, that advertises
     * F0 and whose RSSI is above -55 dBm is used.
     */
    public void start() {
        // Status 1 is posted before the adapter is checked, so a device without Bluetooth reports
        // 1 and then -1.
        postStatus(1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            postStatus(-1);
            return;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        synchronized (this) {
            // Checked under the lock because cancel may already have run with no scan to stop;
            // starting a scan now would leave it running.
            if (mCancel)
                return;
            mScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // stopScan comes last, so only an advert that passes every test stops the
                    // scan, and only the first such callback gets true and connects.
                    if (BLEController.isBoard(device.getName()) && rssi > -55 && Tools.parseAdvertisementPacket(scanRecord).contains(BLEController.Service_F0) && stopScan())
                        connect(device);
                }
            };
            adapter.startLeScan(mScanCallback);
        }
    }

    /**
     * Stops scan, download and GATT; the worker ends at its next step. Safe at any time and more
     * than once.
     */
    public synchronized void cancel() {
        mCancel = true;
        stopScan();
        if (mCall != null)
            mCall.cancel();
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    // True only for the caller that stopped a running scan.
    private synchronized boolean stopScan() {
        if (mScanCallback == null)
            return false;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(mScanCallback);
        mScanCallback = null;
        return true;
    }

    private void connect(BluetoothDevice device) {
        postStatus(2);
        BluetoothGatt gatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A disconnect at any point fails the run with -1; after a finished or cancelled
                // run, postStatus ignores it.
                if (newState == BluetoothProfile.STATE_CONNECTED)
                    gatt.discoverServices();
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    postStatus(-1);
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(BLEController.Service_F0) == null) {
                    postStatus(-1);
                    return;
                }
                postStatus(3);
                // The worker starts under the lock, so a cancel that races with discovery either
                // stops it here or makes its first completed check fail.
                synchronized (Program.this) {
                    if (mCancel)
                        return;
                    // program blocks on the write semaphore and on the notification queue, which
                    // these same callbacks fill, so it runs on its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                postStatus(program(gatt));
                            } catch (Exception e) {
                                Log.e("Program", e.toString());
                                // Any other exception, such as a missing project file or a hex
                                // record past the image, ends the run with -100.
                                postStatus(-100);
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Both write callbacks store the status before releasing, so the worker reads the
                // status of the write it waited for.
                mWriteStatus = status;
                mWritten.release();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mWriteStatus = status;
                mWritten.release();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(BLEController.Characteristic_F6)) {
                    for (byte b : characteristic.getValue())
                        mReceived.offer(b);
                }
            }
        });
        synchronized (this) {
            // connectGatt may return after cancel has already run while mGatt was still null;
            // calling cancel again closes this new connection.
            mGatt = gatt;
            if (mCancel)
                cancel();
        }
    }

    /**
     * The worker's steps after service discovery. Returns 8 or the failure status.
     */
    private int program(BluetoothGatt gatt) throws Exception {
        // Link setup as BLEController: 500 ms, the F2 baud rate write, then notifications on F6.
        Thread.sleep(500);
        BluetoothGattCharacteristic f2 = gatt.getService(BLEController.Service_F0).getCharacteristic(BLEController.Characteristic_F2);
        mIo = gatt.getService(BLEController.Service_F0).getCharacteristic(BLEController.Characteristic_F6);
        if (f2 != null)
            write(gatt, f2, new byte[]{(byte) 0x40, (byte) 0x02});
        BluetoothGattDescriptor descriptor = mIo.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mWritten.drainPermits();
        completed(gatt.writeDescriptor(descriptor));
        gatt.setCharacteristicNotification(mIo, true);

        // Core: GET_SYNC, then READ_SIGN.
        boolean sync = false;
        // The first command is tried up to three times and stops at the first in-sync answer.
        for (int i = 0; i < 3 && !sync; i++)
            sync = command(gatt, 0, bytes(0x30, CRC_EOP)) != null;
        // The second command expects three payload bytes.
        byte[] sign = sync ? command(gatt, 3, bytes(0x75, CRC_EOP)) : null;
        if (sign == null)
            return -4;
        // For example, bytes 1E 95 0F give 0x1E950F, which CORES maps to atmega328p with 128-byte
        // pages.
        int signature = (sign[0] & 0xFF) << 16 | (sign[1] & 0xFF) << 8 | (sign[2] & 0xFF);
        Object[] core = null;
        for (Object[] c : CORES)
            if ((Integer) c[0] == signature)
                core = c;
        if (core == null)
            return -5;
        String coreName = (String) core[1];
        int pageSize = (Integer) core[2];
        FileReader reader = new FileReader(mDataDir + "/Projects/" + mProjectID);
        Project project = new Gson().fromJson(reader, Project.class);
        reader.close();
        boolean supported = false;
        // The board is accepted when any supportedBoards entry names this core.
        for (SupportedBoard board : project.supportedBoards)
            supported |= coreName.equals(board.board);
        if (!supported)
            return -3;
        postStatus(4);
        postStatus(5);

        File dir = new File(mDataDir + "/Firmwares");
        dir.mkdirs();
        // The hex is kept per project and core, for example Firmwares/<projectID>-atmega328p.hex,
        // and a new download overwrites it.
        File hex = new File(dir, mProjectID + "-" + coreName + ".hex");
        try {
            mCall = RestApi.getFirmware(mProjectID, coreName);
            Response<ResponseBody> response = mCall.execute();
            // Any reply other than 200 gives -7; an I/O error, including the one a cancelled call
            // raises, gives -2.
            if (response.code() != 200)
                return -7;
            FileOutputStream out = new FileOutputStream(hex);
            out.write(response.body().bytes());
            out.close();
        } catch (IOException e) {
            return -2;
        }

        byte[] image = parseHex(hex, pageSize);
        postStatus(6);
        if (command(gatt, 0, bytes(0x50, CRC_EOP)) == null)
            return -6;
        // Each page goes as an address command and then a page command of pageSize + 5 bytes (133
        // for 128-byte pages). The address is a / 2 in two-byte words, low byte first, so byte 384
        // goes out as 192: 0xC0, then 0x00.
        for (int a = 0; a < image.length; a += pageSize) {
            byte[] cmd = new byte[pageSize + 5];
            cmd[0] = 0x64;
            cmd[1] = (byte) (pageSize >> 8);
            cmd[2] = (byte) pageSize;
            cmd[3] = 'F';
            System.arraycopy(image, a, cmd, 4, pageSize);
            cmd[pageSize + 4] = CRC_EOP;
            if (command(gatt, 0, bytes(0x55, a / 2, a / 2 >> 8, CRC_EOP)) == null || command(gatt, 0, cmd) == null)
                return -6;
        }
        postStatus(7);

        // Every page is read back with the same addressing and compared byte for byte with the
        // image; the first mismatch fails with -6.
        for (int a = 0; a < image.length; a += pageSize) {
            if (command(gatt, 0, bytes(0x55, a / 2, a / 2 >> 8, CRC_EOP)) == null)
                return -6;
            byte[] page = command(gatt, pageSize, bytes(0x74, pageSize >> 8, pageSize, 'F', CRC_EOP));
            if (page == null || !Arrays.equals(page, Arrays.copyOfRange(image, a, a + pageSize)))
                return -6;
        }

        if (command(gatt, 0, bytes(0x51, CRC_EOP)) == null)
            return -6;
        return 8;
    }

    /**
     * Writes cmd to F6 in pieces of at most 18 bytes, each after the previous one completed, and
     * waits for the answer 0x14, n bytes, 0x10. Gives the n bytes, or null when refused or silent.
     */
    private byte[] command(BluetoothGatt gatt, int n, byte[] cmd) throws InterruptedException {
        // Leftover bytes from an earlier late or partial answer are dropped so they cannot be
        // taken as part of this answer.
        mReceived.clear();
        for (int i = 0; i < cmd.length; i += BLEController.BLE_MSG_BUFFER_LEN) {
            if (!write(gatt, mIo, Arrays.copyOfRange(cmd, i, Math.min(cmd.length, i + BLEController.BLE_MSG_BUFFER_LEN))))
                return null;
        }
        // The answer is STK_INSYNC, n payload bytes and STK_OK; n = 3 reads five bytes and returns
        // the middle three. A wrong first byte, or a wait over TIMEOUT for any byte, gives null at
        // once.
        byte[] answer = new byte[n + 2];
        for (int i = 0; i < answer.length; i++) {
            Byte b = mReceived.poll(TIMEOUT, TimeUnit.MILLISECONDS);
            if (b == null || (i == 0 && b != STK_INSYNC))
                return null;
            answer[i] = b;
        }
        // Only the last byte is checked against STK_OK; the payload bytes are passed on as they
        // came.
        return answer[n + 1] == STK_OK ? Arrays.copyOfRange(answer, 1, n + 1) : null;
    }

    private boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) throws InterruptedException {
        // A permit left over from an earlier write would let the wait below pass before this write
        // completes.
        mWritten.drainPermits();
        characteristic.setValue(value);
        return completed(gatt.writeCharacteristic(characteristic));
    }

    private boolean completed(boolean started) throws InterruptedException {
        // A cancelled run or a write that never started returns false without waiting, since no
        // callback would release a permit.
        return !mCancel && started && mWritten.tryAcquire(TIMEOUT, TimeUnit.MILLISECONDS) && mWriteStatus == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Keeps the low eight bits of each value, so 0x1234 becomes 0x34; this is how the address
     * halves and the page size bytes are cut.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /**
     * Intel HEX (data, end, extended segment and linear address records) → flash image from
     * address 0, unused bytes 0xFF, padded to whole pages.
     */
    static byte[] parseHex(File file, int pageSize) throws IOException {
        // The image covers 0x20000 bytes from address 0; a record beyond that throws, and the run
        // ends with -100.
        byte[] image = new byte[0x20000];
        Arrays.fill(image, (byte) 0xFF);
        int base = 0, end = 0;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (!line.startsWith(":"))
                continue;
            // Each record holds hex pairs: the length in characters 1-2, the address in 3-6, the
            // type in 7-8, and the data from 9.
            int len = Integer.parseInt(line.substring(1, 3), 16);
            int addr = Integer.parseInt(line.substring(3, 7), 16);
            int type = Integer.parseInt(line.substring(7, 9), 16);
            if (type == 0) {
                for (int i = 0; i < len; i++)
                    image[base + addr + i] = (byte) Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
                // end is the highest address written plus one over all records, so any gaps below
                // it stay 0xFF.
                end = Math.max(end, base + addr + len);
            } else if (type == 1) {
                // An end record stops reading; records of other types are skipped.
                break;
            } else if (type == 2 || type == 4) {
                // Type 2 shifts by 4 and type 4 by 16, so a segment value of 1000 and a linear
                // value of 0001 both give a base of 0x10000.
                base = Integer.parseInt(line.substring(9, 13), 16) << (type == 2 ? 4 : 16);
            }
        }
        reader.close();
        // end is rounded up to whole pages, so 300 with 128-byte pages gives 384. A file with no
        // data records gives an empty image, and then no page is written or read.
        return Arrays.copyOf(image, (end + pageSize - 1) / pageSize * pageSize);
    }
}
