/*
 * Test helper: a fresh UpdateManager for each test (it is a process-wide object, and Robolectric
 * gives every test a new application), the update server stand-in on a folder of its own, and ways
 * to wait for the work that the app hands to its threads and main looper.
 */
package app.update;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidKeyStore;
import stubs.ReleaseMaker;
import stubs.UpdateServer;

public abstract class Host {
    protected Context context;
    protected File folder;
    protected UpdateServer server;

    @Before
    public void startHost() throws Exception {
        AndroidKeyStore.install();
        context = RuntimeEnvironment.getApplication();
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
        folder = Files.createTempDirectory("server").toFile();
        server = new UpdateServer(folder);
    }

    @After
    public void stopHost() {
        server.close();
    }

    /** Publishes version 1.4.0 (code 6) of this app and returns it as the app parses it. */
    protected UpdateInfo release() throws Exception {
        File apk = ReleaseMaker.apk(folder, "me.briveno.corvise", "1.4.0", 6);
        ReleaseMaker.publish(folder, ReleaseMaker.manifest(apk, "1.4.0", 6));
        return app.update2.UpdateHelper.parseManifest(ReleaseMaker.manifest(apk, "1.4.0", 6));
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out; events: " + events());
    }

    protected static List<String> events() {
        return ShadowLog.getLogsForTag("corvise").stream().map(item -> item.msg).toList();
    }

    protected static boolean logged(String fragment) {
        return events().stream().anyMatch(event -> event.contains(fragment));
    }

    protected static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    protected static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    private static Field field(String name) throws Exception {
        Field field = UpdateManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
