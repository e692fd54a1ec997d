package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ReleaseMaker;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private File folder;
    private UpdateServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Host.reset();
        folder = Files.createTempDirectory("server").toFile();
        server = new UpdateServer(folder);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void check() throws Exception {
        UpdateManager.init(context);
        new UpdateTask2(ReleaseMaker.publicKey(), 8, UpdateTrigger.USER).run();
        Host.await(() -> UpdateManager.state != IdleState.INSTANCE && !ShadowLog.getLogsForTag("corvise").isEmpty() || UpdateManager.state != IdleState.INSTANCE);
    }

    @Test
    public void signedManifestOffersTheRelease() throws Exception {
        File apk = ReleaseMaker.apk(folder, "me.briveno.corvise", "1.4.0", 6);
        ReleaseMaker.publish(folder, ReleaseMaker.manifest(apk, "1.4.0", 6));
        check();
        JSONObject json = UpdateManager.stateJson();
        assertEquals("available", json.getString("state"));
        assertEquals("1.4.0", json.getString("version"));
        assertEquals(apk.length(), json.getLong("bytes"));
    }
}
