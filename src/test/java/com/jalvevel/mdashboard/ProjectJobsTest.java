/*
 * Drives the screens end to end under Robolectric with Cloud and StandInBoard: the home lists of
 * series and projects and the drawer, the project page that saves the project and shows its docs,
 * programming a board through the progress dialog, and playing a project on its dashboard. Screens
 * are reached the way a user reaches them, by clicks; next picks up the activity that was started,
 * and rows waits for lists to fill. Only tests that need a board attach one, and off detaches it.
 * off also resets a changed API port, so no test inherits a server it can't reach. ProgramTest
 * reuses LAMP and settle.
 */
package com.jalvevel.mdashboard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.widget.WidgetView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Cloud;
import standin.ble.StandInBoard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: series and projects, the project page, programming a board and playing it (BLE stand-in board). */
public class ProjectJobsTest extends AppTest {
    /**
     * Cloud project ids. A board attached for VOICE while LAMP is played raises the conflict
     * dialog.
     */
    static final String LAMP = "5a2b00000000000000000001", VOICE = "5a2b00000000000000000002";
    StandInBoard board;

    @Before
    public void login() {
        storeSeedToken();
        RestApi.init(app);
    }

    @After
    public void off() {
        // board is null when the test attached none, or detached it and set it back to null.
        if (board != null) board.detach();
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(RestApi.API_SERVER_PORT).commit();
        RestApi.init(app);
    }

    static RecyclerView rows(RecyclerView list, int count) {
        // Both counts are checked: the adapter can report its rows before the list has laid out
        // child views for them.
        waitFor(count + " rows", () -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The projects of series "starter" as SeriesActivity opens them. */
    ProjectActivity starter() {
        // Opened with the SERIES_NAME extra; setup takes the activity through create, start and
        // resume.
        return Robolectric.buildActivity(ProjectActivity.class, new Intent(app, ProjectActivity.class)
                .putExtra(ProjectActivity.SERIES_NAME, "starter")).setup().get();
    }

    ProjectDetailActivity open(int row) {
        // Tapping one of the four starter rows starts ProjectDetailActivity, which next returns.
        rows((RecyclerView) starter().findViewById(R.id.recyclerview), 4).getChildAt(row).performClick();
        return next(ProjectDetailActivity.class);
    }

    String str(int id) {
        return app.getString(id);
    }

    static void settle(long ms) {
        // Calls waitFor with a condition that is already true, over and over until ms of
        // wall-clock time have passed, so whatever waitFor runs on each call keeps running in the
        // meantime.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) waitFor("", () -> true);
    }

    /** Runs the main looper one task at a time, noting each new text of the dialog, until it shows last. */
    static List<String> messages(ProgressDialog dialog, String last) throws InterruptedException {
        ShadowProgressDialog sd = Shadow.extract(dialog);
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // The loop stops only when the newest recorded text equals last. Repeats in a row are
        // recorded once, so the list is the sequence of changes.
        while (seen.isEmpty() || !seen.get(seen.size() - 1).equals(last)) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            String m = String.valueOf(sd.getMessage());
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(m)) seen.add(m);
            // After 15 s it fails and shows the texts seen so far.
            assertTrue("dialog stuck at " + seen, System.currentTimeMillis() < end);
            // When nothing is queued, a short sleep lets background threads post the next step.
            // Otherwise exactly one task runs, so no message in between is missed.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
        return seen;
    }

    @Test
    public void homeListsSeriesAndTheirProjectsAndDrawerNavigates() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        SeriesActivity home = next(SeriesActivity.class);
        // The first page of the view pager holds the series list.
        RecyclerView series = rows((RecyclerView) ((ViewGroup) home.findViewById(R.id.viewpager)).getChildAt(0), 3);
        assertEquals(Arrays.asList("Starter kits", "AI kits", "Mars rovers"), Arrays.asList(text(series.getChildAt(0), R.id.name),
                text(series.getChildAt(1), R.id.name), text(series.getChildAt(2), R.id.name)));
        series.getChildAt(0).performClick();
        View lamp = rows((RecyclerView) next(ProjectActivity.class).findViewById(R.id.recyclerview), 4).getChildAt(0);
        assertEquals(Arrays.asList("Desk Lamp", "A lamp with light, fan and a thermometer", "Maker", "2018-05-01"), Arrays.asList(
                text(lamp, R.id.name), text(lamp, R.id.content), text(lamp, R.id.author), text(lamp, R.id.date)));
        ImageView image = lamp.findViewById(R.id.avatar);
        waitFor("project image", () -> image.getDrawable() != null);
        // The image must not be the error drawable, so the project picture must have loaded.
        assertNotEquals(R.drawable.project_error, shadowOf(image.getDrawable()).getCreatedFromResId());

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Menu items and the screens they must start, matched by index. Each action must report
        // that it was handled (true) and must start its screen.
        int[] items = {R.id.nav_device, R.id.nav_mota, R.id.nav_scan, R.id.nav_setup};
        Class<?>[] screens = {DeviceActivity.class, SeriesActivity.class, QRScanActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void projectTapSavesItAndShowsItsPageWithSlidingActionBar() throws Exception {
        ProjectDetailActivity page = open(0);
        // The tap writes the project under mDock/Projects, the same place ProgramTest writes the
        // copy that Program is given. The copy must hold the name and a supported core.
        String saved = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, "mDock/Projects/" + LAMP).toPath()));
        assertTrue(saved, saved.contains("\"name\":\"Desk Lamp\"") && saved.contains("atmega644p"));
        WebView web = page.findViewById(R.id.webview);
        // The docs page that loads ends with the project id.
        assertEquals("https://api-cn.dashboard.example/docs/" + LAMP, shadowOf(web).getLastLoadedUrl());
        ProgressBar bar = page.findViewById(R.id.myProgressBar);
        // Progress goes straight to the WebChromeClient: below 100 the bar shows the value, and at
        // 100 it hides.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        View actions = page.findViewById(R.id.opLayout);
        // Scrolling down to 400 slides the action bar out by its full height; 400 ms of clock lets
        // the slide finish.
        web.scrollTo(0, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(page.getResources().getDimension(R.dimen.action_button_height), actions.getTranslationY(), 0.5);
        // Scrolling back up to 200 brings the action bar back to a translation of 0.
        web.scrollTo(0, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, actions.getTranslationY(), 0.5);
    }

