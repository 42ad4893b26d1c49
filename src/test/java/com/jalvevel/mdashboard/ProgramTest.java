/*
 * Checks the layers beneath programming a board: reading BLE advertisements and picking the board
 * during the scan, turning Intel HEX into a flash image of whole pages, the status each failing
 * step ends with, and cancel at several stages. Each test drives Program through start, which
 * writes the saved project copy that Program is given and passes statuses to a listener, usually
 * the shared list st. run then waits for a final status. The REST client and the StandInBoard are
 * set up before every test and torn down after it, so a changed server port never reaches the next
 * test.
 */
package com.jalvevel.mdashboard;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.util.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Cloud;
import standin.ble.StandInBoard;

import static com.jalvevel.mdashboard.ProjectJobsTest.LAMP;
import static com.jalvevel.mdashboard.ProjectJobsTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules beneath programming: finding the board, Intel HEX, the STK500 exchange and its failures, cancel. */
public class ProgramTest extends AppTest {
    /**
     * Statuses in the order the listener got them. It is a copy-on-write list so the listener can
     * add to it while waitFor reads it from the test thread.
     */
    final List<Integer> st = new CopyOnWriteArrayList<>();
    StandInBoard board;

    @Before
    public void attach() {
        storeSeedToken();
        RestApi.init(app);
        board = StandInBoard.attach(app, LAMP);
    }

    @After
    public void off() {
        board.detach();
        // A test may point the API at port 1 to make downloads fail; removing the preference and
        // re-initialising RestApi gives later tests the default server again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(RestApi.API_SERVER_PORT).commit();
        RestApi.init(app);
    }

    /** Starts Program on a project whose saved copy (as ProjectActivity saves it) names one core. */
    Program start(String project, String core, Program.ProgramListener listener) throws Exception {
        // Cleared because one test can make several runs that share the list.
        st.clear();
        File dir = new File(app.getApplicationInfo().dataDir, "mDock");
        new File(dir, "Projects").mkdirs();
        // The copy holds only _id and a single supportedBoards entry naming core, so the test
        // decides which core Program sees.
        Files.write(new File(dir, "Projects/" + project).toPath(),
                ("{\"_id\":\"" + project + "\",\"supportedBoards\":[{\"board\":\"" + core + "\"}]}").getBytes());
        Program p = new Program(app, dir.getPath(), project, listener);
        p.start();
        return p;
    }

    List<Integer> run(String project, String core) throws Exception {
        start(project, core, st::add);
        // A run is over at status 8 or at the first negative status. A snapshot is returned, so
        // statuses that arrive later don't change it.
        waitFor("last status", () -> st.contains(8) || st.stream().anyMatch(s -> s < 0));
        return new ArrayList<>(st);
    }

    static UUID uuid16(int id) {
        // Expands a 16-bit id to a 128-bit UUID. The id goes into bits 32–47 of the high half
        // beside 0x1000, and the low half comes from BLEController; uuid16(0xFFF1) puts 0xFFF1
        // there.
        return new UUID((long) id << 32 | 0x1000L, BLEController.leastSigBits);
    }

    @Test
    public void onlyANearBoardWithTheBoardNameAndServiceIsChosen() throws Exception {
        ByteBuffer f0 = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Service_F0 as an advertisement carries it: the low half first, then the high half, each
        // little-endian.
        f0.putLong(BLEController.Service_F0.getLeastSignificantBits()).putLong(BLEController.Service_F0.getMostSignificantBits());
        byte[] record = new byte[30];
        ByteBuffer.wrap(record).put(new byte[]{2, 1, 6, 5, 3, (byte) 0xF1, (byte) 0xFF, (byte) 0xF0, (byte) 0xFF, 17, 7})
                .put(f0.array()).put(new byte[]{9, 9, 'm'}); // the last structure is cut short
        // Parsing must return the three asserted UUIDs in record order, and skip the cut-short
        // last structure instead of failing.
        assertEquals(Arrays.asList(uuid16(0xFFF1), BLEController.Service_F0, BLEController.Service_F0),
                Tools.parseAdvertisementPacket(record));
        // A zero-filled 62-byte buffer yields an empty list.
        assertTrue(Tools.parseAdvertisementPacket(new byte[62]).isEmpty());

        board.rename("HC-08-board");
        Program p = start(LAMP, "atmega328p", st::add);
        settle(800);
        board.rename(StandInBoard.NAME);
        board.rssi = -60;
        settle(800);
        // With the wrong name, and then with the right name at -60, the run never got past status
        // 1: the scan goes on.
        assertEquals(Arrays.asList(1), st);
        board.rssi = -40;
        // At -40 the same board is close enough, and the run connects (status 3).
        waitFor("connected", () -> st.contains(3));
        p.cancel();
    }

