package me.briveno.corvise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import app.update.LinkParser;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String LINK = "https://app.example/in#abcdefghijklmnopqrstuv.ABCDEFGHIJKLMNOPQRSTUV";
    private MainActivity activity;
    private int asked;

    @Before
    public void clearPage() {
        AndroidKeyStore.install();
        SupportLibReflectionUtil.POSTED.clear();
    }

    private MainActivity start(String webViewVersion) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plays the page: asks a question through the app's listener and waits for the answer. */
    private JSONObject ask(String op, String args) throws Throwable {
        int id = ++asked;
        SupportLibReflectionUtil.postFromPage(activity.webView, "CorviseHost", "https://app.example",
                "{\"id\":" + id + ",\"op\":\"" + op + "\",\"args\":" + args + "}");
        String answer = await("\"id\":" + id);
        return new JSONObject(answer);
    }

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

    private static long logged(String event) {
        return ShadowLog.getLogsForTag("corvise").stream().filter(item -> item.msg.contains(event)).count();
    }

    @Test
    public void startLoadsThePageAndReadyHandsOverTheHeldLink() throws Throwable {
        start("120.0.6099.230");
        assertEquals("https://app.example/android.html", activity.webView.getUrl());
        assertTrue(activity.coverView.isShown());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertNotNull(activity.pendingLink);
        JSONObject ready = ask("ready", "{}");
        assertTrue(ready.getBoolean("ok"));
        assertTrue(ready.getJSONObject("value").has("version"));
        assertTrue(ready.toString().contains("abcdefghijklmnopqrstuv"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertTrue(await("\"event\":\"enter\"").contains("ABCDEFGHIJKLMNOPQRSTUV"));
    }

    @Test
    public void anOldWebViewShowsItsMessageWithoutRetry() {
        start("100.0.4896.127");
        assertEquals(activity.getString(R.string.webview_old), activity.coverView.text.getText().toString());
        assertFalse(activity.coverView.retry.isShown());
        assertEquals(1, logged("webview_old"));
    }

    @Test
    public void aPageThatDoesNotOpenIsReportedOnce() {
        start("120.0.6099.230");
        MainActivity.showNotOpened(activity, "offline");
        MainActivity.showNotOpened(activity, "offline");
        assertEquals(activity.getString(R.string.not_opened), activity.coverView.text.getText().toString());
        assertTrue(activity.coverView.retry.isShown());
        assertEquals(1, logged("page_not_opened"));
    }

    @Test
    public void questionsAreAnsweredOrRefused() throws Throwable {
        start("120.0.6099.230");
        assertTrue(ask("write", "{\"key\":\"seen\",\"value\":\"yes\"}").getBoolean("ok"));
        assertEquals("yes", ask("read", "{\"key\":\"seen\"}").getString("value"));
        assertTrue(ask("colour", "{\"color\":\"#102030\"}").getBoolean("ok"));
        assertEquals(0xff102030, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        assertEquals(0xff102030, activity.getSharedPreferences("look", 0).getInt("colour", 0));
        assertEquals("IllegalArgumentException", ask("colour", "{\"color\":\"teal-ish\"}").getString("why"));
        assertEquals("bad_link", ask("open", "{\"url\":\"javascript:alert(1)\"}").getString("why"));
        assertTrue(ask("back", "{\"on\":true}").getBoolean("ok"));
        assertTrue(activity.backCallback.isEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        await("\"event\":\"back\"");
        assertEquals("unknown_op", ask("fly", "{}").getString("why"));
    }

    @Test
    public void linksAndUnitsFollowTheirRules() {
        assertNotNull(LinkParser.parse("exampleapp://in/abcdefghijklmnopqrstuv.ABCDEFGHIJKLMNOPQRSTUV"));
        assertNull(LinkParser.parse("https://other.example/in#abcdefghijklmnopqrstuv.ABCDEFGHIJKLMNOPQRSTUV"));
        assertNull(LinkParser.parse("https://app.example/in#short.ABCDEFGHIJKLMNOPQRSTUV"));
        assertNull(LinkParser.parse(null));
        assertEquals(36.36, MainActivity.toDp(2.75f, 100), 0);
    }
}
