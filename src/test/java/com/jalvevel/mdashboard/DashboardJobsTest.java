/*
 * End-to-end Robolectric tests of the device dashboard, built on AppTest's running Cloud, looper
 * helpers and per-test reset. Boards are stored through the app's own RestApi call and opened the
 * way the device list opens them. Results are checked through the grid's child views, the posts
 * the Cloud recorded and values published over MQTT. The helpers convert between grid cells and
 * screen points on an 8-column by 9-row board, send raw touches, and carry a widget through
 * WidgetSettingActivity and back. The last tests drive DashboardActivity's grid rules, widget
 * serialisation, the map deserializer and MQTTController.processData directly on a board whose
 * plain Controller fetches nothing.
 */
package com.jalvevel.mdashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.ThingDescription;
import com.jalvevel.mdashboard.model.WidgetInfo;
import com.jalvevel.mdashboard.model.WidgetList;
import com.jalvevel.mdashboard.util.MapDeserializerDoubleAsIntFix;
import com.jalvevel.mdashboard.util.Size;
import com.jalvevel.mdashboard.widget.MarsTheme;
import com.jalvevel.mdashboard.widget.WidgetButton;
import com.jalvevel.mdashboard.widget.WidgetButton_Mars;
import com.jalvevel.mdashboard.widget.WidgetInput;
import com.jalvevel.mdashboard.widget.WidgetLabel;
import com.jalvevel.mdashboard.widget.WidgetLabel_Mars;
import com.jalvevel.mdashboard.widget.WidgetLed;
import com.jalvevel.mdashboard.widget.WidgetOutput;
import com.jalvevel.mdashboard.widget.WidgetSelector;
import com.jalvevel.mdashboard.widget.WidgetSlider;
import com.jalvevel.mdashboard.widget.WidgetSwitch;
import com.jalvevel.mdashboard.widget.WidgetToggle;
import com.jalvevel.mdashboard.widget.WidgetView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.observers.TestObserver;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import standin.Cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DashboardJobsTest extends AppTest {
    /**
     * IDs of devices in the Cloud's seed data. LAMP's stored board is the one most tests open, and
     * ROVER's project uses the MARS theme.
     */
    static final String LAMP = "5c1a00000000000000000001", VOICE = "5c1a00000000000000000002", ROVER = "5c1a00000000000000000005";
    /**
     * Controller of the last board built by open() or by the slow-broker test;
     * runModeSendsToTheCloud cycles its lifecycle to force a reconnect.
     */
    ActivityController<DashboardActivity> board;

    /** Opens a device's dashboard as the device list does: a new MQTTController, then the extras it gives. */
    DashboardActivity open(String id) throws Exception {
        storeSeedToken();
        new MQTTController(app, false);
        // The toast count is taken before the board starts, so the wait below ends on this board's
        // own mode toast and not on one left by an earlier board.
        int toasts = ShadowToast.shownToastCount();
        Intent i = new Intent(app, DashboardActivity.class).putExtra(DashboardActivity.OBJECT_ID, id)
                .putExtra(DashboardActivity.ISPUBLIC, "false").putExtra(DashboardActivity.CONTROL_TYPE, 1);
        board = Robolectric.buildActivity(DashboardActivity.class, i).setup();
        DashboardActivity a = board.get();
        waitFor("board", () -> ShadowToast.shownToastCount() > toasts);
        // Only a board in run mode connects to the broker, so design-mode boards return without
        // waiting.
        if (runMode(a)) mqttConnected();
        return a;
    }

    /** Waits in real time (the looper's clock stands still) for the broker connection: a device needs it
     * before the subscribe that connect() posts half a second later. */
    static void mqttConnected() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Polls with Thread.sleep and not the looper, since the connection is made off the main
        // thread; assertTrue fails the test once 15 s of wall time pass.
        while (!((MQTTController) Controller.getCurrentController()).mqttClient.isConnected()) {
            assertTrue("MQTT connection", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Stores a board in the cloud through the app's own REST call. */
    void put(String id, String widgets) throws Exception {
        storeSeedToken();
        RestApi.init(app);
        // Wrapping the array under a "widgets" key lets Gson fill WidgetList. Gson reads the
        // single-quoted JSON leniently.
        WidgetList list = new Gson().fromJson("{'widgets':" + widgets + "}", WidgetList.class);
        // execute() runs the call synchronously, so a refused store fails the test before any
        // board opens.
        assertEquals(200, RestApi.putDeviceWidgets(id, list).execute().code());
    }

    static ViewGroup grid(Activity a) {
        return a.findViewById(R.id.dashboardView);
    }

    static List<WidgetView> widgets(Activity a) {
        List<WidgetView> l = new ArrayList<>();
        // Children are taken in grid order and cast, so any child that is not a WidgetView would
        // throw here.
        for (int i = 0; i < grid(a).getChildCount(); i++) l.add((WidgetView) grid(a).getChildAt(i));
        return l;
    }

    static <T extends WidgetView> T find(Activity a, Class<T> c) {
        // Matches the exact class, so WidgetButton does not find a WidgetButton_Mars. Only the
        // first match is returned, and null if there is none.
        for (WidgetView w : widgets(a)) if (w.getClass() == c) return c.cast(w);
        return null;
    }

    /** The cell a widget is drawn at (from its margins); it must be the cell it would save. */
    static Point cell(WidgetView w) {
        ViewGroup b = (ViewGroup) w.getParent();
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) w.getLayoutParams();
        // Each margin is divided by the integer cell size. With a grid 720 px wide, a cell is 90
        // px, so a leftMargin of 270 gives column 3. The assert then requires the widget's own
        // saved position to match.
        Point c = new Point(p.leftMargin / (b.getWidth() / 8), p.topMargin / (b.getHeight() / 9));
        assertEquals(c, w.getWidgetPosition());
        return c;
    }

    static boolean runMode(Activity a) {
        // Run mode is seen as the END-side drawer locked closed; in design mode that drawer, which
        // holds the widget list, can open.
        return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    static WidgetInfo data(WidgetView w) {
        WidgetInfo i = new WidgetInfo();
        w.toData(i);
        return i;
    }

    static String snapshot(Activity a) {
        List<WidgetInfo> l = new ArrayList<>();
        for (WidgetView w : widgets(a)) l.add(data(w));
        // Serialises each widget's data in grid order, so two boards compare equal only with the
        // same widgets in the same order.
        return new Gson().toJson(l);
    }

    /** Lets the drawer's slide run frame by frame (nothing draws here) until it is open. */
    static boolean opens(DrawerLayout d) {
        // At most 60 frames of 16 ms. computeScroll advances the slide by hand, since no frame is
        // ever drawn to drive it.
        for (int i = 0; i < 60 && !d.isDrawerOpen(Gravity.END); i++) {
            d.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return d.isDrawerOpen(Gravity.END);
    }

    /** Sends a touch at a screen point (raw coordinates) to a view, then lets a frame pass. */
    static void touch(View v, int action, float x, float y, long idleMs) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event is built at the screen point and shifted by the view's screen position. The
        // view then reads local getX/getY, while getRawX/getRawY still give the screen point.
        e.offsetLocation(-at[0], -at[1]);
        v.dispatchTouchEvent(e);
        // Callers pass 1000 ms after a DOWN so the long-press timeout passes before the next event
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
    }

    /** The screen point where a widget's centre lies when its top-left is at the cell. */
    static float[] centreAt(WidgetView w, int cx, int cy) {
        ViewGroup b = grid((Activity) w.getContext());
        int[] at = new int[2];
        b.getLocationOnScreen(at);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) w.getLayoutParams();
        // The cell's origin is shifted by half the widget's size, then 2 px more, so the point
        // falls just inside the target cell and not on its border. With a 90 px cell and a 180 px
        // wide widget, column 2 gives x = grid left + 180 + 90 + 2.
        return new float[]{at[0] + cx * (b.getWidth() / 8) + p.width / 2f + 2, at[1] + cy * (b.getHeight() / 9) + p.height / 2f + 2};
    }

    /** Long-presses a placed widget and drags it until its top-left is over the cell. */
    static void drag(WidgetView w, int cx, int cy) {
        float[] from = centreAt(w, w.getWidgetPosition().x, w.getWidgetPosition().y), to = centreAt(w, cx, cy);
        touch(w, MotionEvent.ACTION_DOWN, from[0], from[1], 1000);
        // Only a long press puts the widget into drag mode; a MOVE without it would not carry the
        // widget.
        assertTrue(w.mDragMode);
        touch(w, MotionEvent.ACTION_MOVE, to[0], to[1], 100);
        touch(w, MotionEvent.ACTION_UP, to[0], to[1], 100);
    }

    /** Taps a widget in design mode, edits its settings, and hands the result back to the board. */
    void settings(DashboardActivity a, WidgetView w, Consumer<WidgetSettingActivity> edit) {
        w.performClick();
        // In design mode, a click starts WidgetSettingActivity for a result. The captured intent
        // both builds that activity and tags the result handed back.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WidgetSettingActivity.class.getName(), started.intent.getComponent().getClassName());
        WidgetSettingActivity s = Robolectric.buildActivity(WidgetSettingActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        edit.accept(s);
        // Actions such as delete finish the activity themselves; otherwise a back press sets the
        // result and finishes it.
        if (!s.isFinishing()) s.onBackPressed();
        // Delivers the settings' result code and intent to the board as onActivityResult would, so
        // the board rebuilds or removes the widget.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    static boolean posted(String kind, String key, String value) {
        for (String p : Cloud.posts(kind)) {
            JsonObject o = JsonParser.parseString(p).getAsJsonObject();
            // Only posts for LAMP count. Values are compared as strings, so a boolean true matches
            // "true".
            if (o.get("deviceId").getAsString().equals(LAMP) && o.has(key) && o.get(key).getAsString().equals(value)) return true;
        }
        return false;
    }

    static String selected(Activity s, int spinner) {
        return (String) ((Spinner) s.findViewById(spinner)).getSelectedItem();
    }

    static void type(Activity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    @Test
    public void ownDeviceOpensFromTheDeviceListWithItsStoredBoardInRunMode() throws Exception {
        storeSeedToken();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With a token stored, the splash screen goes straight to SeriesActivity, and the menu
        // item opens the device list.
        SeriesActivity home = next(SeriesActivity.class);
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_device));
        DeviceActivity devices = next(DeviceActivity.class);
        // Waits both for all five own devices and for row 0 to be bound, so the click reaches a
        // real row.
        waitFor("own devices", () -> devices.mPrivateFragment != null && devices.mPrivateFragment.mDevices.size() == 5
                && ((RecyclerView) devices.mPrivateFragment.getView()).findViewHolderForAdapterPosition(0) != null);
        ((RecyclerView) devices.mPrivateFragment.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        DashboardActivity a = next(DashboardActivity.class);
        waitFor("board", () -> ShadowToast.shownToastCount() > 0);

        WidgetInfo[] stored = new Gson().fromJson(Cloud.widgets(LAMP), WidgetInfo[].class);
        assertEquals(stored.length, widgets(a).size());
        for (int i = 0; i < stored.length; i++) {
            WidgetView w = widgets(a).get(i);
            // Widget i must come from stored record i, with the class that mWidgetMap gives for
            // its component and the stored cell.
            assertEquals(WidgetView.mWidgetMap.get(stored[i].widget.component), w.getClass());
            assertEquals(new Point(stored[i].position.x, stored[i].position.y), cell(w));
        }
        assertTrue(runMode(a));
        assertEquals(app.getString(R.string.onDesignMode_run), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingMovesOverlapsToTheNearestFreeCellAndRenamesMarsWidgets() throws Exception {
        put(LAMP, "[{'widget':{'component':'MLabel','io':'o'},'position':{'x':0,'y':0},'source':'temperature'},"
                + "{'widget':{'component':'MLed','io':'o'},'position':{'x':7,'y':8},'source':'light'},"
                + "{'widget':{'component':'MLed','io':'o'},'position':{'x':7,'y':8},'source':'light'}]");
        DashboardActivity a = open(LAMP);
        assertEquals(new Point(0, 0), cell(widgets(a).get(0)));
        assertEquals(new Point(7, 8), cell(widgets(a).get(1)));
        // Both LEDs were stored at (7,8); the second one loaded moves to (6,8), the nearest free
        // cell.
        assertEquals(new Point(6, 8), cell(widgets(a).get(2)));

        // ROVER's project has the MARS theme: "Mars" names are used as they are, others renamed, unknown ones fall back or drop.
        put(ROVER, "[{'widget':{'component':'MButton','io':'i'},'position':{'x':0,'y':0},'target':'beep'},"
                + "{'widget':{'component':'MarsButton','io':'i'},'position':{'x':2,'y':0},'target':'beep'},"
                + "{'widget':{'component':'MInput','io':'i'},'position':{'x':0,'y':2},'target':'text'},"
                + "{'widget':{'component':'MLabel','io':'o'},'position':{'x':4,'y':0},'source':'temperature'},"
                + "{'widget':{'component':'MFoo','io':'o'},'position':{'x':4,'y':4},'source':'temperature'}]");
        DashboardActivity rover = open(ROVER);
        List<Class<?>> classes = new ArrayList<>();
        for (WidgetView w : widgets(rover)) {
            classes.add(w.getClass());
            assertEquals(MarsTheme.MARS_BACKGROUND, w.getCardBackgroundColor().getDefaultColor());
        }
        // Five records give four widgets: MFoo is dropped, MButton and MarsButton both become
        // WidgetButton_Mars, MLabel becomes WidgetLabel_Mars, and MInput stays a plain
        // WidgetInput.
        assertEquals(Arrays.asList(WidgetButton_Mars.class, WidgetButton_Mars.class, WidgetInput.class, WidgetLabel_Mars.class), classes);
        assertEquals(Color.parseColor("#191919"), ((CardView) rover.findViewById(R.id.parent_of_dashboardView)).getCardBackgroundColor().getDefaultColor());
        assertTrue(runMode(rover));
    }

    @Test
    public void runModeSendsToTheCloudShowsPublishedValuesAndReconnects() throws Exception {
        DashboardActivity a = open(LAMP);
        // The switch writes the property "light", which the Cloud records under kind "dp".
        find(a, WidgetSwitch.class).findViewById(R.id.widget_switch).performClick();
        waitFor("property post", () -> posted("dp", "light", "true"));
        View button = find(a, WidgetButton.class).mContainer.getChildAt(0);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1, 10);
        // A press alone posts the action "beep" under kind "da"; the next line checks that it was
        // not also sent as a property.
        waitFor("action post", () -> posted("da", "beep", "true"));
        assertFalse(posted("dp", "beep", "true"));

        TextView label = (TextView) find(a, WidgetLabel.class).mContainer.getChildAt(0);
        TextView output = (TextView) find(a, WidgetOutput.class).mContainer.getChildAt(0);
        waitFor("values shown", () -> {
            // The message is published again on every poll, so the test does not depend on the
            // board having subscribed before the first publish.
            Cloud.publish("dp/" + LAMP, "{\"temperature\":25,\"message\":\"hello\"}");
            return "25".equals(label.getText().toString()) && "\nhello".equals(output.getText().toString());
        });

        MQTTController c = (MQTTController) Controller.getCurrentController();
        // Under MQTT, a broker drops a client when another connects with the same client ID. This
        // takes the board's link down, and the wait below sees isConnecting turn false.
        MqttClient other = new MqttClient(RestApi.MQTT_BROKER, c.mqttClient.getClientId(), new MemoryPersistence());
        other.connect();
        waitFor("connection lost", () -> !c.isConnecting);
        // Stopping and restarting the board makes it connect again, and the new value shows only
        // once it has subscribed.
        board.pause().stop().restart().start().resume();
        mqttConnected();
        waitFor("reconnected", () -> {
            Cloud.publish("dp/" + LAMP, "{\"temperature\":31}");
            return "31".equals(label.getText().toString());
        });
        other.close(true);

        // A second board connects, then the first again: each client has its own ID, so neither drops the other.
        open(VOICE);
        MQTTController second = (MQTTController) Controller.getCurrentController();
        // The first controller connects again while VOICE's board is connected; the final assert
        // requires the second to stay connected.
        c.connect();
        waitFor("first board subscribed again", () -> {
            Cloud.publish("dp/" + LAMP, "{\"temperature\":32}");
            return "32".equals(label.getText().toString());
        });
        assertTrue(second.mqttClient.isConnected() && second.isConnecting);
    }

    @Test
    public void runModeSubscribesOnceTheBrokerAnswersHoweverLate() throws Exception {
        // A slow link to the broker: it passes bytes on only after the board's clock has run a second.
        ServerSocket link = new ServerSocket(0);
        CountDownLatch late = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket app = link.accept(); Socket broker = new Socket("localhost", 1883)) {
                late.await();
                new Thread(() -> pipe(broker, app)).start();
                pipe(app, broker);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        storeSeedToken();
        new MQTTController(app, false);
        board = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)
                .putExtra(DashboardActivity.OBJECT_ID, LAMP).putExtra(DashboardActivity.ISPUBLIC, "false")
                .putExtra(DashboardActivity.CONTROL_TYPE, 1)).setup();
        // The app's broker address now points at the relay's port, so the board's MQTT traffic
        // passes through it.
        RestApi.MQTT_BROKER = "tcp://localhost:" + link.getLocalPort();
        waitFor("board", () -> ShadowToast.shownToastCount() > 0);
        // Runs the board's clock a full second while the relay still holds every byte, so the
        // subscribe posted half a second after connect falls due before the broker has answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Opens the relay; the label must still show published values once the late connection
        // completes.
        late.countDown();
        mqttConnected();
        TextView label = (TextView) find(board.get(), WidgetLabel.class).mContainer.getChildAt(0);
        waitFor("value shown", () -> {
            Cloud.publish("dp/" + LAMP, "{\"temperature\":27}");
            return "27".equals(label.getText().toString());
        });
    }

    static void pipe(Socket from, Socket to) {
        byte[] b = new byte[4096];
        try {
            // Copies until the stream ends or a socket closes; each pipe thread then stops on its
            // own.
            for (int n; (n = from.getInputStream().read(b)) > 0; ) to.getOutputStream().write(b, 0, n);
        } catch (IOException e) {
            // one side closed
        }
    }

    @Test
    public void designModeAddsMovesAndRemovesWidgets() throws Exception {
        put(VOICE, "[]");
        DashboardActivity a = open(VOICE);
        assertFalse(runMode(a));
        assertEquals(app.getString(R.string.onDesignMode_edit), ShadowToast.getTextOfLatestToast());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // In design mode, a click on the grid opens the widget drawer.
        grid(a).performClick();
        assertTrue(opens(drawer));

        ListView list = a.findViewById(R.id.widget_list);
        // Item 0 adds an LED at the first free cell, (0,0), on the empty board.
        list.performItemClick(list.getChildAt(0), 0, 0); // LED
        WidgetView led = widgets(a).get(0);
        assertTrue(led instanceof WidgetLed);
        assertEquals(new Point(0, 0), cell(led));

        grid(a).performClick();
        assertTrue(opens(drawer));
        // List children hold only the visible rows, so the adapter position is shifted by the
        // first visible one.
        View labelRow = list.getChildAt(4 - list.getFirstVisiblePosition()); // input
        int[] row = new int[2];
        labelRow.getLocationOnScreen(row);
        // A long press on a drawer row puts a new input widget on the grid at once (index 1), and
        // the following MOVE and UP on the list drag it to cell (2,6).
        touch(list, MotionEvent.ACTION_DOWN, row[0] + 10, row[1] + 10, 1000);
        WidgetView label = widgets(a).get(1);
        assertTrue(label instanceof WidgetInput);
        float[] to = centreAt(label, 2, 6);
        touch(list, MotionEvent.ACTION_MOVE, to[0], to[1], 100);
        touch(list, MotionEvent.ACTION_UP, to[0], to[1], 100);
        assertEquals(new Point(2, 6), cell(label));

        drag(led, 3, 6); // dropped a little below the input's top: the nearest free cell is under it
        assertEquals(new Point(3, 7), cell(led));

        float[] from = centreAt(led, 3, 7);
        touch(led, MotionEvent.ACTION_DOWN, from[0], from[1], 1000);
        float[] above = centreAt(led, 5, -3);
        touch(led, MotionEvent.ACTION_MOVE, above[0], above[1], 100);
        // Held three rows above the grid, a second move of 1 px turns the card opaque red;
        // releasing there removes the LED, leaving only the input.
        touch(led, MotionEvent.ACTION_MOVE, above[0], above[1] - 1, 100);
        assertEquals(0xFFFF0000, led.getCardBackgroundColor().getDefaultColor());
        touch(led, MotionEvent.ACTION_UP, above[0], above[1], 100);
        assertEquals(1, widgets(a).size());
        assertEquals(WidgetInput.class, widgets(a).get(0).getClass());
    }

    @Test
    public void widgetSettingsChangeTheWidgetOnReturnAndDeleteRemovesIt() throws Exception {
        DashboardActivity a = open(LAMP);
        // The menu item toggles the board between run and design mode.
        shadowOf(a).clickMenuItem(R.id.action_mode);
        assertFalse(runMode(a));

        WidgetSlider slider = find(a, WidgetSlider.class);
        settings(a, slider, s -> {
            assertEquals("Property", selected(s, R.id.spinnerName));
            assertEquals("brightness", selected(s, R.id.spinnerName2));
            type(s, R.id.editText, "Dimmer");
            s.findViewById(R.id.colorPicker).performClick();
            // The third swatch of the colour dialog is the one saved as "#FFEB3B".
            ShadowDialog.getLatestDialog().findViewById(R.id.color3).performClick();
            AppCompatSpinner field = s.findViewById(R.id.spinnerName2);
            // The field spinner is set by the index of "speed" in the activity's own list of field
            // names.
            field.setSelection(s.values_right.indexOf("speed"));
            type(s, R.id.range_min, "10");
            type(s, R.id.range_max, "50");
            type(s, R.id.range_step, "5");
        });
        WidgetInfo i = data(slider);
        assertEquals("Dimmer", i.title);
        assertEquals("#FFEB3B", i.color);
        assertEquals("speed", i.target);
        assertEquals("[10, 50, 5]", "[" + i.special.min + ", " + i.special.max + ", " + i.special.step + "]");

        WidgetButton button = find(a, WidgetButton.class);
        settings(a, button, s -> {
            assertEquals("Action", selected(s, R.id.spinnerName));
            assertEquals("beep", selected(s, R.id.spinnerName2));
            type(s, R.id.button_value, "ring");
        });
        assertEquals("ring", data(button).special.value);
        assertEquals("beep", data(button).target);

        WidgetSwitch sw = find(a, WidgetSwitch.class);
        settings(a, sw, s -> {
            type(s, R.id.switch_label_on, "Yes");
            type(s, R.id.switch_label_off, "No");
        });
        assertEquals("Yes/No", data(sw).special.labelOn + "/" + data(sw).special.labelOff);

        WidgetSelector selector = find(a, WidgetSelector.class);
        // Options are saved with a trailing newline after the last line.
        settings(a, selector, s -> type(s, R.id.selector_options, "Low|1\nHigh|2"));
        assertEquals("Low|1\nHigh|2\n", data(selector).special.options);

        WidgetLed led = find(a, WidgetLed.class);
        settings(a, led, s -> {
            assertEquals("light", selected(s, R.id.spinnerName2));
            ((CheckBox) s.findViewById(R.id.led_blink)).setChecked(true);
            type(s, R.id.led_mode, "Blink");
        });
        assertEquals(Boolean.TRUE, data(led).special.ledBlink);
        assertEquals("Blink", data(led).special.mode);
        assertEquals("light", data(led).source);

        WidgetToggle toggle = find(a, WidgetToggle.class);
        settings(a, toggle, s -> s.findViewById(R.id.delete).performClick());
        assertNull(find(a, WidgetToggle.class));
        // LAMP's stored board holds 12 widgets, so deleting the toggle leaves 11.
        assertEquals(11, widgets(a).size());
    }

    @Test
    public void leavingDesignModeSavesTheBoardAndReopeningShowsIt() throws Exception {
        DashboardActivity a = open(LAMP);
        shadowOf(a).clickMenuItem(R.id.action_mode);
        WidgetLed led = find(a, WidgetLed.class);
        drag(led, 3, 8);
        ((ListView) a.findViewById(R.id.widget_list)).performItemClick(null, 1, 0); // a button from the drawer
        assertEquals(13, widgets(a).size());
        settings(a, find(a, WidgetSlider.class), s -> {
            type(s, R.id.editText, "Dimmer");
            type(s, R.id.range_max, "40");
        });
        String left = snapshot(a);
        String before = Cloud.widgets(LAMP);
        // Leaving design mode stores the board in the Cloud, and the wait below ends once the
        // stored JSON changes.
        shadowOf(a).clickMenuItem(R.id.action_mode);
        assertTrue(runMode(a));
        waitFor("saved", () -> !Cloud.widgets(LAMP).equals(before));
        assertTrue(Cloud.widgets(LAMP).contains("\"title\":\"Dimmer\""));

        DashboardActivity again = open(LAMP);
        assertEquals(left, snapshot(again));
        assertEquals(new Point(3, 8), cell(find(again, WidgetLed.class)));
        // The added button was appended last, at the first free cell (0,7), and it reopens at the
        // same index and cell.
        assertEquals(new Point(0, 7), cell(widgets(again).get(12)));
        assertTrue(runMode(again));

        // A save that the cloud refuses (the device was removed meanwhile) is reported as failed, with no crash.
        TestObserver<ResponseBody> removed = new TestObserver<>();
        // The device is removed through the API first, so the next save, made by entering and
        // leaving design mode, is refused.
        RestApi.deleteDevice(removed, LAMP);
        waitFor("device removed", () -> removed.valueCount() == 1);
        shadowOf(again).clickMenuItem(R.id.action_mode);
        shadowOf(again).clickMenuItem(R.id.action_mode);
        // settleApp lets the refused reply reach this board before checking that it is back in run
        // mode.
        settleApp();
        assertTrue(runMode(again));
    }

    @Test
    public void aSavedMarsBoardOpensAgainWithTheSameWidgets() throws Exception {
        DashboardActivity a = open(ROVER);
        String shown = snapshot(a), before = Cloud.widgets(ROVER);
        shadowOf(a).clickMenuItem(R.id.action_mode);
        shadowOf(a).clickMenuItem(R.id.action_mode);
        // Entering and leaving design mode saves ROVER's board; reopening it must give the same
        // widget data as before.
        waitFor("saved", () -> !Cloud.widgets(ROVER).equals(before));
        assertEquals(shown, snapshot(open(ROVER)));
    }

    /** Opens the widget settings for a record and the interactions of a description, both given as JSON. */
    WidgetSettingActivity settingsFor(String widget, String interactions) {
        Intent i = new Intent(app, WidgetSettingActivity.class)
                .putExtra(WidgetSettingActivity.WIDGET, new Gson().fromJson(widget, WidgetInfo.class))
                .putExtra(WidgetSettingActivity.DESCRIPTION, new Gson().fromJson("{'interactions':" + interactions + "}", ThingDescription.class));
        WidgetSettingActivity s = Robolectric.buildActivity(WidgetSettingActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @Test
    public void widgetSettingsListTheFieldsOfTheCategoryShown() {
        String td = "[{'@type':['Event'],'name':'motion'},{'name':'untyped'},{'@type':['Property'],'name':'temperature'},"
                + "{'@type':['Action'],'name':'beep'},{'@type':['Property'],'name':'light','writable':true}]";
        WidgetSettingActivity s = settingsFor("{'widget':{'component':'MLabel','io':'o'}}", td);
        // A label with io "o" defaults to the Event category, which lists only "motion"; the
        // untyped entry appears in no list.
        assertEquals("Event", selected(s, R.id.spinnerName));
        assertEquals("[motion]", s.values_right.toString());
        s = settingsFor("{'widget':{'component':'MButton','io':'i'}}", td);
        assertEquals("Action", selected(s, R.id.spinnerName));
        assertEquals("[beep]", s.values_right.toString());
        s = settingsFor("{'widget':{'component':'MSwitch','io':'oi'},'source':'light','target':'light'}", td);
        // A switch with io "oi" offers three categories. Switching to index 2 refills the fields
        // spinner, and its first entry is "beep".
        assertEquals(3, ((Spinner) s.findViewById(R.id.spinnerName)).getAdapter().getCount());
        assertEquals("light", selected(s, R.id.spinnerName2));
        ((Spinner) s.findViewById(R.id.spinnerName)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("beep", selected(s, R.id.spinnerName2));
        s = settingsFor("{'widget':{'io':'o'}}", td);
        s.onBackPressed();
        // With no component and io "o", backing out keeps the first listed field of the default
        // category as the source.
        assertEquals("motion", ((WidgetInfo) shadowOf(s).getResultIntent().getSerializableExtra(WidgetSettingActivity.WIDGET)).source);

        // The voice widget's speaker choice: the saved one is shown and kept.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fayanren", "henry").commit();
        s = settingsFor("{'widget':{'component':'MVoiceOutput','io':'o'}}", td);
        // The saved speaker value from preferences is preselected at position 5, and the
        // preference itself stays unchanged.
        assertEquals(5, ((Spinner) s.findViewById(R.id.spinner3)).getSelectedItemPosition());
        assertEquals("henry", PreferenceManager.getDefaultSharedPreferences(app).getString("fayanren", null));
    }

    /** A board whose controller fetches nothing, for driving the rules directly. */
    DashboardActivity bare() {
        // A plain Controller, so the board loads nothing and the test feeds it widgets directly.
        new Controller(app);
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra(DashboardActivity.OBJECT_ID, LAMP)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String brief(WidgetInfo i) {
        // One line per record holds the fields the round trip must keep, so a mismatch shows in a
        // single string compare.
        return i.widget.component + " " + i.widget.io + " " + i.widget.cols + "x" + i.widget.rows + " (" + i.position.x + ","
                + i.position.y + ") " + i.title + " " + i.color + " " + i.source + " " + i.target + " " + i.order;
    }

    @Test
    public void gridScanListsTheFreeOriginsAndPicksTheClosest() {
        DashboardActivity a = bare();
        a.onWidgetList(new Gson().fromJson("{'widgets':" + Cloud.widgets(LAMP) + "}", WidgetList.class));
        int px = grid(a).getWidth() / 8, py = grid(a).getHeight() / 9;
        // LAMP's board leaves 17 free 1x1 origins: (7,2) and the 16 cells of rows 7 and 8. A point
        // at column 7, row 3 picks (7,2).
        assertEquals(17, a.scanAvailableGrid(new Size(1, 1))); // (7,2) and rows 7 and 8
        assertEquals(new Point(7, 2), a.getClosestGrid(7 * px, 3 * py, new Size(1, 1)));
        // 2x2 fits only across rows 7 and 8, at x 0..6, which gives 7 origins.
        assertEquals(7, a.scanAvailableGrid(new Size(2, 2)));
        assertEquals(new Point(5, 7), a.getClosestGrid(5 * px + 10, 8 * py, new Size(2, 2)));
        assertEquals(2, a.scanAvailableGrid(new Size(8, 1)));
        // y = 7.5 rows lies equally far from rows 7 and 8, and the first origin found wins.
        assertEquals(new Point(0, 7), a.getClosestGrid(0, (int) (7.5 * py), new Size(8, 1))); // a tie keeps the first
        assertEquals(0, a.scanAvailableGrid(new Size(8, 3)));
        // With no free origin for an 8x3 widget, getClosestGrid returns (0,0).
        assertEquals(new Point(0, 0), a.getClosestGrid(600, 900, new Size(8, 3)));
    }

    @Test
    public void toDataAndFromDataRoundTripWithTheIoBits() {
        DashboardActivity a = bare();
        Gson g = new Gson();
        WidgetView label = a.createWidget(WidgetLabel.class, g.fromJson("{'widget':{'component':'MLabel','io':'o'},"
                + "'position':{'x':3,'y':4},'title':'Heat','color':'#FFC107','source':'temperature'}", WidgetInfo.class));
        grid(a).addView(label);
        WidgetInfo out = data(label);
        // A label record without size, target or order comes back as 4x1, with a null target and
        // order 0, its grid index.
        assertEquals("MLabel o 4x1 (3,4) Heat #FFC107 temperature null 0", brief(out));
        grid(a).removeView(label);
        WidgetView again = a.createWidget(WidgetLabel.class, out);
        grid(a).addView(again);
        assertEquals(brief(out), brief(data(again)));

        WidgetView sw = a.createWidget(WidgetSwitch.class, g.fromJson("{'widget':{'component':'MSwitch','io':'i'},"
                + "'position':{'x':0,'y':1},'title':'Light','target':'light'}", WidgetInfo.class));
        grid(a).addView(sw);
        // With no colour given, the switch gets #ACE329; order 1 is its index in the grid.
        assertEquals("MSwitch i 2x1 (0,1) Light #ACE329 null light 1", brief(data(sw)));
        WidgetView both = a.createWidget(WidgetLabel.class, g.fromJson("{'widget':{'component':'MLabel','io':'oi'},"
                + "'position':{'x':0,'y':2},'title':'Both','source':'a','target':'b'}", WidgetInfo.class));
        grid(a).addView(both);
        // With io "oi", toData writes the target into the source as well, so source "a" comes back
        // as "b".
        assertEquals("MLabel oi 4x1 (0,2) Both #ACE329 b b 2", brief(data(both)));
    }

    @Test
    public void mapDeserializerKeepsWholeNumbersWhole() {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Gson g = new GsonBuilder().registerTypeAdapter(type, new MapDeserializerDoubleAsIntFix()).create();
        Map<String, Object> m = g.fromJson("{'i':25,'d':2.5,'w':3.0,'l':10000000000,'s':'x','b':true,'n':null,'a':[1,{'k':-2}],'o':{'p':7}}", type);
        // Whole numbers stay whole, including 3.0 and values nested in lists and objects. The
        // third line checks which Java type each one gets.
        assertEquals("{i=25, d=2.5, w=3, l=10000000000, s=x, b=true, n=null, a=[1, {k=-2}], o={p=7}}", m.toString());
        assertEquals(Arrays.asList(Integer.class, Double.class, Integer.class, Long.class), Arrays.asList(m.get("i").getClass(),
                m.get("d").getClass(), m.get("w").getClass(), m.get("l").getClass()));
    }

    @Test
    public void processDataMergesJsonObjectsAndRefusesPublicDevices() {
        DashboardActivity a = bare();
        MQTTController c = new MQTTController(a, false);
        // A JSON object string is merged key by key beside deviceId, which is null on this bare
        // board; a plain string or a list is stored under the given name.
        assertEquals("{deviceId=null, v=1, w=x}", new TreeMap<>(c.processData("led", "{\"v\":\"1\",\"w\":\"x\"}")).toString());
        assertEquals("{deviceId=null, led=on}", new TreeMap<>(c.processData("led", "on")).toString());
        assertEquals("{deviceId=null, led=[1, 2]}", new TreeMap<>(c.processData("led", Arrays.asList(1, 2))).toString());
        MQTTController p = new MQTTController(a, true);
        p.setListener(a);
        // A controller for a public device sends nothing and reports it through its listener,
        // which shows a dialog.
        assertNull(p.processData("led", "on"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