    @Test
    public void intelHexBecomesAFlashImageOfWholePages() throws Exception {
        File hex = new File(app.getFilesDir(), "t.hex");
        Files.write(hex.toPath(), ("not a record\n:0400000001020304F2\n:020000020010EC\n:02000000AABB99\n:020000040000FA\n"
                + ":01001000CC23\n:00000001FF\n:01020000DD20\n").getBytes());
        // The address 0x101 (257) lies in the third 128-byte page (256–383), so the image has 384
        // bytes. The non-record line is skipped, and every byte the records don't set stays 0xFF.
        byte[] expected = new byte[384];
        Arrays.fill(expected, (byte) 0xFF);
        System.arraycopy(new byte[]{1, 2, 3, 4}, 0, expected, 0, 4);
        expected[0x10] = (byte) 0xCC;
        expected[0x100] = (byte) 0xAA;
        expected[0x101] = (byte) 0xBB;
        assertArrayEquals(expected, Program.parseHex(hex, 128));
    }

    @Test
    public void eachFailingStepEndsTheRunWithItsStatus() throws Exception {
        board.silent = true;
        // A board that never answers ends the run after status 3 with -4.
        assertEquals(Arrays.asList(1, 2, 3, -4), run(LAMP, "atmega328p"));
        board.silent = false;
        board.signature = new byte[]{0x1E, (byte) 0x98, 0x01};
        // An unexpected signature gives -5; the next line sets one the run accepts.
        assertEquals(Arrays.asList(1, 2, 3, -5), run(LAMP, "atmega328p"));
        board.signature = new byte[]{0x1E, (byte) 0x95, 0x0F};
        board.refused = 0x64;
        // With refused set, the run gets through status 6 and ends with -6; setting it to -1 turns
        // this off again.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, -6), run(LAMP, "atmega328p"));
        board.refused = -1;
        // the saved copy names a core the cloud has no firmware for
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, -7), run("5a2b00000000000000000008", "atmega328p"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RestApi.API_SERVER_PORT, "1").commit();
        RestApi.init(app);
        // With the API on port 1 the firmware download fails after status 5, giving -2.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, -2), run(LAMP, "atmega328p"));
    }

    @Test
    public void cancelAtAnyStageEndsTheRunSilently() throws Exception {
        // The shadow adapter lists the live LE scan callbacks; the list must be empty after each
        // cancel.
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        byte[] firmware = Cloud.firmware(LAMP, "atmega328p");
        int i = 0;
        while (firmware[i] == -1) i++;
        for (int stage : new int[]{1, 2, 3, 5, 6}) {
            board.rssi = stage == 1 ? -70 : -40; // out of reach: the scan goes on
            // A one-element array lets the listener lambda call cancel on the Program that start
            // returns.
            Program[] p = new Program[1];
            p[0] = start(LAMP, "atmega328p", s -> {
                st.add(s);
                // Stages before 6 are cancelled from inside the listener as soon as their status
                // arrives.
                if (s == stage && s < 6) p[0].cancel();
            });
            // programming outruns the main thread: it is cancelled once the board holds the first page
            for (long end = System.currentTimeMillis() + 15000; stage == 6 && board.flash[i] != firmware[i]
                    && System.currentTimeMillis() < end; Thread.sleep(1))
                shadowOf(Looper.getMainLooper()).idle();
            if (stage == 6) p[0].cancel();
            waitFor("status " + stage, () -> st.contains(stage));
            List<Integer> at = new ArrayList<>(st);
            settle(700);
            // No status may arrive in the 700 ms after cancel.
            assertEquals(at, st);
            assertFalse(st.toString(), st.contains(8) || st.stream().anyMatch(s -> s < 0));
            assertFalse(board.isConnected());
            assertTrue(adapter.getLeScanCallbacks().isEmpty());
            p[0].cancel();
        }
        // After all these cancels, a new run still finishes.
        assertTrue(run(LAMP, "atmega328p").contains(8));
    }
}
