/*
 * Robolectric tests for the account screens: start routing by stored token, password and social
 * login, the three register or reset steps (RegistFragment1 to 3) shown in LoginActivity's
 * layoutContent, the settings screens and Back on each form. Each test starts from SplashActivity
 * or a built activity, follows started screens with next and reads the current form with top.
 * Verification codes are read with Cloud.lastCode and typed into the MsgView of step 2. click
 * waits before every press so the click debounce never drops it. Tests that point LoginApi or
 * RestApi at another address, or swap RxJava's scheduler, put that back for later tests.
 */
package com.jalvevel.mdashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.api.RestApi;
import com.jalvevel.mdashboard.util.MyOnclickListener;
import com.jalvevel.mdashboard.util.Tools;
import com.jalvevel.mdashboard.widget.MsgView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import standin.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, register, reset, settings and Back of the account screens, against the stand-in cloud. */
public class LoginJobsTest extends AppTest {

    @Test
    public void startRoutesByStoredToken() throws Exception {
        // No token yet, so the start screen routes to login.
        loginScreen();
        storeSeedToken();
        SeriesActivity home = home();
        assertEquals("maker@example.com", pref(LoginActivity.EMAIL));
        waitFor("series", () -> !home.mSeries.isEmpty());
        // A project file under the app's data folder shows whether local data is kept or removed.
        File project = new File(app.getApplicationInfo().dataDir, "mDock/Projects/p1");
        project.getParentFile().mkdirs();
        project.createNewFile();
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginApi.init("https://localhost:1/", app); // an address that is offline, kept by a later instance
        new LoginApi();
        // An unreachable server cannot confirm the token, so the start screen shows login but
        // keeps the project file.
        next(LoginActivity.class);
        assertTrue(project.exists()); // the token may still be good
        // commit writes synchronously, so the next SplashActivity already reads the refused token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LoginActivity.TOKEN, "refused").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(LoginActivity.class);
        // A token the server refuses leads to login and deletes local project data.
        assertFalse(project.exists());
    }

    @Test
    public void passwordLogin() {
        LoginActivity a = loginScreen();
        TextView error = a.findViewById(R.id.loginfragment_tv_up_btn);
        logIn(a, "maker", "secret1");
        // "maker" is not an address, so the error line shows at once, without a progress dialog.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(ShadowDialog.getLatestDialog()); // returned before the request
        logIn(a, "maker@example.com", "wrong");
        waitFor("error line", () -> error.getVisibility() == View.VISIBLE
                && error.getText().toString().equals(a.getString(R.string.loginfragment_tv_up_button)));
        // The right password opens SeriesActivity and finishes the login screen; the drawer header
        // then shows the account's nickname.
        logIn(a, "maker@example.com", "secret1");
        SeriesActivity home = next(SeriesActivity.class);
        assertTrue(a.isFinishing());
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Maker", ((TextView) nav.getHeaderView(0).findViewById(R.id.login_username)).getText().toString());
    }

