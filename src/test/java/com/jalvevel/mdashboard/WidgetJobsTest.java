/*
 * Exercises the dashboard widget kinds over MQTT against Cloud: controls post what they send,
 * displays show what the device publishes, echoed values are not posted again, and the voice,
 * camera, face and chat widgets work through their dialogs and activities. open builds
 * DashboardActivity for device DEV+n, and connected waits until the MQTT client is up and has
 * subscribed. After that, the board and id fields serve every helper. send runs an action and
 * returns the field from the first post it causes, show publishes until a check holds, and photo
 * plays CameraActivity and hands its result back to the dashboard. The helpers move the main
 * looper on by hand with idle, idleFor or single tasks.
 */
package com.jalvevel.mdashboard;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bumptech.glide.request.GenericRequest;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.jalvevel.mdashboard.widget.MCameraView;
import com.jalvevel.mdashboard.widget.MFaceIdentifyView;
import com.jalvevel.mdashboard.widget.WidgetView;
import com.jalvevel.mdashboard.widget.ZColorPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetJobsTest extends AppTest {
    /**
     * Appending one digit, as open and the chat test do, gives a 24-character device id.
     */
    static final String DEV = "5c1a0000000000000000000";
    /**
     * The dashboard under test, set by open or by the chat test; shadowOf(board) yields the
     * activities it starts for result.
     */
    DashboardActivity board;
    /**
     * Id of that device. It names the Cloud topics and the stored widgets, and it is the groupId
     * of ai posts.
     */
    String id;

    @Test
    public void controlsSendWhatTheirCodeSends() {
        open(1);
        View beep = w("Beep").mContainer.getChildAt(0);
        // Beep sends true on press and -1 on release, both as da posts.
        assertEquals("true", send("da", "beep", () -> touch(beep, MotionEvent.ACTION_DOWN, 10, 10)));
        assertEquals("-1", send("da", "beep", () -> touch(beep, MotionEvent.ACTION_UP, 10, 10)));
        // Each keyword, put in the button's special value, makes a press send the current date,
        // timestamp, time or location. The patterns give their formats, with location as
        // [longitude,latitude].
        String[][] keywords = {{"sysDate", "\\d{4}-\\d\\d-\\d\\d"}, {"sysTimestamp", "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"},
                {"sysTime", "\\d\\d:\\d\\d:\\d\\d"}, {"geoLocation", "\\[8\\.5,47\\.25]"}};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(8.5);
        fix.setLatitude(47.25);
        // A fix at longitude 8.5 and latitude 47.25 must come out as [8.5,47.25].
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        for (String[] k : keywords) {
            w("Beep").mWidgetInfo.special.value = k[0]; // as the button's settings (FragmentButton) edit it
            String v = send("da", "beep", () -> touch(beep, MotionEvent.ACTION_DOWN, 10, 10));
            assertTrue(k[0] + " sent " + v, v.matches(k[1]));
            send("da", "beep", () -> touch(beep, MotionEvent.ACTION_UP, 10, 10));
        }
        View fan = w("Fan").mContainer.getChildAt(0);
        // Each click toggles the fan, so the first click sends true and the second false.
        assertEquals("true", send("dp", "fan", fan::performClick));
        assertEquals("false", send("dp", "fan", fan::performClick));
        assertEquals("true", send("dp", "light", () -> find(w("Light"), SwitchCompat.class).performClick()));
        // Selecting the second entry sends its value, night.
        assertEquals("night", send("dp", "mode", () -> find(w("Mode"), AppCompatSpinner.class).setSelection(1)));
        SeekBar slider = find(w("Brightness"), CrystalSeekbar.class);
        String v = send("dp", "brightness", () -> drag(slider, slider.getWidth() / 3));
        // The value sent must be the one the widget's label shows.
        assertTrue(v.matches("\\d+") && v.equals(text("Brightness")));
        SeekBar low = (SeekBar) find(w("Range"), SeekBar.class);
        // Dragging the low thumb to the middle sends low,high: low ends in 0 or 5, and high stays
        // 100.
        assertTrue(send("dp", "range", () -> drag(low, low.getWidth() / 2)).matches("\\d*[05],100"));

        EditText text = find(w("Text"), EditText.class);
        assertEquals("hello 1", send("dp", "text", () -> {
            // The first text is refused with the widgetinput_size toast and never posted. send
            // reads the first post after the action, so that post must be hello 1.
            text.setText("héllo!");
            text.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertEquals(app.getString(R.string.widgetinput_size), ShadowToast.getTextOfLatestToast());
            text.setText("hello 1");
            text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }));
        // DatePicker months start at 0: month 0, day 5 sends 2024-1-5, with no zero padding.
        assertEquals("2024-1-5", send("dp", "date", () -> {
            w("Date").mContainer.getChildAt(0).performClick();
            find(dialog(), DatePicker.class).updateDate(2024, 0, 5);
            ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }));
        // Hour and minute are sent unpadded, with :00 seconds, so 9:05 sends 9:5:00.
        assertEquals("9:5:00", send("dp", "alarm", () -> {
            w("Alarm").mContainer.getChildAt(0).performClick();
            find(dialog(), TimePicker.class).setHour(9);
            find(dialog(), TimePicker.class).setMinute(5);
            ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }));

        open(2);
        joypadAndMatrix("Drive", "Matrix");
        ZColorPickerView wheel = find(w("Colour"), ZColorPickerView.class);
        // Dragging from the wheel's centre out by half the smaller side, to the right, picks
        // 255,0,0.
        assertEquals("255,0,0", send("dp", "color", () -> {
            touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
            touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) / 2f, wheel.getHeight() / 2f);
        }));

        open(5);
        View horn = w("Horn").mContainer.getChildAt(0);
        // Board 5's button is a WidgetButton_Mars, yet it sends the same da values as Beep.
        assertEquals("WidgetButton_Mars", w("Horn").getClass().getSimpleName());
        assertEquals("true", send("da", "beep", () -> touch(horn, MotionEvent.ACTION_DOWN, 10, 10)));
        assertEquals("-1", send("da", "beep", () -> touch(horn, MotionEvent.ACTION_UP, 10, 10)));
        assertEquals("night", send("dp", "mode", () -> find(w("Mode"), AppCompatSpinner.class).setSelection(1)));
        SeekBar speed = find(w("Speed"), CrystalSeekbar.class);
        // Dragging to the full width gives 10.
        assertEquals("10", send("dp", "speed", () -> drag(speed, speed.getWidth())));
        joypadAndMatrix("Drive", "Face");
    }

    @Test
    public void valuesShownFromTheDeviceAreNotSentBack() {
        open(1);
        // n counts the dp posts made before this test's own changes.
        int n = Cloud.posts("dp").size();
        AppCompatSpinner mode = find(w("Mode"), AppCompatSpinner.class);
        SwitchCompat light = find(w("Light"), SwitchCompat.class);
        assertEquals("night", send("dp", "mode", () -> mode.setSelection(1)));
        assertEquals("auto", send("dp", "mode", () -> mode.setSelection(0)));
        assertEquals("true", send("dp", "light", light::performClick));
        assertEquals("false", send("dp", "light", light::performClick));
        letEchoesLand();
        // Only the four user changes were posted; the device's echoes of those values were not
        // sent back.
        assertEquals(n + 4, Cloud.posts("dp").size());
        // The widgets show the last echoed values, Auto and unchecked.
        assertEquals("Auto", mode.getSelectedItem());
        assertFalse(light.isChecked());
        assertEquals("night", send("dp", "mode", () -> mode.setSelection(1)));
        letEchoesLand();
        // A new change made after the echoes is still posted, once.
        assertEquals(n + 5, Cloud.posts("dp").size());
        assertEquals("Night", mode.getSelectedItem());
    }

    private void letEchoesLand() {
        for (int i = 0; i < 100; i++) { // each echo reaches the widgets a second (clock) after it arrives
            // 100 rounds give 10 s of clock and about 2 s of wall time for the echoes to be
            // delivered.
            idleFor(100);
            sleep(20);
        }
    }

    private void joypadAndMatrix(String pad, String matrix) {
        View joy = w(pad).mContainer.getChildAt(0);
        // Each direction point lies 0.8 of the way from the centre towards the nearer edge.
        float x = joy.getWidth() / 2f, y = joy.getHeight() / 2f, d = Math.min(x, y) * 0.8f;
        float[][] points = {{x, y - d}, {x, y + d}, {x - d, y}, {x + d, y}};
        for (int i = 0; i < 4; i++) {
            float[] p = points[i];
            // Up, down, left and right send 1 to 4 in that order; release sends -1.
            assertEquals(String.valueOf(i + 1), send("da", "move", () -> touch(joy, MotionEvent.ACTION_DOWN, p[0], p[1])));
            assertEquals("-1", send("da", "move", () -> touch(joy, MotionEvent.ACTION_UP, p[0], p[1])));
        }
        w(matrix).mContainer.getChildAt(0).performClick();
        idle();
        GridView grid = find(dialog(), GridView.class);
        // Clicking cell 19 twice sends the two asserted values in turn. The negative button then
        // sends -1 and closes the dialog.
        assertEquals("321", send("dp", "matrix", () -> grid.performItemClick(grid.getChildAt(19), 19, 19)));
        assertEquals("320", send("dp", "matrix", () -> grid.performItemClick(grid.getChildAt(19), 19, 19)));
        Dialog m = dialog();
        assertEquals("-1", send("dp", "matrix", () -> ((AlertDialog) m).getButton(Dialog.BUTTON_NEGATIVE).performClick()));
        assertFalse(m.isShowing());
    }

    @Test
    public void displaysShowWhatArrivesForTheirField() throws Exception {
        open(1);
        // The LED breathes by an endless animation; checked as the value arrives (the host ends animations at once).
        show("{\"temperature\":25,\"message\":\"Hello\",\"light\":true,\"brightness\":40,\"mode\":\"night\"}",
                () -> breathing(w("Light", 1)));
        idle();
        assertEquals("25", text("Temperature"));
        // The message display puts a line break before each message.
        assertEquals("\nHello", text("Messages"));
        assertTrue(find(w("Light"), SwitchCompat.class).isChecked());
        assertEquals("40", text("Brightness"));
        assertEquals(40, find(w("Brightness"), CrystalSeekbar.class).getProgress());
        // The spinner shows Night, the display name for the value night.
        assertEquals("Night", find(w("Mode"), AppCompatSpinner.class).getSelectedItem());
        show("{\"light\":false,\"message\":\"Bye\"}", () -> "\nBye".equals(text("Messages")));
        idle();
        assertFalse(find(w("Light"), SwitchCompat.class).isChecked());
        // Light off stops the breathing and leaves the on image fully transparent.
        assertFalse(breathing(w("Light", 1)));
        assertEquals(0f, w("Light", 1).findViewById(R.id.imageOn).getAlpha(), 0);
        // A field absent from a message keeps the value already shown.
        assertEquals("25", text("Temperature"));

        open(2);
        // The colour display ends with the colour's int after a colon; 0,0,255 must match
        // Color.BLUE.
        show("{\"color\":\"0,0,255\"}", () -> text("Colour").endsWith(":" + Color.BLUE));
        open(4);
        ImageView gate = find(w("Gate"), ImageView.class);
        // The traffic value decides which image the Gate view loads.
        show("{\"traffic\":\"red\"}", () -> "http://assets.example/public/images/red.gif".equals(loaded(gate)));
    }

    @Test
    public void voiceInputSendsTheValueOfTheHeardPhrase() {
        open(2);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View mic = w("Voice").findViewById(R.id.voice_imagebutton);
        SpeechRecognizer.setUtterance("please turn the light off now");
        // The heard phrase sends false for light; the listening dialog is showing during the click
        // and closes afterwards.
        assertEquals("false", send("dp", "light", () -> {
            mic.performClick();
            assertTrue(dialog().isShowing());
        }));
        assertFalse(dialog().isShowing());
        assertEquals("please turn the light off now", find(w("Voice"), EditText.class).getText().toString());

        SpeechRecognizer.setUtterance("light on");
        mic.performClick();
        idle();
        Dialog listening = dialog();
        // While listening, the dialog's progress bar stands at 15; its negative button cancels
        // listening and closes the dialog.
        assertEquals(15, find(listening, ProgressBar.class).getProgress());
        ((AlertDialog) listening).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(listening.isShowing());
    }

    @Test
    public void voiceOutputSpeaksWithTheChosenVoice() {
        // The fayanren preference picks the synthesizer voice.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fayanren", "xiaoyu").commit();
        open(2);
        // For the message Hello, both the spoken text and the label are MessageHello.
        show("{\"message\":\"Hello\"}", () -> "MessageHello".equals(SpeechSynthesizer.getLastText()));
        assertEquals("xiaoyu", SpeechSynthesizer.getLastVoice());
        assertEquals("MessageHello", text("Speaker"));
    }

    @Test
    public void cameraUploadsThePhotoSendsTheNumberAndShowsIt() throws Exception {
        open(4);
        MCameraView camera = (MCameraView) w("Camera");
        ((ViewGroup) camera.mContainer.getChildAt(0)).getChildAt(1).performClick();
        // The camera button starts CameraActivity for result, with the AI path in modetype.
        Intent req = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals("/baidu/carLicensePlate", req.getStringExtra("modetype"));
        String first = send("dp", "plate", () -> photo(req, null, 16));
        JsonObject ai = last("ai");
        assertEquals("/baidu/carLicensePlate", ai.get("path").getAsString());
        // The ai post is grouped under this device's id.
        assertEquals(id, ai.get("groupId").getAsString());
        assertEquals(View.VISIBLE, camera.pic.getVisibility());
        waitFor("photo", () -> String.valueOf(loaded(camera.pic)).endsWith(".jpg"));
        ((ViewGroup) camera.mContainer.getChildAt(0)).getChildAt(1).performClick();
        Intent again = shadowOf(board).getNextStartedActivityForResult().intent;
        // A photo twice as wide gives a different plate value.
        assertNotEquals(first, send("dp", "plate", () -> photo(again, null, 32)));
    }

    @Test
    public void faceWidgetIdentifiesAddsAndDeletesUsers() throws Exception {
        open(3);
        WidgetView face = w("Door");
        face.findViewById(R.id.camera_button_identify).performClick();
        Intent req = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals("/baidu/faceIdentify", req.getStringExtra("modetype"));
        // Identify names the selected user, Ann, in the request.
        assertEquals("Ann", req.getStringExtra("userName"));
        String sent = send("da", "face", () -> photo(req, null, 16));
        // The face post is a JSON array whose first entry carries uid 1.
        assertEquals("1", JsonParser.parseString(sent).getAsJsonArray().get(0).getAsJsonObject().get("uid").getAsString());
        ImageView shot = ((MFaceIdentifyView) face).add_backgroud;
        assertTrue(shot.isShown());
        waitFor("photo", () -> String.valueOf(loaded(shot)).endsWith(".jpg"));

        // After youshangjiao is clicked, the same camera button starts faceAddUser instead of
        // faceIdentify.
        face.findViewById(R.id.youshangjiao).performClick();
        face.findViewById(R.id.camera_button_identify).performClick();
        Intent add = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals("/baidu/faceAddUser", add.getStringExtra("modetype"));
        photo(add, "Cid", 16);
        RecyclerView users = find(face, RecyclerView.class);
        waitFor("three users", () -> users.getAdapter().getItemCount() == 3 && saved().endsWith("|Cid"));
        // The new user's uid is taken from the last ai post.
        String cid = last("ai").get("uid").getAsString();
        // Users are saved in the widget's special options as uid|name lines joined by line breaks.
        assertEquals("1|Ann\n2|Bob\n" + cid + "|Cid", saved());
        // Saved again: the added user stays once.
        users.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_delete).performClick();
        waitFor("Bob deleted", () -> saved().equals("1|Ann\n" + cid + "|Cid"));
        // Deleting Bob posts faceDeleteUser with his uid, 2.
        assertEquals("/baidu/faceDeleteUser", last("ai").get("path").getAsString());
        assertEquals("2", last("ai").get("uid").getAsString());
        open(3);
        // Reopening the board reads the saved list back.
        assertEquals("1|Ann\n" + cid + "|Cid", w("Door").mWidgetInfo.special.options);
        idle();
        assertEquals(2, find(w("Door"), RecyclerView.class).getAdapter().getItemCount());
    }

    @Test
    public void faceCameraTakesTheSelectedUserOrNone() {
        open(3);
        MFaceIdentifyView face = (MFaceIdentifyView) w("Door");
        // addUserBtn toggles between identifying and adding. It starts in identify mode, so this
        // click switches to adding.
        face.addUserBtn.performClick();
        face.btn_takephoto.performClick();
        photo(shadowOf(board).getNextStartedActivityForResult().intent, "Cid", 16);
        RecyclerView users = find(face, RecyclerView.class);
        waitFor("three users", () -> users.getAdapter().getItemCount() == 3);
        // Bob is selected before the rows are deleted from the bottom up.
        users.findViewHolderForAdapterPosition(1).itemView.performClick(); // Bob
        // The saved list after deleting row 2, then row 1, then row 0, indexed by 2 - row.
        String[] left = {"1|Ann\n2|Bob", "1|Ann", ""};
        for (int row = 2; row >= 0; row--) {
            idleFor(100);
            users.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.image_delete).performClick();
            String rest = left[2 - row];
            waitFor("deleted", () -> saved().equals(rest));
            face.addUserBtn.performClick(); // identify
            face.btn_takephoto.performClick();
            Intent req = shadowOf(board).getNextStartedActivityForResult().intent;
            if (row == 2) assertEquals("Bob", req.getStringExtra("userName")); // the selection stays on its user
            // Once every user is gone, the identify request carries no userId.
            if (row == 0) assertNull(req.getStringExtra("userId"));
            face.addUserBtn.performClick(); // back to adding
        }
    }

    @Test
    public void chatBotSendsTheUtteranceWithTheUserIdFromTheAppsOwnWay() {
        // loginData is cleared so the user id has to come through the app's own start from the
        // stored token, not from state an earlier test left.
        MDockApplication.loginData = null;
        storeSeedToken();
        Robolectric.buildActivity(SplashActivity.class).setup();
        SeriesActivity home = next(SeriesActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_device, 0);
        DeviceActivity devices = next(DeviceActivity.class);
        RecyclerView own = null;
        for (Fragment f : devices.getSupportFragmentManager().getFragments())
            if (f instanceof DeviceFragment && !((DeviceFragment) f).isPublic()) own = (RecyclerView) f.getView();
        RecyclerView list = own;
        // More than one child is needed, because the second row is tapped.
        waitFor("own devices", () -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        board = next(DashboardActivity.class);
        // The tapped row is device DEV+2; id is set by hand because open is not used here.
        id = DEV + 2;
        connected();
        SpeechRecognizer.setUtterance("hello there");
        int n = Cloud.posts("ai").size();
        w("Chat").findViewById(R.id.voice_imagebutton).performClick();
        waitFor("chat", () -> Cloud.posts("ai").size() > n);
        JsonObject ai = last("ai");
        assertEquals("/jalvevel/chatBot", ai.get("path").getAsString());
        assertEquals("hello there", ai.get("tex").getAsString());
        // The uid is the user's id, not the device's.
        assertEquals("5b1000000000000000000001", ai.get("uid").getAsString());
    }

    // Opens a board as a tap in DeviceFragment does.
    void open(int n) {
        storeSeedToken();
        id = DEV + n;
        Intent i = new Intent(app, DashboardActivity.class).putExtra(DashboardActivity.OBJECT_ID, id)
                .putExtra(DashboardActivity.ISPUBLIC, "false").putExtra(DashboardActivity.CONTROL_TYPE, 1);
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class, i);
        // The MQTTController is made on the activity before setup; connected then looks it up as
        // Controller.getCurrentController().
        new MQTTController(c.get(), false);
        board = c.setup().get();
        connected();
    }

    // The board subscribes 0.5 s (clock) after it connects, so the clock waits for the connection.
    void connected() {
        MQTTController m = (MQTTController) Controller.getCurrentController();
        long end = System.currentTimeMillis() + 15000;
        // Also waits until the dashboard's mDialog is gone; fails after 15 s.
        while (m.mqttClient == null || !m.mqttClient.isConnected() || board.mDialog != null) {
            assertTrue("board " + id, System.currentTimeMillis() < end);
            idle();
            sleep(20);
        }
        // 600 ms of clock covers the half-second subscribe delay with a margin.
        idleFor(600);
    }

    // Publishes as the device does (again, while the board subscribes) and runs the board's tasks one by one until shown.
    void show(String json, BooleanSupplier shown) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 1000 steps. Publishing on every 100th step sends the message up to 10 times, in
        // case the first copy arrives before the subscription.
        for (int i = 0; i < 1000 && !shown.getAsBoolean(); i++) {
            if (i % 100 == 0) Cloud.publish("dp/" + id, json);
            // A zero next task time means nothing is queued, so the loop sleeps to let background
            // threads work instead.
            if (main.getNextScheduledTaskTime().isZero()) sleep(5);
            else main.runOneTask();
        }
        assertTrue("shown " + json, shown.getAsBoolean());
    }

    // Plays the camera program: the photo it takes, then CameraActivity's upload and its result to the board.
    void photo(Intent req, String newUser, int width) {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's files
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, req).setup().get();
            // CameraActivity asks for an image capture into a content Uri, and the test writes the
            // picture there itself.
            Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
            try (OutputStream o = cam.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                // A black JPEG, width by 16 pixels; a different width makes a different photo.
                ImageIO.write(new BufferedImage(width, 16, BufferedImage.TYPE_INT_RGB), "jpg", o);
            }
            shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, null);
            // Adding a user asks for a name in a dialog before the upload.
            if (newUser != null) {
                idle();
                find(dialog(), EditText.class).setText(newUser);
                ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
            waitFor("upload", cam::isFinishing);
            // CameraActivity finishes with result code 112 and a result intent, which go to the
            // dashboard as the answer to req.
            assertEquals(112, shadowOf(cam).getResultCode());
            shadowOf(board).receiveResult(req, 112, shadowOf(cam).getResultIntent());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The model of the image request that completed into the view: the image it shows.
    static Object loaded(ImageView v) {
        // The view tag holds the Glide request. Its model is read only once the request is
        // complete; otherwise the result is null.
        return v.getTag() instanceof GenericRequest && ((GenericRequest<?, ?, ?, ?>) v.getTag()).isComplete() ? field(v.getTag(), "model") : null;
    }

    static boolean breathing(View led) {
        // Reads the view's private anim field and reports whether that animation is running.
        return ((Animator) field(led, "anim")).isRunning();
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses; a
            // missing field becomes a RuntimeException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    String saved() {
        // Finds the Door widget among the widgets Cloud stores for id and returns its special
        // options, or an empty string when there is no Door widget.
        for (com.google.gson.JsonElement e : JsonParser.parseString(Cloud.widgets(id)).getAsJsonArray())
            if ("Door".equals(e.getAsJsonObject().get("title").getAsString()))
                return e.getAsJsonObject().getAsJsonObject("special").get("options").getAsString();
        return "";
    }

    WidgetView w(String title) {
        return w(title, 0);
    }

    WidgetView w(String title, int nth) {
        ViewGroup b = board.findViewById(R.id.dashboardView);
        for (int i = 0; i < b.getChildCount(); i++) {
            WidgetView v = (WidgetView) b.getChildAt(i);
            // nth counts down past earlier matches: with nth 1, the first match turns it to 0 and
            // the second match is returned.
            if (title.contentEquals(v.mTitleview.getText()) && nth-- == 0) return v;
        }
        throw new AssertionError("no widget " + title);
    }

    String text(String title) {
        // The search is depth-first, so this is the container's first TextView, which can be an
        // EditText.
        return find(w(title).mContainer, TextView.class).getText().toString();
    }

    static String send(String kind, String field, Runnable act) {
        int n = Cloud.posts(kind).size();
        act.run();
        // Reads post n, the first one after the action, not the newest, so a later post can't hide
        // what the action sent. The assert fails if the field is missing.
        waitFor(field, () -> Cloud.posts(kind).size() > n);
        JsonObject o = JsonParser.parseString(Cloud.posts(kind).get(n)).getAsJsonObject();
        assertTrue(field + " not in " + Cloud.posts(kind).subList(n, Cloud.posts(kind).size()), o.has(field));
        // Strings come back unquoted; arrays and objects come back as their JSON text.
        return o.get(field).isJsonPrimitive() ? o.get(field).getAsString() : o.get(field).toString();
    }

    static JsonObject last(String kind) {
        List<String> p = Cloud.posts(kind);
        // The newest post of that kind; fails when there are none.
        return JsonParser.parseString(p.get(p.size() - 1)).getAsJsonObject();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static <T> T find(Dialog d, Class<T> c) {
        return find(d.getWindow().getDecorView(), c);
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> c) {
        // A pre-order depth-first search that returns the view itself when it matches, and null
        // when nothing matches.
        if (c.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are 0 and there is no meta state; x and y are relative to the
        // view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void drag(View v, float x) {
        // A press and release at the same point, halfway down the view: a tap at x.
        touch(v, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, x, v.getHeight() / 2f);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The InterruptedException is rethrown unchecked so that lambdas and loops can call
            // sleep.
            throw new RuntimeException(e);
        }
    }
}
