/*
 * Drives MainActivity under Robolectric the way its page would. Questions go in through the
 * CorviseHost listener as JSON with an id and an op. Answers and events are read from the messages
 * the app posts to the page, which SupportLibReflectionUtil.POSTED collects. Each test starts with
 * the keystore installed, POSTED emptied and the update state Off, and start() sets the WebView
 * package version before building the activity. The tests cover loading and the cover, the WebView
 * version gate, bridge ops and their refusal reasons, device tokens and the biometric prompt,
 * shared sheets, outside links, file picking, the microphone, and small helpers.
 */
package me.briveno.corvise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.update.CoverFadeCallback;
import app.update.DeviceSigner;
import app.update.LinkParser;
import app.update.OffState;
import app.update.ReadyState;
import app.update.TimedToken;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update2.UpdateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * The page the activity loads. A navigation to it with a query stays inside the WebView.
     */
    private static final String PAGE = "https://app.example/android.html";
    /**
     * An app link whose fragment holds two 22-letter parts joined by a dot, a shape LinkParser
     * accepts.
     */
    private static final String LINK = "https://app.example/in#abcdefghijklmnopqrstuv.ABCDEFGHIJKLMNOPQRSTUV";
    private MainActivity activity;
    /**
     * The id of the last question sent. Each send raises it by one, so answers are found by id,
     * and the act tests wait on it directly.
     */
    private int asked;

    @Before
    public void clearPage() {
        AndroidKeyStore.install();
        SupportLibReflectionUtil.POSTED.clear();
        UpdateManager.state = OffState.INSTANCE;
    }

    /**
     * The app reads this version name from the current WebView package: 120.0.6099.230 loads the
     * page, and 100.0.4896.127 shows the too-old message.
     */
    private MainActivity start(String webViewVersion) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plays the page: asks a question through the app's listener and waits for the answer. */
    private JSONObject ask(String op, String args) throws Throwable {
        // Sends the question and parses the first posted message that carries its id.
        return new JSONObject(await("\"id\":" + send(op, args)));
    }

    private int send(String op, String args) throws Throwable {
        int id = ++asked;
        // The message is built by joining strings, so args must already be valid JSON text; the
        // origin given is the page's own.
        SupportLibReflectionUtil.postFromPage(activity.webView, "CorviseHost", "https://app.example",
                "{\"id\":" + id + ",\"op\":\"" + op + "\",\"args\":" + args + "}");
        return id;
    }

    /**
     * Each round runs the main looper first, so the app's posted work can answer, and then scans
     * POSTED. 400 rounds of 25 ms allow about 10 s before the test fails, listing everything
     * posted.
     */
    private static String await(String fragment) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            for (String posted : SupportLibReflectionUtil.POSTED) {
                if (posted.contains(fragment)) return posted;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("nothing posted with " + fragment + ": " + SupportLibReflectionUtil.POSTED);
    }

    /**
     * Counts log lines under the "corvise" tag that contain the event; the tests use it to show an
     * event was reported just once.
     */
    private static long logged(String event) {
        return ShadowLog.getLogsForTag("corvise").stream().filter(item -> item.msg.contains(event)).count();
    }

    @Test
    public void startLoadsThePageAndReadyHandsOverTheHeldLink() throws Throwable {
        start("120.0.6099.230");
        assertEquals("https://app.example/android.html", activity.webView.getUrl());
        // The cover is on screen while the page loads.
        assertTrue(activity.coverView.isShown());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // A link that arrives before the page says ready is held in pendingLink.
        assertNotNull(activity.pendingLink);
        // A 48 px top system-bar inset is handed to the root layout; ready reports it in dp,
        // converted by toDp with the display density.
        ViewCompat.dispatchApplyWindowInsets(activity.rootLayout, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 0)).build());
        JSONObject ready = ask("ready", "{}");
        assertTrue(ready.getBoolean("ok"));
        assertTrue(ready.getJSONObject("value").has("version"));
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(MainActivity.toDp(density, 48), ready.getJSONObject("value").getJSONObject("insets").getDouble("top"), 0);
        // The answer to ready hands over the held link's first part.
        assertTrue(ready.toString().contains("abcdefghijklmnopqrstuv"));
        // After ready, a new link goes straight to the page as an "enter" event carrying its
        // second part.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertTrue(await("\"event\":\"enter\"").contains("ABCDEFGHIJKLMNOPQRSTUV"));
    }

    @Test
    public void anOldWebViewShowsItsMessageWithoutRetry() {
        start("100.0.4896.127");
        assertEquals(activity.getString(R.string.webview_old), activity.coverView.text.getText().toString());
        assertFalse(activity.coverView.retry.isShown());
        // The too-old WebView message comes without a retry button and is logged once.
        assertEquals(1, logged("webview_old"));
    }

    @Test
    public void aPageThatDoesNotOpenIsReportedOnce() {
        start("120.0.6099.230");
        MainActivity.showNotOpened(activity, "offline");
        // Two calls still log page_not_opened once, and the message shows with a retry button.
        MainActivity.showNotOpened(activity, "offline");
        assertEquals(activity.getString(R.string.not_opened), activity.coverView.text.getText().toString());
        assertTrue(activity.coverView.retry.isShown());
        assertEquals(1, logged("page_not_opened"));
    }

    @Test
    public void questionsAreAnsweredOrRefused() throws Throwable {
        start("120.0.6099.230");
        // A written key reads back its value.
        assertTrue(ask("write", "{\"key\":\"seen\",\"value\":\"yes\"}").getBoolean("ok"));
        assertEquals("yes", ask("read", "{\"key\":\"seen\"}").getString("value"));
        assertTrue(ask("colour", "{\"color\":\"#102030\"}").getBoolean("ok"));
        // #102030 is applied as the opaque 0xff102030 to the background and stored under "colour"
        // in the "look" preferences.
        assertEquals(0xff102030, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        assertEquals(0xff102030, activity.getSharedPreferences("look", 0).getInt("colour", 0));
        // A colour that does not parse is refused, with the exception's simple class name as the
        // reason.
        assertEquals("IllegalArgumentException", ask("colour", "{\"color\":\"teal-ish\"}").getString("why"));
        assertEquals("bad_link", ask("open", "{\"url\":\"javascript:alert(1)\"}").getString("why"));
        // back on enables backCallback; a back press is then posted to the page as a "back" event
        // and not handled by the activity.
        assertTrue(ask("back", "{\"on\":true}").getBoolean("ok"));
        assertTrue(activity.backCallback.isEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        await("\"event\":\"back\"");
        assertEquals("unknown_op", ask("fly", "{}").getString("why"));
        // notifications asks for the POST_NOTIFICATIONS permission.
        assertTrue(ask("notifications", "{}").getBoolean("ok"));
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The ReadyState is written to the field directly, so no listener hears of it before the
        // notifications op runs.
        UpdateManager.state = new ReadyState(new UpdateInfo("me.briveno.corvise", "1.4.0", 6, "a.apk", 1, "", 24, 0, Collections.emptyList()), new File("a.apk"));
        assertTrue(ask("notifications", "{}").getBoolean("ok")); // the held update goes on, on the main thread
        assertEquals("bad_owner", ask("owner", "{\"owner\":\"?\"}").getString("why"));
        // A question without its required key is refused as JSONException.
        assertEquals("JSONException", ask("read", "{}").getString("why"));
        assertTrue(ask("secure", "{\"on\":true}").getBoolean("ok"));
        // secure sets FLAG_SECURE on the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(ask("copy", "{\"text\":\"hello\"}").getBoolean("ok"));
        assertEquals("hello", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void theCoverFollowsTheLoadCycle() throws Throwable {
        WebView web = start("120.0.6099.230").webView;
        // After the page starts and reports 40, the bar shows 40 once 1.5 s of looper time has
        // passed.
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(activity.coverView.progress.isShown());
        assertEquals(40, activity.coverView.progress.getProgress());
        // At 15 s in all, the cover text turns to the slow message.
        ShadowLooper.idleMainLooper(13500, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.slow), activity.coverView.text.getText().toString());
        MainActivity.showNotOpened(activity, "net_2");
        // With the page marked not opened and the WebView on about:blank, a network that comes
        // back makes the app load PAGE again.
        web.loadUrl("about:blank");
        activity.networkCallback.onAvailable(activity.getSystemService(ConnectivityManager.class).getActiveNetwork());
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, web.getUrl());
        activity.coverView.retry.performClick();
        // Retry clears notOpened.
        assertFalse(activity.notOpened);
        // A crashed renderer makes the activity build a new WebView, which loads PAGE again.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        assertNotSame(web, activity.webView);
        assertEquals(PAGE, activity.webView.getUrl());
        // opened alone leaves the cover up; the cover fades only after
        // CoverFadeCallback.onComplete, within 300 ms.
        assertTrue(ask("opened", "{}").getBoolean("ok"));
        new CoverFadeCallback(activity).onComplete(0); // the WebView's part: the page has drawn
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(activity.coverView.isShown());
    }

    @Test
    public void eventsFollowUpdatesAndTheTheme() throws Throwable {
        start("120.0.6099.230");
        ask("ready", "{}");
        // After ready, each new update state is posted as an "update" event, and a configuration
        // change as a "theme" event.
        UpdateManager.setState(OffState.INSTANCE);
        await("\"event\":\"update\"");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        await("\"event\":\"theme\"");
    }

    @Test
    public void keysSignTokensAndActWaitsForThePrompt() throws Throwable {
        start("120.0.6099.230");
        // Without a secure lock, act answers "no_lock" as a value and not as a refusal, while act
        // without a title is refused as JSONException.
        assertEquals("no_lock", ask("act", "{\"title\":\"Sign\"}").getString("value"));
        assertEquals("JSONException", ask("act", "{}").getString("why"));
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // Once the device is secure, keys reports both a key and a non-null act_key.
        JSONObject keys = ask("keys", "{}").getJSONObject("value");
        assertTrue(keys.has("key") && !keys.isNull("act_key"));
        // "seen" gives a token starting with "device " that stays the same on a second call, while
        // "ask" gives a different one.
        String seen = ask("device", "{\"what\":\"seen\"}").getString("value");
        assertTrue(seen.startsWith("device "));
        assertEquals(seen, ask("device", "{\"what\":\"seen\"}").getString("value"));
        assertNotEquals(seen, ask("device", "{\"what\":\"ask\"}").getString("value"));
        DeviceSigner signer = activity.bridge().signer;
        // The primary token is moved 250 s into the past: the next "seen" no longer carries
        // ".old". A secondary token made now is appended as ".act".
        signer.primaryToken = new TimedToken(signer.primaryToken.timestamp - 250000, "old");
        signer.secondaryToken = new TimedToken(System.currentTimeMillis(), "act");
        String fresh = ask("device", "{\"what\":\"seen\"}").getString("value");
        assertFalse(fresh.contains(".old"));
        assertTrue(fresh.endsWith(".act"));
        // A secondary token an hour old is no longer appended.
        signer.secondaryToken = new TimedToken(System.currentTimeMillis() - 3600000, "act");
        assertFalse(ask("device", "{\"what\":\"seen\"}").getString("value").endsWith(".act"));
        postAct();
        // Error 10 from the prompt answers the act question, whose id is asked, with "declined"; a
        // successful prompt answers "ok".
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "no");
        assertTrue(await("\"id\":" + asked).contains("\"value\":\"declined\""));
        postAct();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(await("\"id\":" + asked).contains("\"value\":\"ok\""));
        assertTrue(ask("forget", "{}").getBoolean("ok"));
        // After forget, "seen" answers null.
        assertTrue(ask("device", "{\"what\":\"seen\"}").isNull("value"));
    }

    /**
     * Sends act without waiting for its answer, then polls for up to 400 rounds of 25 ms until the
     * biometric prompt is showing.
     */
    private void postAct() throws Throwable {
        send("act", "{\"title\":\"Sign\"}");
        for (int i = 0; i < 400 && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void sheetsGoOutThroughTheShareChooser() throws Throwable {
        start("120.0.6099.230");
        String png = "\"png\":\"" + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}) + "\"";
        // A name holding ../ is refused as bad_sheet.
        assertEquals("bad_sheet", ask("sheet", "{\"n\":1,\"of\":2,\"name\":\"../a.png\"," + png + "}").getString("why"));
        // Sheet 1 of 2 answers null; sheet 2 of 2 answers true and opens the share chooser.
        assertTrue(ask("sheet", "{\"n\":1,\"of\":2,\"name\":\"a.png\"," + png + "}").isNull("value"));
        assertTrue(ask("sheet", "{\"n\":2,\"of\":2,\"name\":\"b.png\"," + png + "}").getBoolean("value"));
        // The chooser wraps an ACTION_SEND_MULTIPLE intent whose two streams use the
        // me.briveno.corvise.report authority.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        assertEquals("me.briveno.corvise.report", uris.get(0).getAuthority());
        // A new set starts with c.png as sheet 1 of 2; sending sheet 2 under the same name c.png
        // is refused as sheets_lost.
        assertTrue(ask("sheet", "{\"n\":1,\"of\":2,\"name\":\"c.png\"," + png + "}").isNull("value"));
        assertEquals("sheets_lost", ask("sheet", "{\"n\":2,\"of\":2,\"name\":\"c.png\"," + png + "}").getString("why"));
    }

    @Test
    public void outsideLinksFilesAndTheMicrophoneGoThroughTheirLaunchers() {
        WebView web = start("120.0.6099.230").webView;
        // A link to another host is handled by the app and opened outside, while PAGE with a query
        // stays in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://elsewhere.example/help")));
        assertEquals("https://elsewhere.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(PAGE + "?v=2")));
        // mailto is also kept out of the WebView, but nothing starts, and link_not_opened is
        // logged once.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("mailto:a@b.example")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, logged("link_not_opened"));
        List<Uri[]> files = new ArrayList<>();
        // The page accepts "image/png" and ".png"; the picker intent lists only the MIME type.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/png", ".png"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{"image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://files/1");
        // The OK result reaches the page's callback as a one-element array with the picked URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, files.size());
        assertEquals(picked, files.get(0)[0]);
        List<String> answers = new ArrayList<>();
        // The microphone is denied to another origin. For the page's own origin the app asks for
        // the permission and grants once the permission is given, and then clears
        // permissionRequest.
        shadowOf(web).getWebChromeClient().onPermissionRequest(microphone("https://other.example", answers));
        shadowOf(web).getWebChromeClient().onPermissionRequest(microphone("https://app.example/", answers));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("deny", "grant"), answers);
        assertNull(activity.permissionRequest);
    }

    /**
     * A main-frame GET made with a user gesture and without a redirect.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A microphone request from the given origin that records "grant" or "deny" in answers.
     */
    private static PermissionRequest microphone(String origin, List<String> answers) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant"); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void linksAndUnitsFollowTheirRules() {
        // The custom scheme, with its parts in the path, is accepted. The same fragment on another
        // host, a first part of "short", and null are each refused.
        assertNotNull(LinkParser.parse("exampleapp://in/abcdefghijklmnopqrstuv.ABCDEFGHIJKLMNOPQRSTUV"));
        assertNull(LinkParser.parse("https://other.example/in#abcdefghijklmnopqrstuv.ABCDEFGHIJKLMNOPQRSTUV"));
        assertNull(LinkParser.parse("https://app.example/in#short.ABCDEFGHIJKLMNOPQRSTUV"));
        assertNull(LinkParser.parse(null));
        // 100 / 2.75 is 36.3636…, and zero delta on 36.36 means toDp keeps two decimals.
        assertEquals(36.36, MainActivity.toDp(2.75f, 100), 0);
        // The pale 0xfff4efe6 counts as light, and the dark 0xff102030 does not.
        assertTrue(UpdateHelper.isLightColor(0xfff4efe6));
        assertFalse(UpdateHelper.isLightColor(0xff102030));
    }
}