    @Test
    public void socialLogin() {
        int[] icons = {R.id.imageviewWeibo, R.id.imageviewFacebook, R.id.imageviewTwitter, R.id.imageviewWechat};
        String[] platforms = {SinaWeibo.NAME, Facebook.NAME, Twitter.NAME, Wechat.NAME};
        // Each icon logs in through its own platform; icons[i] and platforms[i] must stay paired.
        for (int i = 0; i < icons.length; i++) {
            click(loginScreen(), icons[i]);
            next(SeriesActivity.class);
            // The stored nickname is the platform's NAME followed by the suffix this backend gives
            // it.
            assertEquals(platforms[i] + " stand-in", pref(LoginActivity.NICKNAME)); // the account of that platform's user
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(LoginActivity.IS3DLOGIN, false));
            // Without removing the token, the next loginScreen would route to home instead of
            // login.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove(LoginActivity.TOKEN).commit();
        }
    }

    @Test
    public void registerByEmail() {
        LoginActivity a = loginScreen();
        click(a, R.id.textRegisterNew);
        // The seed user's address is taken, so step one shows email_num_exist and stays put.
        stepOne(a, "maker@example.com");
        TextView told = a.findViewById(R.id.tv_up_button);
        waitFor("name taken", () -> told.getVisibility() == View.VISIBLE
                && told.getText().toString().equals(a.getString(R.string.email_num_exist)));
        // A free address then goes through the code steps and sets the nickname to Newbie.
        codeSteps(a, "new@example.com", "Newbie", "newpass1");
        logIn(a, "new@example.com", "newpass1");
        next(SeriesActivity.class);
        assertEquals("Newbie", pref(LoginActivity.NICKNAME));
    }

    @Test
    @Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
    public void registerByPhoneInChinese() {
        LoginActivity a = loginScreen();
        click(a, R.id.textRegisterNew);
        assertEquals("regist_phone", LoginActivity.flag);
        codeSteps(a, "13900000001", "Phone Newbie", "newpass2");
        logIn(a, "13900000001", "newpass2");
        next(SeriesActivity.class);
        // For phone accounts the EMAIL preference holds the phone number.
        assertEquals("13900000001", pref(LoginActivity.EMAIL));
    }

    @Test
    public void resetForgottenPassword() {
        LoginActivity a = loginScreen();
        click(a, R.id.forgot);
        assertEquals("forgot_email", LoginActivity.flag);
        // A reset has no nickname to type, so null skips that field.
        codeSteps(a, "maker@example.com", null, "renewed1");
        TextView error = a.findViewById(R.id.loginfragment_tv_up_btn);
        logIn(a, "maker@example.com", "secret1");
        waitFor("old password refused", () -> error.getVisibility() == View.VISIBLE
                && error.getText().toString().equals(a.getString(R.string.loginfragment_tv_up_button)));
        logIn(a, "maker@example.com", "renewed1");
        next(SeriesActivity.class);
    }

    @Test
    public void accountFormsTellWhatIsWrong() {
        LoginActivity a = loginScreen();
        click(a, R.id.forgot);
        stepOne(a, "nobody");
        // A malformed address is refused locally: the toast is already there with no wait.
        assertEquals(a.getString(R.string.email_num_error), ShadowToast.getTextOfLatestToast());
        stepOne(a, "nobody@example.com");
        // A well-formed but unknown address needs the server's answer, hence the wait.
        waitFor("unknown name", () -> a.getString(R.string.email_num_no_exist).equals(ShadowToast.getTextOfLatestToast()));
        click(a, R.id.fragment1_change_mode);
        // Switching mode retitles the form for phone numbers, where an email address then fails
        // the phone check.
        assertEquals(a.getString(R.string.find_password_by_phone1), ((TextView) a.findViewById(R.id.fragment1_title)).getText().toString());
        stepOne(a, "maker@example.com");
        assertEquals(a.getString(R.string.tel_num_error), ShadowToast.getTextOfLatestToast());
        click(a, R.id.cacel_fragment1);
        waitFor("login form", () -> top(a) instanceof LoginFragment);
        click(a, R.id.textRegisterNew);
        stepOne(a, "other@example.com");
        waitFor("step 2", () -> top(a) instanceof RegistFragment2);
        ((MsgView) a.findViewById(R.id.fragment2_msginput)).setText("0000".equals(Cloud.lastCode("other@example.com")) ? "1111" : "0000");
        // Step 3 opens even with the wrong code; the code is only refused when Done is pressed.
        waitFor("step 3", () -> top(a) instanceof RegistFragment3);
        ((TextView) a.findViewById(R.id.fragment3_password)).setText("newpass3");
        click(a, R.id.fragment3_btn_done);
        waitFor("wrong code refused", () -> a.getString(R.string.smart_config_register_error).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the form stays on step 3.
        assertTrue(top(a) instanceof RegistFragment3);
    }

    @Test
    public void serverSettingsAreUsedByTheNextCall() {
        storeSeedToken();
        SeriesActivity home = home();
        // Port 1 on localhost refuses connections; port 443 reaches the backend, so the next
        // series load must use whatever was just saved.
        for (String port : new String[]{"1", "443"}) {
            Activity server = settings(home, R.id.setting_server, SettingServerActivity.class);
            ((TextView) server.findViewById(R.id.address)).setText("localhost");
            ((TextView) server.findViewById(R.id.port)).setText(port);
            click(server, R.id.save);
            assertTrue(server.isFinishing());
            // the drawer's "projects" entry loads the series again through RestApi
            ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mota, 0);
            // Reassigned on each pass; h is the effectively final copy the lambdas need.
            home = next(SeriesActivity.class);
            SeriesActivity h = home;
            if (port.equals("1"))
                waitFor("refused call", () -> h.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
            else
                waitFor("series from localhost:443", () -> !h.mSeries.isEmpty());
        }
        // Clears the saved server and reinitializes RestApi so later tests don't inherit
        // localhost.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        RestApi.init(app);
    }

    @Test
    public void changePasswordThenLogInAgain() {
        storeSeedToken();
        Activity s = settings(home(), R.id.setting_password, SettingPasswordActivity.class);
        ((TextView) s.findViewById(R.id.old_password)).setText("secret1");
        ((TextView) s.findViewById(R.id.new_password)).setText("short");
        click(s, R.id.change);
        // "short" is rejected locally with register_password_error, before any request.
        assertEquals(s.getString(R.string.register_password_error), ShadowToast.getTextOfLatestToast());
        ((TextView) s.findViewById(R.id.new_password)).setText("secret7");
        click(s, R.id.change);
        // A changed password sends the user back to login with the token cleared.
        LoginActivity a = next(LoginActivity.class);
        assertNull(pref(LoginActivity.TOKEN));
        logIn(a, "maker@example.com", "secret7");
        next(SeriesActivity.class);
    }

    @Test
    public void messagesUpdateCheckAndLogout() {
        storeSeedToken();
        SeriesActivity home = home();
        Activity m = settings(home, R.id.setting_message, MessageActivity.class);
        for (int id : new int[]{R.id.gifImage, R.id.gifImage2, R.id.gifImage3}) {
            // Each image is awaited in turn, until its drawable is set.
            ImageView image = m.findViewById(id);
            waitFor("image", () -> image.getDrawable() != null);
        }
        // Entry 0 is ignored: asking for SettingActivity itself returns before any click.
        Activity s = settings(home, 0, SettingActivity.class);
        click(s, R.id.setting_update);
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog shows the version in its title and the release notes as its message.
        assertTrue(shadowOf(update).getTitle().toString().contains("1.1"));
        assertEquals("Faster dashboards", shadowOf(update).getMessage().toString());
        click(s, R.id.setting_logout);
        // Logout routes through the start screen to login.
        next(SplashActivity.class);
        next(LoginActivity.class);
        assertNull(pref(LoginActivity.TOKEN));
        loginScreen(); // a restart stays on login
    }

    @Test
    public void leavingAStepWhileItWaitsIsQuiet() throws Exception {
        LoginActivity a = loginScreen();
        click(a, R.id.forgot);
        stepOne(a, "maker@example.com");
        // top() is cast because stepOne has just left step 1 showing.
        RegistFragment1 one = (RegistFragment1) top(a);
        waitFor("captcha", () -> !one.mDialog.isShowing()); // the code is asked for a second later
        a.findViewById(R.id.cacel_fragment1).performClick();
        // Idling past the one-second delay shows that leaving the form cancelled the pending
        // request: no code is issued for the address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(top(a) instanceof LoginFragment);
        assertNull(Cloud.lastCode("maker@example.com"));

        // A TestScheduler replaces the computation scheduler so the step 2 timer moves only when
        // advanced; reset in finally restores the real schedulers.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            click(a, R.id.textRegisterNew);
            stepOne(a, "new@example.com");
            waitFor("step 2", () -> top(a) instanceof RegistFragment2);
            // Moves the clock 61 seconds ahead, then idles the main looper, before the timer view
            // is pressed to resend.
            clock.advanceTimeBy(61, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            LoginApi.init("https://localhost:1/", app); // offline
            a.findViewById(R.id.fragment2_timer).performClick(); // resend
            // Cancelling right after the resend leaves its failing request in flight when the step
            // is gone.
            a.findViewById(R.id.cacel_fragment2).performClick();
            waitFor("step 1", () -> top(a) instanceof RegistFragment1);
            settleApp(); // the failure lands after the step has gone
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void registeredThenRecreatedWithinTheDelay() {
        LoginApi.init("", app); // as the start screen does
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = c.get();
        click(a, R.id.textRegisterNew);
        stepOne(a, "new@example.com");
        waitFor("step 2", () -> top(a) instanceof RegistFragment2);
        ((MsgView) a.findViewById(R.id.fragment2_msginput)).setText(Cloud.lastCode("new@example.com"));
        waitFor("step 3", () -> top(a) instanceof RegistFragment3);
        ((TextView) a.findViewById(R.id.fragment3_password)).setText("newpass1");
        click(a, R.id.fragment3_btn_done);
        waitFor("registered", () -> a.getString(R.string.regist_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Recreating within the delay after the toast must still end on the login form of the new
        // activity.
        c.recreate();
        // Idles 3 seconds so the delayed return to login can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(top(c.get()) instanceof LoginFragment);
    }

    @Test
    public void backOnTheLoginForms() {
        LoginActivity a = loginScreen();
        logIn(a, "maker@example.com", "wrong");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Back while the login request runs only closes the progress dialog; the activity stays
        // and the error line still arrives.
        a.onBackPressed();
        assertFalse(progress.isShowing());
        assertFalse(a.isFinishing());
        TextView error = a.findViewById(R.id.loginfragment_tv_up_btn);
        waitFor("error line", () -> error.getVisibility() == View.VISIBLE);
        click(a, R.id.textRegisterNew);
        waitFor("step 1", () -> top(a) instanceof RegistFragment1);
        // Back is ignored on register step 1; only its cancel button returns to the login form.
        a.onBackPressed();
        assertTrue(top(a) instanceof RegistFragment1);
        click(a, R.id.cacel_fragment1);
        waitFor("login form", () -> top(a) instanceof LoginFragment);
        // On the login form Back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rulesBehindTheForms() {
        // Mobile numbers are 11 digits starting with 1; 10 or 12 digits, a leading 2, a letter, a
        // +86 prefix or an empty string all fail.
        for (String s : new String[]{"13800000000", "19912345678"}) assertTrue(s, Tools.isMobileNumber(s));
        for (String s : new String[]{"1380000000", "138000000001", "23800000000", "1380000000a", "+8613800000000", ""})
            assertFalse(s, Tools.isMobileNumber(s));
        assertTrue(Tools.isEmailNumber("maker@example.com"));
        for (String s : new String[]{"maker", "maker@", "@example.com", "ma ker@example.com", ""})
            assertFalse(s, Tools.isEmailNumber(s));
        // One-slot array so the anonymous listener can count clicks.
        int[] clicks = {0};
        View v = new View(app);
        v.setOnClickListener(new MyOnclickListener(2000) {
            @Override
            public void onMyClick(View view) {
                clicks[0]++;
            }
        });
        v.performClick();
        // The second click at the same moment falls inside the 2000 ms window and is dropped.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        // At 1999 ms the window is still open, so the count stays 1.
        v.performClick();
        assertEquals(1, clicks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // At exactly 2000 ms the window has closed, so this click counts and makes 2.
        v.performClick();
        assertEquals(2, clicks[0]);
    }

    /** RegistFragment1 with the name typed and "next" pressed. */
    private void stepOne(LoginActivity a, String name) {
        // Waits for step 1 first, since the form may still be changing.
        waitFor("step 1", () -> top(a) instanceof RegistFragment1);
        ((TextView) a.findViewById(R.id.fragment1_input)).setText(name);
        click(a, R.id.fragment1_btn_next);
    }

    /** From step 1 of register or reset to the login form; Back is kept on each step. */
    private void codeSteps(LoginActivity a, String name, String nickname, String password) {
        stepOne(a, name);
        waitFor("step 2", () -> top(a) instanceof RegistFragment2);
        // Back is ignored on step 2 and on step 3; each assertion checks the form stayed.
        a.onBackPressed();
        assertTrue(top(a) instanceof RegistFragment2);
        // Only the phone flow shows the number with the "+86 " prefix on step 2.
        if (LoginActivity.flag.equals("regist_phone"))
            assertEquals("+86 " + name, ((TextView) a.findViewById(R.id.fragment2_username)).getText().toString());
        ((MsgView) a.findViewById(R.id.fragment2_msginput)).setText(Cloud.lastCode(name));
        waitFor("step 3", () -> top(a) instanceof RegistFragment3);
        a.onBackPressed();
        assertTrue(top(a) instanceof RegistFragment3);
        if (nickname != null) ((TextView) a.findViewById(R.id.fragment3_username)).setText(nickname);
        ((TextView) a.findViewById(R.id.fragment3_password)).setText("abc");
        click(a, R.id.fragment3_btn_done);
        assertEquals(a.getString(R.string.login_password_hint), ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.fragment3_password)).setText(password);
        click(a, R.id.fragment3_btn_done);
        // Finished when the form is back at LoginFragment.
        waitFor("login form", () -> top(a) instanceof LoginFragment);
    }

    private LoginActivity loginScreen() {
        // Where SplashActivity routes depends on the stored token: login without one,
        // SeriesActivity with one.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(LoginActivity.class);
    }

    private SeriesActivity home() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(SeriesActivity.class);
    }

    /** Opens settings from the drawer, then the given entry. */
    private <T extends Activity> T settings(SeriesActivity home, int entry, Class<T> screen) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setup, 0);
        SettingActivity s = next(SettingActivity.class);
        // Asking for SettingActivity returns it without clicking any entry.
        if (screen == SettingActivity.class) return screen.cast(s);
        click(s, entry);
        return next(screen);
    }

    private void logIn(LoginActivity a, String name, String password) {
        ((TextView) a.findViewById(R.id.login_username)).setText(name);
        ((TextView) a.findViewById(R.id.login_password)).setText(password);
        click(a, R.id.buttonLogin);
    }

    /** Clicks after the debounce interval. */
    private static void click(Activity a, int id) {
        // 3 seconds of idle exceeds the 2000 ms window MyOnclickListener uses in
        // rulesBehindTheForms, so no click is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.findViewById(id).performClick();
    }

    private static Fragment top(LoginActivity a) {
        // The fragment currently held in layoutContent, or null if none.
        return a.getSupportFragmentManager().findFragmentById(R.id.layoutContent);
    }

    private String pref(String key) {
        // null when the key was never stored or has been removed.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }
}
