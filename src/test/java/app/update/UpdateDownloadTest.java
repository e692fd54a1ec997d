package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.update2.UpdateHelper;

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
public class UpdateDownloadTest {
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

    @Test
    public void downloadReachesReady() throws Exception {
        File apk = ReleaseMaker.apk(folder, "me.briveno.corvise", "1.4.0", 6);
        UpdateInfo release = UpdateHelper.parseManifest(ReleaseMaker.manifest(apk, "1.4.0", 6));
        UpdateManager.init(context);
        try { UpdateManager.fetchUpdate(release); } catch (Throwable t) { t.printStackTrace(System.out); }
        UpdateManager.setState(new AvailableState(release));
        UpdateManager.continueUpdate();
        Host.await(() -> !(UpdateManager.state instanceof LoadingState));
        System.out.println(ShadowLog.getLogsForTag("corvise").stream().map(i -> i.msg).toList());
        assertTrue(UpdateManager.state.toString(), UpdateManager.state instanceof ReadyState);
    }
}
