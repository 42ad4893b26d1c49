package com.jalvevel.mdashboard;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalvevel.mdashboard.api.AIApi;
import com.jalvevel.mdashboard.api.LoginApi;
import com.jalvevel.mdashboard.api.RestApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import standin.Cloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the stand-in cloud runs, and the app is driven from its own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    static {
        Cloud.start();
        // The host is Android: Retrofit then hands its callbacks to the main thread, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        Cloud.reset();
    }

    /** Lets replies still on their way reach this test's screens, not the next test's. */
    @After
    public void settleApp() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 15 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = callsRunning() ? 0 : quiet + 1;
        }
    }

    private static boolean callsRunning() throws Exception {
        for (Class<?> api : new Class<?>[]{RestApi.class, LoginApi.class, AIApi.class}) {
            Field field = api.getDeclaredField("retrofit");
            field.setAccessible(true);
            Retrofit retrofit = (Retrofit) field.get(null);
            if (retrofit != null && ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount() > 0)
                return true;
        }
        return false;
    }

    /** Stores the seed user's login token, as a past login would have. */
    protected void storeSeedToken() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LoginActivity.TOKEN, Cloud.seedToken()).commit();
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, and starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor("start of " + expected.getSimpleName(), () -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null; // not a permission request
        });
        if (!expected.getName().equals(started[0].getComponent().getClassName()))
            fail("started " + started[0].getComponent().getClassName() + " instead of " + expected.getName());
        return (T) Robolectric.buildActivity(expected, started[0]).setup().get();
    }
}
