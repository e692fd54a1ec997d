/*
 * Runs the release check end to end under Robolectric, with Host resetting UpdateManager and
 * starting the update server on a fresh folder before each test. With nothing published the app
 * ends current. A signed 1.4.0 release is offered with its size, notes and cover label. A manifest
 * that breaks a rule, or that is checked against another key, is refused with the reason
 * verifyManifest hands to its callback. Each trigger is throttled by its own rule over
 * lastRequestTime and answered_at.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.update2.UpdateHelper;

import java.io.File;
import java.security.PublicKey;

import me.briveno.corvise.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ReleaseMaker;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends Host {
    /**
     * init starts the start-trigger check. The PostedTask of kind 8 then runs with ReleaseMaker's
     * public key and the USER trigger, and the test waits again until the state has left Idle.
     */
    private void check() throws Exception {
        UpdateManager.init(context);
        // The wait also ends on any update_ event, because the start check can end in a rejection
        // that leaves the state Idle, as the rejection test shows; waiting on the state alone
        // would then time out.
        await(() -> UpdateManager.state != IdleState.INSTANCE || logged("update_"));
        new PostedTask(ReleaseMaker.publicKey(), 8, UpdateTrigger.USER).run();
        await(() -> UpdateManager.state != IdleState.INSTANCE);
    }

    @Test
    public void noReleaseLeavesTheAppCurrent() throws Exception {
        check();
        assertEquals("current", UpdateManager.getStateJson().getString("state"));
    }

    @Test
    public void signedManifestOffersTheReleaseOnTheCover() throws Exception {
        release();
        // The activity is built before the check, so its cover button is on screen to take the
        // label of the offered state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        check();
        JSONObject json = UpdateManager.getStateJson();
        assertEquals("available", json.getString("state"));
        assertEquals("1.4.0", json.getString("version"));
        // The offered size must equal the length of the APK file the server holds.
        assertEquals(new File(folder, "corvise-1.4.0.apk").length(), json.getLong("bytes"));
        assertEquals(false, json.getBoolean("required"));
        assertEquals("Fixes", json.getJSONArray("news").getJSONObject(0).getJSONArray("en").get(0));
        // Code 6 with the user trigger shows that the offer came from the user check that check()
        // posts.
        assertTrue(logged("\"event\":\"update_offered\",\"code\":6,\"trigger\":\"user\""));
        assertEquals("Update to 1.4.0", activity.coverView.update.getText().toString());
    }

    @Test
    public void manifestSignedWithAnotherKeyIsRejected() throws Exception {
        release();
        // Only init runs here, so ReleaseMaker's signature is checked against the app's own key;
        // the refusal leaves the state Idle.
        UpdateManager.init(context);
        await(() -> logged("update_rejected"));
        assertTrue(logged("{\"event\":\"update_rejected\",\"why\":\"signature\"}"));
        assertEquals(IdleState.INSTANCE, UpdateManager.state);
    }

    @Test
    public void manifestRulesGiveTheirReasons() throws Exception {
        // Each line publishes one variant of a valid 1.4.0 code 6 manifest: another app id,
        // min_sdk 36 above the device SDK 35 that reject passes, a file name that is not the
        // APK's, a sha256 that breaks its pattern, and a min_code of 7 above the release's own
        // code 6.
        File apk = ReleaseMaker.apk(folder, "me.briveno.corvise", "1.4.0", 6);
        PublicKey key = ReleaseMaker.publicKey();
        assertEquals(null, reject(ReleaseMaker.manifest(apk, "1.4.0", 6), key));
        assertEquals("other_app", reject(ReleaseMaker.manifest(apk, "1.4.0", 6).put("app", "com.example.other"), key));
        assertEquals("min_sdk", reject(ReleaseMaker.manifest(apk, "1.4.0", 6).put("min_sdk", 36), key));
        assertEquals("malformed", reject(ReleaseMaker.manifest(apk, "1.4.0", 6).put("file", "other.apk"), key));
        assertEquals("malformed", reject(ReleaseMaker.manifest(apk, "1.4.0", 6).put("sha256", "ABC"), key));
        assertEquals("malformed", reject(ReleaseMaker.manifest(apk, "1.4.0", 6).put("min_code", 7), key));
        // This manifest is signed properly, but it is checked against ReleaseMaker.otherKey.
        assertEquals("signature", reject(ReleaseMaker.manifest(apk, "1.4.0", 6), ReleaseMaker.otherKey()));
        // A release no newer than this one is ignored without a reason.
        assertEquals("none", reject(ReleaseMaker.manifest(apk, "1.4.0", 5), key));
    }

    /**
     * Publishes the manifest, reads back the bytes and the signature text that publish wrote, and
     * verifies them for this package at SDK 35. The reason callback stores its reason in the
     * ObjectRef. Returns null when a release comes back, "none" when it was refused without a
     * reason, and otherwise the reason.
     */
    private String reject(JSONObject manifest, PublicKey key) throws Exception {
        ReleaseMaker.publish(folder, manifest);
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(folder, "android.json").toPath());
        String signature = java.nio.file.Files.readString(new File(folder, "android.json.sig").toPath());
        kotlin.jvm.internal.Ref.ObjectRef reason = new kotlin.jvm.internal.Ref.ObjectRef();
        UpdateInfo info = UpdateHelper.verifyManifest(bytes, signature, key, "me.briveno.corvise", 35, new ActionFunction(1, reason));
        if (info != null) return null;
        return reason.element == null ? "none" : (String) reason.element;
    }

    @Test
    public void unreachableServerFailsTheCheck() throws Exception {
        // With the server closed before init, the start check cannot connect; the event names the
        // exception's simple class and the start trigger.
        server.close();
        UpdateManager.init(context);
        await(() -> logged("update_check_failed"));
        assertTrue(logged("{\"event\":\"update_check_failed\",\"why\":\"ConnectException\",\"trigger\":\"start\"}"));
    }

    @Test
    public void throttleFollowsTheTrigger() throws Exception {
        // The start check settles as current first, so it does not move lastRequestTime during the
        // loop.
        UpdateManager.init(context);
        await(() -> UpdateManager.state == CurrentState.INSTANCE);
        long now = System.currentTimeMillis();
        // With an answer 200 s old and a request 90 s old, START, FOREGROUND and ON_SCREEN each
        // leave lastRequestTime untouched, so each of them is held back at those ages.
        UpdateManager.getPrefs().edit().putLong("answered_at", now - 200_000).commit();
        set("lastRequestTime", now - 90_000);
        for (UpdateTrigger trigger : new UpdateTrigger[]{UpdateTrigger.START, UpdateTrigger.FOREGROUND, UpdateTrigger.ON_SCREEN}) {
            UpdateManager.checkForUpdate(trigger);
            assertEquals(trigger.name(), now - 90_000, get("lastRequestTime"));
        }
        // PERIODIC goes through once and sets lastRequestTime to the current time; a second
        // PERIODIC straight after is held back.
        UpdateManager.checkForUpdate(UpdateTrigger.PERIODIC);
        long periodic = (Long) get("lastRequestTime");
        assertTrue(periodic >= now);
        UpdateManager.checkForUpdate(UpdateTrigger.PERIODIC);
        assertEquals(periodic, get("lastRequestTime"));
        // The 2 ms pause lets the clock move, so the USER request, which goes through right after
        // a request, shows a strictly later time.
        Thread.sleep(2);
        UpdateManager.checkForUpdate(UpdateTrigger.USER);
        assertTrue((Long) get("lastRequestTime") > periodic);
    }
}