    @Test
    public void programFlashesTheCloudFirmwareOntoTheBoard() throws Exception {
        board = StandInBoard.attach(app, LAMP);
        ProjectDetailActivity page = open(0);
        page.findViewById(R.id.program).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog goes through all eight steps in this order, and each text is recorded once.
        assertEquals(Arrays.asList(str(R.string.mota_close_to_device), str(R.string.mota_connecting), str(R.string.mota_connected),
                str(R.string.mota_core_read), str(R.string.mota_downloading), str(R.string.mota_programming),
                str(R.string.mota_updating), str(R.string.mota_done)), messages(dialog, str(R.string.mota_done)));
        // The first 600 flash bytes must equal the cloud firmware for LAMP on atmega328p.
        assertArrayEquals(Cloud.firmware(LAMP, "atmega328p"), Arrays.copyOf(board.flash, 600));
        // Byte 640 is a multiple of 128 and lies just past the 600-byte image; it must still be
        // 0xFF, so nothing beyond that point was written.
        assertEquals((byte) 0xFF, board.flash[640]);
        // The wake lock must not be held once the run has ended.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The dialog stays at progress 8 and closes itself within 3 s of clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(8, dialog.getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void programStopsOnUnsupportedBoardAndCancelsAFruitlessScan() throws Exception {
        board = StandInBoard.attach(app, LAMP);
        ProjectDetailActivity page = open(3); // "Big Synth" needs an atmega2560
        page.findViewById(R.id.program).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        List<String> seen = messages(dialog, str(R.string.mota_error_unsupported));
        // The unsupported error comes straight after connected.
        assertEquals(str(R.string.mota_connected), seen.get(seen.size() - 2));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
        // After a failure the neutral button reads close, and clicking it dismisses the dialog.
        assertEquals(str(R.string.close), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(100);
        assertFalse(dialog.isShowing());
        // Without a board, the next run's scan finds nothing and keeps going.
        board.detach();
        board = null;

        page.findViewById(R.id.program).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        settle(500);
        // lock is still the wake lock taken in the first run. It reports held now, so the second
        // run takes the same object again.
        assertTrue(lock.isHeld());
        ShadowBluetoothAdapter adapter = Shadow.extract(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        // Exactly one LE scan is registered while the run waits for a board.
        assertEquals(1, adapter.getLeScanCallbacks().size());
        ((ProgressDialog) second).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Cancel must dismiss the dialog, release the lock and unregister the scan.
        settle(300);
        assertFalse(second.isShowing());
        assertFalse(lock.isHeld());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    WidgetView widget(ViewGroup board, String title) {
        // Matches the whole title text; fails when no widget has that title.
        for (int i = 0; i < board.getChildCount(); i++)
            if (((WidgetView) board.getChildAt(i)).mTitleview.getText().toString().equals(title))
                return (WidgetView) board.getChildAt(i);
        throw new AssertionError("no widget " + title);
    }

    static View control(WidgetView w) {
        // A widget's control is the first child of its container.
        return ((ViewGroup) w.findViewById(R.id.container)).getChildAt(0);
    }

    /** Plays the open project: returns its dashboard once the lamp's 6 widgets are loaded in run mode. */
    DashboardActivity play(ProjectDetailActivity page) {
        page.findViewById(R.id.play).performClick();
        DashboardActivity dash = next(DashboardActivity.class);
        ViewGroup widgets = dash.findViewById(R.id.dashboardView);
        DrawerLayout drawer = dash.findViewById(R.id.drawer_layout);
        // The lamp has six widgets. Run mode is recognised by the end drawer being locked closed.
        waitFor("widgets in run mode", () -> widgets.getChildCount() == 6
                && drawer.getDrawerLockMode(GravityCompat.END) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        return dash;
    }

    @Test
    public void playDrivesTheBoardFromItsDashboard() {
        board = StandInBoard.attach(app, LAMP);
        ViewGroup widgets = play(open(0)).findViewById(R.id.dashboardView);
        // A down touch on Beep must send that widget's JSON to the board.
        control(widget(widgets, "Beep")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("button JSON on the board", () -> board.written.contains("{\"beep\":\"true\"}"));
        // The board is asked for its project id once the link is up.
        waitFor("board link up", () -> board.written.contains("{\"ID\":\"project\"}"));
        board.send("{\"temperature\":\"25\"}");
        TextView label = (TextView) control(widget(widgets, "Temperature"));
        waitFor("value in the label", () -> label.getText().toString().equals("25"));
        // A notification of line ends alone, then a message split over two notifications.
        board.send("\r\n");
        board.send("{\"temperature\":");
        board.send("\"26\"}\r\n");
        // The label reads 26 only if the two halves were joined into one message before parsing.
        waitFor("joined value in the label", () -> label.getText().toString().equals("26"));
    }

    @Test
    public void playCancelStopsAScanThatFindsNoBoardCloseEnough() {
        board = StandInBoard.attach(app, LAMP);
        // At -80 the board is not close enough, so the scan goes on.
        board.rssi = -80;
        open(0).findViewById(R.id.play).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        settle(500);
        ShadowBluetoothAdapter adapter = Shadow.extract(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        // One scan stays registered while the dialog waits.
        assertEquals(1, adapter.getLeScanCallbacks().size());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(300);
        assertFalse(dialog.isShowing());
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void playOffersReturnForAnotherProjectAndRunsTheCachedBoardOffline() {
        board = StandInBoard.attach(app, VOICE);
        ProjectDetailActivity page = open(0);
        DashboardActivity dash = play(page);
        // The board reports VOICE while LAMP is played, which raises the conflict dialog.
        waitFor("conflict dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button reads continue. The positive one must close the dashboard.
        assertEquals(str(R.string.continue_), conflict.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("dashboard closed", dash::isFinishing);

        // Now the board reports LAMP and the API can't be reached, yet play must still load all
        // six widgets, without the server.
        board.projectId = LAMP;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RestApi.API_SERVER_PORT, "1").commit();
        RestApi.init(app);
        play(page);
    }

    @Test
    public void playHandsTheProjectIdToADashboardCreatedAfterTheExchange() {
        board = StandInBoard.attach(app, VOICE);
        open(0).findViewById(R.id.play).performClick();
        waitFor("id asked", () -> board.written.contains("{\"ID\":\"project\"}"));
        // The dashboard is picked up only after the id request plus two seconds, so it is created
        // after the exchange. It must still get the project id, show the widgets and raise the
        // conflict.
        settle(2000);
        ViewGroup widgets = next(DashboardActivity.class).findViewById(R.id.dashboardView);
        waitFor("widgets and the conflict dialog", () -> widgets.getChildCount() == 6
                && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
    }
}
