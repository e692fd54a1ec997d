/*
 * Covers the install step and the installer's answers. Without the unknown-sources permission the
 * ready state reads "allow", and its button opens that settings page. With the permission, a click
 * moves the state to Installing, writes the "installing" flag and opens one installer session.
 * InstallReceiver turns installer statuses into failures, launches a confirmation only when it
 * leads to another app, and reports a package replacement once, and only while the flag is set.
 * ready() builds the shared start: the activity on screen, the start check done, and a ReadyState
 * over a copy of the served APK.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.briveno.corvise.InstallReceiver;
import me.briveno.corvise.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest extends Host {
    /**
     * Set by ready(); the tests click its cover button and read the activities it started.
     */
    private MainActivity activity;

    /** Starts the app on screen with a downloaded release and returns it as ready. */
    private ReadyState ready(boolean mayInstall) throws Exception {
        UpdateInfo release = release();
        shadowOf((Application) context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The mayInstall argument decides whether the ready state offers installing or asks for
        // the permission.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start check checks ReleaseMaker's signature against the app's key and rejects it.
        // Waiting for that makes sure the check is over before the ReadyState is set below.
        await(() -> logged("update_rejected"));
        File file = new File(UpdateManager.getUpdatesDir(), release.fileName);
        file.getParentFile().mkdirs();
        Files.copy(new File(folder, release.fileName).toPath(), file.toPath());
        ReadyState ready = new ReadyState(release, file);
        UpdateManager.setState(ready);
        return ready;
    }

    @Test
    public void withoutPermissionTheButtonOpensTheSettings() throws Exception {
        ready(false);
        // Without the permission, the state JSON reads "allow", not ready.
        assertEquals("allow", UpdateManager.getStateJson().getString("state"));
        assertEquals("Allow installing the update", activity.coverView.update.getText().toString());
        activity.coverView.update.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The data is a package: URI for this app, so the settings page opens this app's own
        // entry.
        assertEquals("package:me.briveno.corvise", settings.getDataString());
        // Opening the settings leaves the state Ready.
        assertTrue(UpdateManager.state instanceof ReadyState);
    }

    @Test
    public void withPermissionTheApkGoesToTheInstaller() throws Exception {
        ready(true);
        // Robolectric answers the commit at once, so the flag is caught as it is written.
        List<String> written = new java.util.ArrayList<>();
        // Records the key of every write to the update preferences.
        android.content.SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> written.add(key);
        UpdateManager.getPrefs().registerOnSharedPreferenceChangeListener(listener);
        activity.coverView.update.performClick();
        // The click moves the state to Installing at once, and the button shows "Installing…" and
        // is disabled.
        assertTrue(UpdateManager.state instanceof InstallingState);
        assertEquals("Installing…", activity.coverView.update.getText().toString());
        assertFalse(activity.coverView.update.isEnabled());
        await(() -> written.contains("installing"));
        // Exactly one installer session is opened, and it is for this app's package.
        List<PackageInstaller.SessionInfo> sessions = context.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("me.briveno.corvise", sessions.get(0).getAppPackageName());
    }

    /**
     * Builds the broadcast that the installer's status sender delivers to the app, with the status
     * under the platform's EXTRA_STATUS key.
     */
    private static Intent answer(int status) {
        return new Intent("me.briveno.corvise.UPDATE_ANSWERED").putExtra("android.content.pm.extra.STATUS", status);
    }

    @Test
    public void installerAnswersAreMappedToFailures() throws Exception {
        ReadyState ready = ready(true);
        // expected[status - 1] gives the failure for statuses 1 through 8; for example status 3
        // gives DECLINED, which the logged "declined" event confirms. Statuses 1 and 8 both give
        // FAILED.
        InstallFailure[] expected = {InstallFailure.FAILED, InstallFailure.BLOCKED, InstallFailure.DECLINED, InstallFailure.INVALID,
                InstallFailure.CONFLICT, InstallFailure.SPACE, InstallFailure.INCOMPATIBLE, InstallFailure.FAILED};
        for (int status = 1; status <= 8; status++) {
            // Each round starts from Installing with the flag set, so each status is checked from
            // the same start, and each failure must clear the flag.
            UpdateManager.setState(new InstallingState(ready.release));
            UpdateManager.getPrefs().edit().putBoolean("installing", true).commit();
            new InstallReceiver().onReceive(context, answer(status));
            assertEquals("status " + status, new FailedState(expected[status - 1], ready.release), UpdateManager.state);
            assertFalse(UpdateManager.getPrefs().contains("installing"));
        }
        assertTrue(logged("{\"event\":\"update_not_installed\",\"why\":\"declined\"}"));
        // Success changes nothing until the package is replaced.
        UpdateManager.setState(new InstallingState(ready.release));
        new InstallReceiver().onReceive(context, answer(0));
        assertTrue(UpdateManager.state instanceof InstallingState);
    }

    @Test
    public void theInstallersAnswerReachesTheReceiverThroughTheCommittedSender() throws Exception {
        ReadyState ready = ready(true);
        // The click commits the installer session, and with it the app's status sender.
        activity.coverView.update.performClick();
        // Robolectric answers the commit at once without a status, which reads as a failure.
        await(() -> UpdateManager.state instanceof FailedState);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = installer.openSession(installer.getAllSessions().get(0).getSessionId());
        // Reads the IntentSender the app committed from the field where Robolectric's session
        // shadow keeps it.
        IntentSender sender = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
        // Back to Installing after the failure the immediate answer caused.
        UpdateManager.setState(new InstallingState(ready.release));
        // The platform fills the status into the app's intent; an immutable sender would drop it.
        sender.sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED), null, null);
        // Running the main looper delivers the broadcast to InstallReceiver.
        ShadowLooper.idleMainLooper();
        // STATUS_FAILURE_ABORTED, filled in by the sender, reaches the receiver and gives
        // DECLINED.
        assertEquals(new FailedState(InstallFailure.DECLINED, ready.release), UpdateManager.state);
    }

    @Test
    public void confirmationIsShownOnlyForAnotherApp() throws Exception {
        ready(true);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Status -1, the platform's pending-user-action status, comes with the confirmation
        // intent, which the receiver starts.
        new InstallReceiver().onReceive(context, answer(-1).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A confirmation that leads back into this app is not launched.
        new InstallReceiver().onReceive(context, answer(-1).putExtra(Intent.EXTRA_INTENT, new Intent(context, MainActivity.class)));
        // Neither the activity nor the application started anything for the confirmation that
        // points into this app.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void replacedPackageIsReportedOnceWhenTheUpdateInstalledIt() throws Exception {
        shadowOf((Application) context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        // Without the installing flag, a replacement logs nothing and posts no notification.
        new InstallReceiver().onReceive(context, replaced);
        assertFalse(logged("update_installed"));
        assertEquals(0, shadowOf(notices).getAllNotifications().size());

        UpdateManager.getPrefs().edit().putBoolean("installing", true).commit();
        // After the flag is set, two replacements give one event and one notification, because the
        // first one clears the flag.
        new InstallReceiver().onReceive(context, replaced);
        new InstallReceiver().onReceive(context, replaced);
        assertFalse(UpdateManager.getPrefs().contains("installing"));
        assertEquals(1, events().stream().filter(event -> event.contains("\"event\":\"update_installed\"")).count());
        List<Notification> posted = shadowOf(notices).getAllNotifications();
        assertEquals(1, posted.size());
        // The notice goes to the "updates" channel with the installed text.
        assertEquals("updates", posted.get(0).getChannelId());
        assertEquals("The new version is installed.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
