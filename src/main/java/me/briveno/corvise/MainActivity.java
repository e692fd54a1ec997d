/*
 * Hosts one full-screen WebView page behind a CoverView that shows loading, failure,
 * outdated-version and update states, and keeps the root, page and system bar colours matched.
 * onCreate builds the layout and restores the saved colour. It also registers the back callback
 * and an update listener, and creates the WebView only when the parsed major version is at least
 * 111 and the web message listener feature is present. Three PageTimerTask instances are posted on
 * the root layout and are cancelled in showNotOpened and onDestroy. Incoming links wait in
 * pendingLink until bridgeReady is set, and sendUpdate mirrors UpdateManager state into both the
 * bridge and the cover's update button.
 */
package me.briveno.corvise;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import app.support.KeyStoreManager;
import text.StringOps;
import app.collect.MatchIterable;

import app.update.ActionFunction;
import app.update.ActivityTask;
import app.update.BooleanCallback;
import app.update.ChromeClient;
import app.update.CoverView;
import app.update.EnterLink;
import app.update.LazyProvider;
import app.update.LinkParser;
import app.update.LoadTracker;
import app.update.NetworkReadyCallback;
import app.update.PageClient;
import app.update.PageTimerTask;
import app.update.ResultCallback;
import app.update.BackCallback;
import app.update.SplashExitListener;
import app.update.PageHost;
import app.update.UpdateManager;
import app.update2.UpdateHelper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.WebViewFeatureInternal;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * openLink rejects any link whose scheme is not in this set, so plain web links and the two
     * app-specific schemes are the only ones handed to other apps.
     */
    public static final Set ALLOWED_SCHEMES = UpdateHelper.setOf(new String[]{"https", "http", "tg", "ton"});
    public FrameLayout rootLayout;
    public WebView webView;
    public CoverView coverView;
    /**
     * Read through a SharedPreferences cast at each use; onCreate reads the "under" theme name and
     * the "colour" value from it.
     */
    public final Lazy prefsHolder;
    /**
     * Reached only through bridge(), which casts the held value to PageHost.
     */
    public final Lazy bridgeHolder;
    public int backgroundColour;
    /**
     * When true, onNewIntent sends links to the bridge at once instead of storing them;
     * resetWebView clears it together with the bridge reference.
     */
    public boolean bridgeReady;
    public boolean progressShown;
    public Insets insets;
    public String status;
    /**
     * Guards showNotOpened so the failure is logged and drawn once until loadWebView clears it;
     * onDestroy also reads it to decide whether to unregister the network callback.
     */
    public boolean notOpened;
    /**
     * Holds only the latest parsed link, because a later intent overwrites it while the bridge is
     * not ready.
     */
    public EnterLink pendingLink;
    public int pendingProgress;
    public ValueCallback fileCallback;
    public PermissionRequest permissionRequest;
    /**
     * The three tasks take ids 2, 0 and 1 and share this activity; all are posted on or removed
     * from rootLayout, so they need onCreate to have run first.
     */
    public final PageTimerTask slowTask;
    public final PageTimerTask progressTask;
    public final PageTimerTask retryTask;
    public final BackCallback backCallback;
    public final ActivityResultLauncher fileChooserLauncher;
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher notificationLauncher;
    public final NetworkReadyCallback networkCallback;
    public final LoadTracker loadTracker = new LoadTracker();
    public LazyProvider listenerRemover;

    /**
     * Builds only view-independent state, because rootLayout, coverView and webView do not exist
     * until onCreate; the insets start from Insets.NONE until a value is stored in the
     * field.
     */
    public MainActivity() {
        LazyProvider bridgeProvider = new LazyProvider(0, this);
        this.bridgeHolder = LazyKt.lazy(bridgeProvider);
        LazyProvider prefsProvider = new LazyProvider(1, this);
        this.prefsHolder = LazyKt.lazy(prefsProvider);
        this.insets = Insets.NONE;
        this.slowTask = new PageTimerTask(this, 2);
        this.progressTask = new PageTimerTask(this, 0);
        this.retryTask = new PageTimerTask(this, 1);
        this.backCallback = new BackCallback(this);
        this.fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ResultCallback(this, 0));
        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResultCallback(this, 1));
        this.notificationLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new BooleanCallback());
        this.networkCallback = new NetworkReadyCallback(this);
    }

    public final PageHost bridge() {
        return (PageHost) this.bridgeHolder.getValue();
    }

    public static String themeName(Configuration configuration) {
        return configuration.isNightModeActive() ? "dark" : "light";
    }

    /**
     * Applies one background colour to root, page and cover, picks a light or dark content colour
     * for the cover's text, image and progress bar from its lightness, and then sets light or dark
     * status and navigation bar icons.
     */
    public final void applyColour(int colour) {
        this.backgroundColour = colour;
        FrameLayout frameLayout = this.rootLayout;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        frameLayout.setBackgroundColor(colour);
        WebView webView = this.webView;
        if (webView != null) {
            webView.setBackgroundColor(colour);
        }
        CoverView coverView = this.coverView;
        if (coverView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cover");
            throw null;
        }
        // The same lightness test drives both the content colour and the bar appearance below, so
        // text and bar icons always switch together.
        int contentColour = coverView.getContext().getColor(UpdateHelper.isLightColor(colour) ? R.color.ink_on_light : R.color.ink_on_dark);
        coverView.setBackgroundColor(colour);
        coverView.cover.setImageTintList(ColorStateList.valueOf(contentColour));
        coverView.text.setTextColor(contentColour);
        coverView.retry.setTextColor(contentColour);
        coverView.update.setTextColor(contentColour);
        ColorStateList contentTint = ColorStateList.valueOf(contentColour);
        ProgressBar progressBar = coverView.progress;
        progressBar.setProgressTintList(contentTint);
        // Keeps the RGB bits of the content colour and replaces its alpha with 0x33, about 20%
        // opacity, so the progress track is a faint version of the bar colour.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(855638016 | (contentColour & 16777215)));

        Window window = getWindow();
        FrameLayout frameLayout2 = this.rootLayout;
        if (frameLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        KeyStoreManager controllerCompat;
        // A different wrapper is built from API 35, but both expose the window and insets
        // controller through the same keyStore and context fields used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            controllerCompat = new KeyStoreManager(window);
        } else {
            controllerCompat = new KeyStoreManager(window);
        }
        boolean statusIsLight = UpdateHelper.isLightColor(colour);
        Window statusWindow = (Window) controllerCompat.keyStore;
        WindowInsetsController statusController = (WindowInsetsController) controllerCompat.context;
        // Light backgrounds need dark icons: the legacy light status bar flag is set on the decor
        // view and the APPEARANCE_LIGHT_STATUS_BARS bit on the controller; the else branch clears
        // both.
        if (statusIsLight) {
            if (statusWindow != null) {
                View statusDecor = statusWindow.getDecorView();
                statusDecor.setSystemUiVisibility(statusDecor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            statusController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            if (statusWindow != null) {
                View statusDecor2 = statusWindow.getDecorView();
                statusDecor2.setSystemUiVisibility(statusDecor2.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            statusController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
        boolean navIsLight = UpdateHelper.isLightColor(colour);
        Window navWindow = (Window) controllerCompat.keyStore;
        // Same scheme for the navigation bar, using the legacy light navigation bar flag and the
        // APPEARANCE_LIGHT_NAVIGATION_BARS bit.
        if (navIsLight) {
            if (navWindow != null) {
                View navDecor = navWindow.getDecorView();
                navDecor.setSystemUiVisibility(navDecor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            statusController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            return;
        }
        if (navWindow != null) {
            View navDecor2 = navWindow.getDecorView();
            navDecor2.setSystemUiVisibility(navDecor2.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        statusController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /**
     * Copies every key of the update state JSON into key/value entries for an "update" event on
     * the bridge, then turns the state name into the cover button's label.
     */
    public final void sendUpdate() {
        try {
            JSONObject state = UpdateManager.getStateJson();
            PageHost bridge = bridge();
            ArrayList parts = new ArrayList();
            Iterator<String> iterator = state.keys();
            Intrinsics.checkNotNullExpressionValue(iterator, "keys(...)");
            Iterator iterator2 = new MatchIterable(1, iterator).iterator();
            while (iterator2.hasNext()) {
                String key = (String) iterator2.next();
                Object value = state.get(key);
                parts.add(new Pair(key, value));
            }
            Pair[] entries = (Pair[]) parts.toArray(new Pair[0]);
            bridge.logEvent("update", entries);
            CoverView coverView = this.coverView;
            if (coverView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cover");
                throw null;
            }
            String version = state.optString("version");
            // Clamped to at least 1 so the percentage below never divides by zero; a state of got
            // 512 and of 1024 gives 512 * 100 / 1024 = 50.
            long of = Math.max(state.optLong("of", 1L), 1L);
            String title = state.optString("state");
            String labelText = null;
            if (title != null) {
                // Any state not listed leaves labelText null, which hides the button further down.
                switch (title) {
                    case "available":
                    case "failed":
                        labelText = coverView.getContext().getString(R.string.update_offer, version);
                        break;
                    case "allow":
                        labelText = coverView.getContext().getString(R.string.update_allow);
                        break;
                    case "loading":
                        labelText = coverView.getContext().getString(R.string.update_loading,
                                Integer.valueOf((int) (state.optLong("got") * 100 / of)));
                        break;
                    case "ready":
                        labelText = coverView.getContext().getString(R.string.update_install);
                        break;
                    case "installing":
                        labelText = coverView.getContext().getString(R.string.update_installing);
                        break;
                }
            }
            Button update = coverView.update;
            update.setText(labelText);
            // The button stays visible but cannot be pressed while loading or installing, so an
            // update in progress cannot be started twice.
            update.setEnabled(!UpdateHelper.setOf(new String[]{"loading", "installing"}).contains(state.optString("state")));
            update.setVisibility(labelText == null ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Cancels the slow and progress tasks and re-posts the retry task 10 seconds ahead on every
     * call, but logs "page_not_opened" and shows the message with retry and words only on the
     * first call after a load.
     */
    public static final void showNotOpened(MainActivity activity, String message) {
        View view = activity.rootLayout;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        view.removeCallbacks(activity.slowTask);
        View view2 = activity.rootLayout;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        view2.removeCallbacks(activity.progressTask);
        View view3 = activity.rootLayout;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        PageTimerTask pageTimerTask = activity.retryTask;
        view3.removeCallbacks(pageTimerTask);
        View view4 = activity.rootLayout;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        view4.postDelayed(pageTimerTask, 10000L);
        if (activity.notOpened) {
            return;
        }
        UpdateHelper.logEvent("page_not_opened", new Pair("why", message));
        activity.status = "not_opened";
        activity.notOpened = true;
        CoverView coverView = activity.coverView;
        if (coverView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cover");
            throw null;
        }
        coverView.reset();
        coverView.text.setText(R.string.not_opened);
        coverView.retry.setVisibility(View.VISIBLE);
        coverView.words.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the cover and loads the page, creating and configuring the WebView only when none
     * exists, so repeated calls reuse one view and only reload.
     */
    public final void loadWebView() {
        this.notOpened = false;
        CoverView coverView = this.coverView;
        if (coverView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cover");
            throw null;
        }
        coverView.reset();
        WebView webView = this.webView;
        if (webView == null) {
            webView = new WebView(this);
            webView.setBackgroundColor(this.backgroundColour);
            // No overscroll, which removes the edge glow.
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setSupportZoom(false);
            settings.setGeolocationEnabled(false);
            webView.setWebViewClient(new PageClient(this));
            webView.setWebChromeClient(new ChromeClient(this));
            Set singleton = Collections.singleton("https://app.example");
            Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
            ResultCallback messageCallback = new ResultCallback(this, 2);
            // Throws instead of continuing when the check fails, so a WebView without web message
            // support is never set up half way.
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }

            // Messages posted to this listener name are delivered through ResultCallback kind 2,
            // and only from the single origin in the set built above.
            WebViewCompat.addWebMessageListener(webView, "CorviseHost", singleton, messageCallback);
            this.webView = webView;
            FrameLayout frameLayout = this.rootLayout;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("room");
                throw null;
            }
            // Index 0 puts the page beneath the cover view added in onCreate, so the cover stays
            // on top until it is hidden.
            frameLayout.addView(webView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        webView.loadUrl("https://app.example/android.html");
    }

    /**
     * Clears the bridge and ready flag before destroying the view, so later links go to
     * pendingLink instead of a dead page; calling it with no WebView just clears the field.
     */
    public final void resetWebView() {
        bridge().port = null;
        this.bridgeReady = false;
        WebView webView = this.webView;
        if (webView != null) {
            FrameLayout frameLayout = this.rootLayout;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("room");
                throw null;
            }
            frameLayout.removeView(webView);
            webView.destroy();
        }
        this.webView = null;
    }

    /**
     * Throws IllegalArgumentException "bad_link" for a scheme outside ALLOWED_SCHEMES, and
     * IllegalStateException "no_app" wrapping the original error when no app can handle the link.
     */
    public final void openLink(String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        Set allowedSchemes = ALLOWED_SCHEMES;
        Intrinsics.checkNotNullParameter(allowedSchemes, "<this>");
        if (!allowedSchemes.contains(scheme)) {
            throw new IllegalArgumentException("bad_link");
        }
        try {
            // The BROWSABLE category limits the match to activities that accept links from a
            // browser.
            Intent intent = new Intent("android.intent.action.VIEW", uri)
                    .addCategory("android.intent.category.BROWSABLE")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IllegalStateException("no_app", e);
        }
    }

    /**
     * Reports the four stored insets in density-independent units, each rounded by toDp to two
     * decimals, under top, bottom, left and right.
     */
    public final JSONObject insetsJson() {
        try {
            float density = getResources().getDisplayMetrics().density;
            JSONObject object = new JSONObject()
                .put("top", toDp(density, this.insets.top))
                .put("bottom", toDp(density, this.insets.bottom))
                .put("left", toDp(density, this.insets.left))
                .put("right", toDp(density, this.insets.right));
            Intrinsics.checkNotNullExpressionValue(object, "put(...)");
            return object;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Divides in float because density is a float, then rounds to hundredths: 100 pixels at
     * density 2.75 gives 36.3636, then 3636 and 36.36.
     */
    public static final double toDp(float density, int pixels) {
        int scaled = Math.round(pixels / density * 100);
        return scaled / 100.0;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "now");
        super.onConfigurationChanged(configuration);
        // Reports "dark" or "light" from the night-mode flag of the new configuration.
        bridge().logEvent("theme", new Pair("theme", themeName(configuration)));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs before any cover or bridge work, because sendUpdate further down reads
        // UpdateManager state.
        UpdateManager.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(new SplashExitListener());
        }
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decor = window.getDecorView();
            // SYSTEM_UI_FLAG_LAYOUT_STABLE is added on older versions before drawing behind the
            // system bars.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setDecorFitsSystemWindows(false);
        }
        getWindow().setNavigationBarContrastEnforced(false);
        FrameLayout frameLayout = new FrameLayout(this);
        this.rootLayout = frameLayout;
        CoverView coverView = new CoverView(
            this,
            new ActivityTask(this, MainActivity.class, "open", "open()V", 1),
            new ActivityTask(this, MainActivity.class, "updateFromCover", "updateFromCover()V", 2));
        this.coverView = coverView;
        FrameLayout frameLayout2 = this.rootLayout;
        if (frameLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        frameLayout2.addView(coverView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout3 = this.rootLayout;
        if (frameLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        setContentView(frameLayout3);
        // The saved colour is used only when it was stored under the current theme name; after a
        // switch between light and dark the default paper colour applies instead.
        String savedTheme = ((SharedPreferences) this.prefsHolder.getValue()).getString("under", null);
        String currentTheme = themeName(getResources().getConfiguration());
        applyColour(Intrinsics.areEqual(savedTheme, currentTheme)
                ? ((SharedPreferences) this.prefsHolder.getValue()).getInt("colour", getColor(R.color.paper))
                : getColor(R.color.paper));

        FrameLayout frameLayout4 = this.rootLayout;
        if (frameLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout4, new ResultCallback(this, 3));
        // Registers the back callback with the dispatcher and lets it refresh when the callback's state changes.
        getOnBackPressedDispatcher().addCallback(this.backCallback);
        ActionFunction listener = new ActionFunction(0, this);
        // The listener is added to the shared list and wrapped in listenerRemover, whose create()
        // onDestroy calls; sendUpdate then draws the current state once without waiting for a
        // change.
        UpdateManager.listeners.add(listener);
        this.listenerRemover = new LazyProvider(2, listener);
        sendUpdate();
        // A link is taken only on a fresh launch that is not restored state or a relaunch from
        // recents, so an old link is not replayed.
        if (bundle == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            String dataString = getIntent().getDataString();
            this.pendingLink = LinkParser.parse(dataString);
        }

        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(this);
        String versionName = info != null ? info.versionName : null;
        if (versionName != null) {
            String prefix = StringOps.substringBefore(versionName, '.');
            // Reads the major version as a decimal int; stays null if it is not one or overflows.
            Integer major = null;
            int length = prefix.length();
            parse:
            if (length != 0) {
                char first = prefix.charAt(0);
                // Digits are collected as a negative value so the range reaches Integer.MIN_VALUE;
                // a positive number may reach only -Integer.MAX_VALUE here.
                int limit = -Integer.MAX_VALUE;
                int index;
                boolean negative;
                if (first < '0') {
                    if (length == 1) {
                        break parse;
                    }
                    if (first == '+') {
                        index = 1;
                        negative = false;
                    } else if (first == '-') {
                        limit = Integer.MIN_VALUE;
                        index = 1;
                        negative = true;
                    } else {
                        break parse;
                    }
                } else {
                    index = 0;
                    negative = false;
                }
                // A cheap first bound is checked on each digit; only when result passes it is the
                // exact limit / 10 computed once, and passing that too ends the parse as an
                // overflow.
                int limitForMaxRadix = -59652323;
                int limitBeforeMul = limitForMaxRadix;
                int result = 0;
                while (index < length) {
                    int digit = Character.digit((int) prefix.charAt(index), 10);
                    if (digit < 0) {
                        break parse;
                    }
                    if (result < limitBeforeMul) {
                        if (limitBeforeMul != limitForMaxRadix) {
                            break parse;
                        }
                        limitBeforeMul = limit / 10;
                        if (result < limitBeforeMul) {
                            break parse;
                        }
                    }
                    // For a prefix "120" the result goes 0, -1, -12, -120, and the sign flip below
                    // gives major 120, which passes the 111 check.
                    result *= 10;
                    if (result < limit + digit) {
                        break parse;
                    }
                    result -= digit;
                    index++;
                }
                major = negative ? result : -result;
            }
            // The network callback is registered only on this path, so devices that get the
            // outdated-version message never hold one.
            if (major != null && major >= 111 && UpdateHelper.hasFeature("WEB_MESSAGE_LISTENER")) {
                loadWebView();
                getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(this.networkCallback);
                return;
            }
        }
        PackageInfo info2 = WebViewCompat.getCurrentWebViewPackage(this);
        String fallbackVersion = info2 != null ? info2.versionName : null;
        UpdateHelper.logEvent("webview_old", new Pair("version", fallbackVersion));
        CoverView coverView2 = this.coverView;
        if (coverView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cover");
            throw null;
        }
        // With retry hidden, the outdated-version message gives the user no way to reload the page
        // from the cover.
        coverView2.reset();
        coverView2.text.setText(R.string.webview_old);
        coverView2.retry.setVisibility(View.GONE);
        coverView2.words.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        WebView webView = this.webView;
        if (webView != null) {
            webView.onResume();
        }
        // Runs the retry task at once on every start, and marks this window as foreground for
        // UpdateManager after the page has resumed.
        this.retryTask.run();
        UpdateManager.setForegroundWindow(this, true);
    }

    @Override
    public final void onStop() {
        // Clears the foreground mark first, then pauses the page, the reverse of onStart.
        UpdateManager.setForegroundWindow(this, false);
        WebView webView = this.webView;
        if (webView != null) {
            webView.onPause();
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // The callback is registered only on the path that builds the WebView, and unregistering
        // one that was never registered throws IllegalArgumentException, so the removal is tied to
        // the states that path reaches.
        if (this.notOpened || this.webView != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(this.networkCallback);
        }
        FrameLayout frameLayout = this.rootLayout;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        // All three tasks are removed before the WebView is destroyed so none of them runs against
        // a torn-down activity.
        frameLayout.removeCallbacks(this.slowTask);
        FrameLayout frameLayout2 = this.rootLayout;
        if (frameLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        frameLayout2.removeCallbacks(this.progressTask);
        FrameLayout frameLayout3 = this.rootLayout;
        if (frameLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("room");
            throw null;
        }
        frameLayout3.removeCallbacks(this.retryTask);
        resetWebView();
        LazyProvider listener = this.listenerRemover;
        if (listener != null) {
            listener.create();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // A data string that gives no link is ignored; otherwise the link goes to the bridge as an
        // "enter" event with its ask and secret, or replaces pendingLink until the bridge is
        // ready.
        EnterLink link = LinkParser.parse(intent.getDataString());
        if (link == null) {
            return;
        }
        if (this.bridgeReady) {
            bridge().logEvent("enter", new Pair("ask", link.ask), new Pair("secret", link.secret));
        } else {
            this.pendingLink = link;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw rethrow(e), so the compiler
        // sees the path end; the method itself never returns.
        throw (T) thrown;
    }
}
