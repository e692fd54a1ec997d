/*
 * Follows a release from download to ready file. startDownload moves the state to Loading, starts
 * UpdateService and ends in Ready, with the APK in the updates folder and no part file left. The
 * service shows progress with a cancel action. A part file is resumed with a Range request. A
 * wrong hash or size, or a file the server lacks, ends with its failure reason, and an offline try
 * is retried until the server answers. Tests that call fetchUpdate run it on downloadExecutor
 * after init's queued cleanup, so the folder they prepare is not cleared under them.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;

import me.briveno.corvise.MainActivity;
import me.briveno.corvise.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest extends Host {
    /**
     * The APK that release() wrote into the server folder.
     */
    private File apk() {
        return new File(folder, "corvise-1.4.0.apk");
    }

    @Test
    public void downloadStartsTheServiceAndReachesReady() throws Exception {
        UpdateInfo release = release();
        // With install permission granted, the ready state's button reads "Install the update" and
        // not the allow label.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateManager.startDownload(release);
        // The state turns to Loading at once, before any byte arrives.
        assertTrue(UpdateManager.state instanceof LoadingState);
        assertEquals(UpdateService.class.getName(), shadowOf((android.app.Application) context).getNextStartedService().getComponent().getClassName());
        await(() -> UpdateManager.state instanceof ReadyState);
        File ready = new File(UpdateManager.getUpdatesDir(), "corvise-1.4.0.apk");
        assertArrayEquals(Files.readAllBytes(apk().toPath()), Files.readAllBytes(ready.toPath()));
        // Once the download is complete, no part file is left for the release.
        assertFalse(UpdateManager.partFile(release).exists());
        assertEquals("Install the update", activity.coverView.update.getText().toString());
    }

    @Test
    public void serviceShowsProgressWithACancelAction() throws Exception {
        UpdateInfo release = release();
        UpdateManager.init(context);
        // A quarter of the size counts as downloaded. The notification shows it in percent with
        // integer division: for a size of 1000, 250 * 100 / 1000 gives 25.
        UpdateManager.setState(new LoadingState(release, release.size / 4));
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // An empty intent makes the service post its foreground notification.
        service.onStartCommand(new Intent(), 0, 1);
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals((int) (release.size / 4 * 100 / release.size), notice.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Cancel", notice.actions[0].title.toString());
        // The cancel action's PendingIntent holds the intent that, sent back into onStartCommand,
        // raises UpdateManager.cancelled.
        Intent cancel = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(cancel, 0, 2);
        assertTrue(UpdateManager.cancelled);
        // Once the state leaves Loading, the service stops itself.
        UpdateManager.setState(new AvailableState(release));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void brokenDownloadResumesWithRange() throws Exception {
        UpdateInfo release = release();
        initAfterAnswer();
        byte[] bytes = Files.readAllBytes(apk().toPath());
        UpdateManager.downloadExecutor.submit(() -> { }).get(); // after the cleanup that init queues
        UpdateManager.getUpdatesDir().mkdirs();
        // The first 300 bytes of the real APK serve as the part file. The request must then ask
        // for bytes=300- and the result must still match the whole file byte for byte.
        Files.write(UpdateManager.partFile(release).toPath(), Arrays.copyOf(bytes, 300));
        DownloadOutcome outcome = fetch(release);
        assertTrue(outcome instanceof DownloadedState);
        // The server records each path with its Range value, and the failure message lists every
        // request it saw.
        assertTrue(server.requests.toString(), server.requests.contains("/download/corvise-1.4.0.apk bytes=300-"));
        assertArrayEquals(bytes, Files.readAllBytes(((DownloadedState) outcome).file.toPath()));
    }

    @Test
    public void badDownloadsFailWithTheirReason() throws Exception {
        UpdateInfo good = release();
        initAfterAnswer();
        String otherHash = "0".repeat(64);
        // Both a hash that differs from the file's and a size one byte short end as FOREIGN, and
        // the part file is removed after the hash mismatch.
        assertEquals(InstallFailure.FOREIGN, failure(new UpdateInfo(good.app, good.version, good.code, good.fileName, good.size, otherHash, 30, 0, good.news)));
        assertFalse(UpdateManager.partFile(good).exists());
        assertEquals(InstallFailure.FOREIGN, failure(new UpdateInfo(good.app, good.version, good.code, good.fileName, good.size - 1, good.sha256, 30, 0, good.news)));
        // Version 1.5.0 names corvise-1.5.0.apk, which was never published. The server answers
        // 404, which gives HTTP and an update_not_served event.
        assertEquals(InstallFailure.HTTP, failure(new UpdateInfo(good.app, "1.5.0", good.code, "corvise-1.5.0.apk", good.size, good.sha256, 30, 0, good.news)));
        assertTrue(logged("{\"event\":\"update_not_served\",\"status\":404}"));
    }

    /**
     * The cast assumes a failure; a successful outcome would throw ClassCastException and fail the
     * test.
     */
    private static InstallFailure failure(UpdateInfo release) throws Exception {
        return ((FailedDownload) fetch(release)).failure;
    }

    /** Starts the update code as just answered, so its start check (which clears the folder) waits. */
    private void initAfterAnswer() {
        // commit writes the time before init reads it, which is what holds back init's start
        // check.
        context.getSharedPreferences("update", 0).edit().putLong("answered_at", System.currentTimeMillis()).commit();
        UpdateManager.init(context);
    }

    /** Downloads on the app's own download thread, after the cleanup that init queues there. */
    private static DownloadOutcome fetch(UpdateInfo release) throws Exception {
        // get blocks until the task ends and rethrows any exception from fetchUpdate wrapped in an
        // ExecutionException.
        return UpdateManager.downloadExecutor.submit(() -> UpdateManager.fetchUpdate(release)).get();
    }

    @Test
    public void offlineDownloadRetriesUntilServed() throws Exception {
        UpdateInfo release = release();
        initAfterAnswer();
        // With the server closed, the first try fails and logs update_not_fetched, while the task
        // keeps trying.
        server.close();
        Future<DownloadOutcome> outcome = UpdateManager.downloadExecutor.submit(() -> UpdateManager.fetchUpdate(release));
        await(() -> logged("update_not_fetched"));
        // A new server on the same folder serves the same APK for the next try.
        server = new UpdateServer(folder);
        // The pause between tries runs on the device clock, which Robolectric moves by hand.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(3));
        // get waits for the retried download, which must end as DownloadedState.
        assertTrue(outcome.get() instanceof DownloadedState);
    }
}
