/*
 * Test helper: a fresh UpdateManager for each test (it is a process-wide object, and Robolectric
 * gives every test a new application), and a way to wait for work that the app hands to its
 * background threads and main looper.
 */
package app.update;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidKeyStore;

final class Host {
    static Context reset() throws Exception {
        AndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        UpdateManager.appContext = null;
        UpdateManager.state = OffState.INSTANCE;
        UpdateManager.listeners.clear();
        UpdateManager.activityRef = null;
        UpdateManager.checkRequested = false;
        UpdateManager.cancelled = false;
        set("publicKey", null);
        set("lastRequestTime", 0L);
        set("installPending", false);
        // The preferences are opened lazily once; point them at this test's application.
        Object lazy = field("prefsLazy").get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, context.getSharedPreferences("update", 0));
        return context;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field field = UpdateManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
