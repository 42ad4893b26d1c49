/*
 * Robolectric tests that drive the device screens end to end against the backend that RestApi
 * reaches. They cover listing own and public boards in DeviceActivity's two DeviceFragment pages,
 * opening a board in DashboardActivity with the right MQTT password, and adding a board through
 * the smart-config dialog and DeviceRegisterActivity. They also cover opening a shared board from
 * a QR scan or a deep link. Most tests seed the login token, initialize RestApi against app, build
 * activities and then wait until data arrives. Started activities are taken off the application
 * shadow one at a time by started and next, so each start must be consumed before the next one is
 * looked for. await turns RestApi's observer callbacks into one returned value or error.
 */
package com.jalvevel.mdashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.google.gson.Gson;
import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.model.Device;
import com.jalvevel.mdashboard.model.DeviceList;
import com.jalvevel.mdashboard.model.Image;
import com.jalvevel.mdashboard.model.Project;
import com.jalvevel.mdashboard.model.ProjectList;
import com.jalvevel.mdashboard.model.WidgetList;
import com.jalvevel.mdashboard.widget.WidgetView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends AppTest {
    /**
     * Ids as the assertions use them: OWN opens Desk Lamp, DOOR is one of the seed user's own
     * boards (deleting it leaves 4), FAN is the board that share links reach with token SHARE, and
     * NEW is the board smart config finds pending until it is registered.
     */
    static final String OWN = "5c1a00000000000000000001", FAN = "5c1a00000000000000000007";
    static final String NEW = "5c1a00000000000000000008", SHARE = "fan-share-0007", DOOR = "5c1a00000000000000000003";
    /**
     * The own page in display order; assertEquals on lists makes the order part of what is
     * checked.
     */
    static final List<String> OWN_NAMES = Arrays.asList("Desk Lamp", "Voice Assistant", "Smart Door", "Plate Reader", "Mars Rover");

    @Test
    public void devicesFromDrawerListBothPagesAndReloadOnReturn() {
        storeSeedToken();
        Robolectric.buildActivity(SplashActivity.class).setup();
        SeriesActivity home = next(SeriesActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_device, 0);
        ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, started(DeviceActivity.class)).setup();
        // The own page (false) and the public page (true) load separately, so both counts are
        // awaited before either list is compared.
        waitFor("both pages", () -> names(page(c.get(), false)).size() == 5 && names(page(c.get(), true)).size() == 1);
        assertEquals(OWN_NAMES, names(page(c.get(), false)));
        assertEquals("Weather Station", names(page(c.get(), true)).get(0));
        // The board is registered straight through RestApi, not through this screen, so the only
        // way it can appear is a reload when the activity returns to the front.
        register(NEW, "Hall Sensor");
        c.pause().stop();
        c.restart().start().resume();
        waitFor("fresh own list", () -> names(page(c.get(), false)).contains("Hall Sensor"));
    }

    @Test
    public void ownDeviceOpensItsBoardWithItsTokenAndPublicOneViewOnly() {
        DeviceActivity a = devices().get();
        DashboardActivity d = tap(page(a, false), 0);
        // The MQTT connection must use the tapped board's own token as its password; mqtt() reads
        // the controller that the board set as current.
        assertEquals("secure-0001", String.valueOf(mqtt().mqttConnOpts.getPassword()));
        Toolbar tb = (Toolbar) d.findViewById(R.id.toolbar);
        assertTrue(tb.getMenu().findItem(R.id.action_mode).isVisible() && tb.getMenu().findItem(R.id.action_device).isVisible());

        // Same DeviceActivity, now the public page; next() returns the board started by this
        // second tap.
        DashboardActivity p = tap(page(a, true), 0);
        assertEquals("sub-0006", String.valueOf(mqtt().mqttConnOpts.getPassword()));
        assertViewOnly(p);
    }

    @Test
    public void addDeviceBySmartConfigRegistersItOrFindsNone() {
        DeviceActivity a = devices().get();
        // With an empty password the password field is still showing after the positive button is
        // pressed, so the same dialog is filled in again and confirmed.
        Dialog dlg = smartConfig(a, "");
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.password).getVisibility());
        ((EditText) dlg.findViewById(R.id.password)).setText("wifi-secret");
        ((android.support.v7.app.AlertDialog) dlg).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The found board's id travels to the register screen as the DeviceID extra.
        Intent req = started(DeviceRegisterActivity.class);
        assertEquals(NEW, req.getStringExtra("DeviceID"));
        ActivityController<DeviceRegisterActivity> r = Robolectric.buildActivity(DeviceRegisterActivity.class, req).setup();
        // The name field starts with the name the backend reports for the pending board.
        assertEquals("New Wi-Fi board", ((EditText) r.get().findViewById(R.id.device_name)).getText().toString());
        ((EditText) r.get().findViewById(R.id.device_name)).setText("Hall Sensor");
        r.get().findViewById(R.id.device_save).performClick();
        assertTrue(r.get().isFinishing());
        // Robolectric does not hand results back by itself; receiveResult passes the register
        // screen's result intent to DeviceActivity's onActivityResult.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, shadowOf(r.get()).getResultIntent());
        waitFor("new device in own list", () -> names(page(a, false)).contains("Hall Sensor"));

        // The board is registered now, so a second run finds no pending registration.
        Dialog again = smartConfig(a, "wifi-secret");
        String none = a.getString(R.string.smart_no_device_found);
        waitFor("no device", () -> none.equals(((TextView) again.findViewById(R.id.message)).getText().toString()));
    }

    @Test
    public void deviceInfoFromTheBoardMenu() {
        storeSeedToken();
        RestApi.init(app);
        // The board is built directly from extras; ISPUBLIC is passed as the string "false", not a
        // boolean.
        DashboardActivity d = board(new Intent(app, DashboardActivity.class).putExtra(DashboardActivity.OBJECT_ID, OWN)
                .putExtra(DashboardActivity.ISPUBLIC, "false").putExtra(DashboardActivity.CONTROL_TYPE, 1), false);
        ((Toolbar) d.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_device, 0);
        // The toolbar's device action opens the info screen, whose fields fill from RestApi after
        // the screen is shown.
        DeviceInfoActivity info = next(DeviceInfoActivity.class);
        waitFor("device info", () -> "Desk Lamp".equals(((TextView) info.findViewById(R.id.device_name)).getText().toString()));
        assertEquals("On my desk", ((TextView) info.findViewById(R.id.device_desc)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.device_id)).getText().toString().contains(OWN));
    }

    @Test
    public void scanFromHomeOpensSharedBoardWithShareToken() {
        storeSeedToken();
        RestApi.init(app);
        // Home is built directly instead of through SplashActivity, so no route through login is
        // involved.
        SeriesActivity home = Robolectric.buildActivity(SeriesActivity.class, new Intent(app, SeriesActivity.class)).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_scan, 0);
        Intent scan = started(QRScanActivity.class);
        // A cancelled scan and two texts that name no board must start nothing with a component.
        shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
        for (String odd : new String[]{"hello", "https://example.com/a/page/that/names/no/device/at/all"})
            shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", odd));
        // Drains every start the scans caused; any intent with a component would mean a screen was
        // opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            assertNull(i.getComponent()); // only permission requests
        scanned(home, scan);
    }

    @Test
    public void torchButtonTurnsTheTorchOnAndOff() {
        QRScanActivity q = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        Button torch = q.findViewById(R.id.switch_flashlight);
        torch.performClick();
        // After the first click the button offers to turn the torch off, after the second it reads
        // the plain label again.
        assertEquals(q.getString(R.string.flashlight_off), torch.getText().toString());
        torch.performClick();
        assertEquals(q.getString(R.string.flashlight), torch.getText().toString());
    }

    @Test
    public void scanFromLoginScreenOpensSharedBoard() {
        // No token is stored here, so SplashActivity leads to LoginActivity, whose scan button
        // also opens the scanner.
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.loginScan).performClick();
        scanned(login, started(QRScanActivity.class));
    }

    @Test
    public void deepLinkOpensBoardViewOnly() {
        // The link carries the board id and share token as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mdock://device?id=" + FAN + "&token=" + SHARE));
        // Checks that the manifest's intent filters route the link to DashboardActivity.
        assertEquals(DashboardActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // deepLink true: no MQTTController is built beforehand, so the activity supplies the
        // controller that mqtt() then reads.
        DashboardActivity d = board(link, true);
        assertEquals(SHARE, String.valueOf(mqtt().mqttConnOpts.getPassword()));
        assertViewOnly(d);
    }

    @Test
    public void pagingLoadsEveryPageInOrder() {
        ActivityController<DeviceActivity> c = devices();
        // With 6 own boards and a page size of 2, the reload fetches three full pages and stops at
        // the empty fourth; all 6 names must arrive in order.
        page(c.get(), false).PAGE_SIZE = 2;
        register(NEW, "Hall Sensor");
        // Pausing and resuming is enough to trigger the reload here.
        c.pause().resume();
        List<String> all = new ArrayList<>(OWN_NAMES);
        all.add("Hall Sensor");
        waitFor("all pages, up to an empty one", () -> all.equals(names(page(c.get(), false))));
    }

    @Test
    public void pagesKeepTheirPublicFlagWhenTheScreenIsRecreated() {
        ActivityController<DeviceActivity> c = devices();
        // Recreation restores the fragments; page() finds them by isPublic, so the flag must
        // survive for the lists to land on the right page.
        c.recreate();
        waitFor("restored pages", () -> names(page(c.get(), false)).equals(OWN_NAMES) && names(page(c.get(), true)).equals(Arrays.asList("Weather Station")));
        // Request code 1 with a DeviceID and DeviceName, delivered straight to the recreated
        // activity.
        c.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("DeviceID", NEW).putExtra("DeviceName", "Hall Sensor"));
        waitFor("registered device on the restored page", () -> names(page(c.get(), false)).contains("Hall Sensor"));
    }

    @Test
    public void cancelledRegistrationIsIgnoredAndARefusedOneShowsAnError() throws Exception {
        DeviceActivity a = devices().get();
        smartConfig(a, "wifi-secret");
        Intent req = started(DeviceRegisterActivity.class);
        ActivityController<DeviceRegisterActivity> r = Robolectric.buildActivity(DeviceRegisterActivity.class, req).setup();
        // Back on the register screen sets its result code and intent, which are forwarded
        // unchanged and must change nothing.
        r.get().onBackPressed();
        shadowOf(a).receiveResult(req, shadowOf(r.get()).getResultCode(), shadowOf(r.get()).getResultIntent());
        // OWN is already registered, so this result must be refused with an error toast and leave
        // the own list as it was.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("DeviceID", OWN).putExtra("DeviceName", "Mine"));
        String error = a.getString(R.string.smart_config_register_error);
        waitFor("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(OWN_NAMES, names(page(a, false)));
        // Neither result used up the pending registration: the backend still lists one board for
        // the MAC constant that EsptouchTask defines.
        assertEquals(1, RestApi.getRegisterDevices(EsptouchTask.STANDIN_DEVICE_MAC).execute().body().size());
    }

    private void assertViewOnly(DashboardActivity d) {
        Toolbar tb = (Toolbar) d.findViewById(R.id.toolbar);
        // A view-only board hides both the mode and the device actions.
        assertFalse(tb.getMenu().findItem(R.id.action_mode).isVisible() || tb.getMenu().findItem(R.id.action_device).isVisible());
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicking the first switch on the board must open a new dialog saying the board is public
        // rather than acting; idling the main looper lets the dialog show.
        find(d.findViewById(R.id.dashboardView), SwitchCompat.class).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d.getString(R.string.is_public_device)));
    }

    private void scanned(Activity from, Intent scan) {
        // The query is percent-encoded: %3D is "=" and %26 is "&", so the app must decode it to
        // find deviceid and token.
        String text = "https://mdock.example/share?deviceid%3D" + FAN + "%26token%3D" + SHARE;
        shadowOf(from).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text)
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        DashboardActivity d = next(DashboardActivity.class);
        assertEquals(FAN, d.getIntent().getStringExtra(DashboardActivity.OBJECT_ID));
        assertEquals(SHARE, d.getIntent().getStringExtra(DashboardActivity.TOKEN));
        // The shared board must show at least 3 widgets before the password is checked.
        waitLoaded(d, 3);
        assertEquals(SHARE, String.valueOf(mqtt().mqttConnOpts.getPassword()));
    }

    private ActivityController<DeviceActivity> devices() {
        storeSeedToken();
        RestApi.init(app);
        ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, new Intent(app, DeviceActivity.class)).setup();
        // Built directly, not from the drawer; returns only after 5 own boards and 1 public board
        // are listed.
        waitFor("both pages", () -> names(page(c.get(), false)).size() == 5 && names(page(c.get(), true)).size() == 1);
        return c;
    }

    private Dialog smartConfig(DeviceActivity a, String password) {
        Toolbar tb = (Toolbar) a.findViewById(R.id.toolbar);
        // The add action is an action view, so its view is clicked instead of the menu item.
        tb.getMenu().findItem(R.id.action_add).getActionView().performClick();
        // Idling lets the dialog show before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.password)).setText(password);
        ((android.support.v7.app.AlertDialog) dlg).getButton(Dialog.BUTTON_POSITIVE).performClick();
        return dlg;
    }

    private DashboardActivity tap(DeviceFragment f, int row) {
        // The fragment's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) f.getView();
        // Rows bind after the list loads; waiting keeps getChildAt from returning null.
        waitFor("row", () -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        DashboardActivity d = next(DashboardActivity.class);
        waitLoaded(d, -1);
        return d;
    }

    private DashboardActivity board(Intent i, boolean deepLink) {
        if (!deepLink)
            new MQTTController(app, false);
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class, i).setup().get();
        waitLoaded(d, -1);
        return d;
    }

    private void waitLoaded(DashboardActivity d, int n) {
        // Loaded means the loading dialog is cleared and the widget count exceeds n−1, or 0 when n
        // is negative: n=3 needs at least 3 widgets, n=-1 needs at least 1.
        waitFor("board", () -> d.mDialog == null && find(d.findViewById(R.id.dashboardView), WidgetView.class).size() > (n < 0 ? 0 : n - 1));
    }

    private static MQTTController mqtt() {
        // Throws ClassCastException if the current controller is some other kind.
        return (MQTTController) Controller.getCurrentController();
    }

    private Intent started(Class<?> c) {
        // One-slot array, because the lambda cannot assign a local variable.
        Intent[] i = new Intent[1];
        // Each poll consumes one started intent; those with no component, such as permission
        // requests, are skipped, and the first one with a component is checked against c.
        waitFor("start of " + c.getSimpleName(), () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && i[0].getComponent() != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    private static DeviceFragment page(DeviceActivity a, boolean pub) {
        // Returns the first DeviceFragment whose isPublic matches, or null while the pages are not
        // attached yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DeviceFragment && ((DeviceFragment) f).isPublic() == pub)
                return (DeviceFragment) f;
        return null;
    }

    private static List<String> names(DeviceFragment f) {
        List<String> n = new ArrayList<>();
        // A null page counts as empty, so wait conditions can be checked before the fragments
        // exist.
        if (f != null)
            for (Device d : f.mDevices)
                n.add(d.name);
        return n;
    }

    @Test
    public void publicCallsTheScreensDoNotMakeActOnTheirInput() throws Exception {
        storeSeedToken();
        RestApi.init(app);
        // Answers arrive through observers, so each one is awaited and cast; an error would arrive
        // as a Throwable and fail the cast.
        ProjectList two = (ProjectList) await(o -> RestApi.getProjects(o, 1, 2));
        assertEquals("Voice Assistant Smart Door", two.objects.get(0).name + " " + two.objects.get(1).name);
        assertTrue(RestApi.getPdf(two.objects.get(1).docUrl).execute().body().string().contains("<h1>Smart Door</h1>"));
        Project avatar = new Project();
        avatar.image = new Image();
        avatar.image.small = "http://assets.example/public/images/new.gif";
        assertEquals(200, RestApi.setProjectAvatar(two.objects.get(0).id, avatar).execute().code());
        // Reading with a page size of 1 returns the same first project, which now carries the new
        // avatar.
        assertEquals(avatar.image.small, ((ProjectList) await(o -> RestApi.getProjects(o, 1, 1))).objects.get(0).image.small);
        Device door = new Device();
        door.image = avatar.image;
        assertEquals(200, RestApi.setDeviceAvatar(DOOR, door).execute().code());
        assertEquals(avatar.image.small, ((Device) await(o -> RestApi.getDevice(o, DOOR))).image.small);

        // Gson's fromJson parses leniently, so the single-quoted JSON is accepted.
        WidgetList board = new Gson().fromJson("{'widgets':[{'widget':{'component':'MLabel','io':'o'},'position':{'x':1,'y':2},'title':'Heat'}]}", WidgetList.class);
        await(o -> RestApi.putProjectWidgets(o, two.objects.get(0).id, board));
        WidgetList back = (WidgetList) await(o -> RestApi.getProjectWidgets(o, two.objects.get(0).id, null));
        assertEquals("Heat 1,2", back.widgets.get(0).title + " " + back.widgets.get(0).position.x + "," + back.widgets.get(0).position.y);

        // The time is in epoch milliseconds; it reads back as the expireAt text asserted below.
        await(o -> RestApi.shareDevice(o, DOOR, 4102444800000L));
        await(o -> RestApi.resetToken(o, DOOR, "door-share-1"));
        Device shared = (Device) await(o -> RestApi.getDevice(o, DOOR));
        assertEquals("2 2100-01-01T00:00:00.000Z door-share-1", shared.share + " " + shared.shareControl.expireAt + " " + shared.subToken);
        await(o -> RestApi.deleteDevice(o, DOOR));
        // After deletion the call fails, and await returns the HttpException, which carries the
        // 404.
        assertEquals(404, ((HttpException) await(o -> RestApi.getDevice(o, DOOR))).code());
        // 4 of the 5 own boards remain in a read of up to 10.
        DeviceList left = (DeviceList) await(o -> RestApi.getDevices(o, 0, 10));
        assertEquals(4, left.objects.size());
        for (Device d : left.objects) assertNotEquals(DOOR, d.id);

        LoginApi.init(null, app);
        new LoginApi();
        Map<String, String> name = new HashMap<>();
        name.put("username", "new@example.com");
        // A free name is accepted with 200.
        assertEquals(200, LoginApi.sendMsg(name).execute().code());
        name.put("username", "maker@example.com"); // checkUsername=false: the name must be free
        assertEquals(422, LoginApi.sendMsg(name).execute().code());
    }

    /** Registers the pending board for the seed user, as another phone of theirs would. */
    private void register(String id, String name) {
        Device d = new Device();
        d.id = id;
        d.name = name;
        // A successful registration answers with a Device; an error would arrive as a Throwable
        // and fail the check.
        assertTrue(await(o -> RestApi.registerDevices(o, id, d)) instanceof Device);
    }

    /** Runs one of RestApi's observer calls and waits for its answer: the value, or the error. */
    @SuppressWarnings("rawtypes")
    private static Object await(Consumer<Observer> call) {
        // Holds the answer for the lambda; the value or the error is stored in the same slot.
        Object[] answer = new Object[1];
        call.accept(new Observer<Object>() {
            public void onSubscribe(Disposable x) {}
            public void onNext(Object x) { answer[0] = x; }
            public void onError(Throwable e) { answer[0] = e; }
            public void onComplete() {}
        });
        // A call that completes without onNext or onError leaves the slot null, and the wait does
        // not end early.
        waitFor("answer", () -> answer[0] != null);
        return answer[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> find(View v, Class<T> c) {
        // Depth-first, the root first and each parent before its children, so get(0) is the first
        // match in layout order.
        List<T> r = new ArrayList<>();
        if (c.isInstance(v))
            r.add((T) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                r.addAll(find(((ViewGroup) v).getChildAt(i), c));
        return r;
    }

    private static boolean hasText(View root, String text) {
        // Matches exact text on any TextView, including subclasses such as Button.
        for (TextView t : find(root, TextView.class))
            if (text.equals(t.getText().toString()))
                return true;
        return false;
    }
}
