/*
 * Runs one of four actions on the PageHost's activity, chosen by kind. Kind 0 marks the bridge
 * ready and returns a JSON object with version, theme, language, insets, pending link, status and
 * update data, and uses up the pending link and status. Kind 1 requests notification permission or
 * goes ahead. Kind 2 ends the opening wait and schedules the cover fade. Any other kind deletes
 * key material and the owner file. Checked exceptions leave unchecked through sneakyThrow.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.content.pm.PackageManager;

import me.briveno.corvise.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ActionRunner implements Function0 {
    public final int kind;
    public final PageHost context;

    public ActionRunner(PageHost updateHost, int kind) {
        this.kind = kind;
        this.context = updateHost;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    PageHost updateHost = this.context;
                    MainActivity mainActivity = updateHost.activity;
                    // bridgeReady is set before the payload is built, so it stays true even if
                    // building the JSON throws later.
                    mainActivity.bridgeReady = true;
                    JSONObject jSONObjectPut = new JSONObject().put("version", "1.3.1");
                    Configuration configuration = mainActivity.getResources().getConfiguration();
                    Intrinsics.checkNotNullExpressionValue(configuration, "getConfiguration(...)");
                    String strThemeName = MainActivity.themeName(configuration);
                    // language is the first locale of the configuration as a BCP 47 tag, such as
                    // "en-US".
                    JSONObject jSONObjectPut1 = jSONObjectPut.put("theme", strThemeName).put("language", mainActivity.getResources().getConfiguration().getLocales().get(0).toLanguageTag()).put("insets", mainActivity.insetsJson());
                    EnterLink enterLink = mainActivity.pendingLink;
                    Object objPut;
                    if (enterLink != null) {
                        // A pending link becomes an object with "ask" and "secret". Without one,
                        // "enter" holds JSONObject.NULL, so the key is always present.
                        objPut = new JSONObject().put("ask", enterLink.ask).put("secret", enterLink.secret);
                    } else {
                        objPut = JSONObject.NULL;
                    }
                    Object obj = JSONObject.NULL;
                    JSONObject jSONObjectPut2 = jSONObjectPut1.put("enter", objPut);
                    String str = mainActivity.status;
                    if (str != null) {
                        obj = str;
                    }
                    JSONObject jSONObjectPut3 = jSONObjectPut2.put("trouble", obj).put("update", UpdateManager.getStateJson());
                    // pendingLink and status are cleared after they are copied, so each is sent in
                    // only one payload. A second call reports both as null.
                    mainActivity.pendingLink = null;
                    mainActivity.status = null;
                    Intrinsics.checkNotNull(jSONObjectPut3);
                    return jSONObjectPut3;
                case 1:
                    PageHost updateHost2 = this.context;
                    int sdkInt = Build.VERSION.SDK_INT;
                    MainActivity mainActivity2 = updateHost2.activity;
                    // From API 33, posting notifications needs the runtime POST_NOTIFICATIONS
                    // permission. A check result other than PERMISSION_GRANTED starts the request.
                    // Older versions go straight on.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        if (mainActivity2.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            mainActivity2.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                        } else {
                            UpdateManager.continueUpdate();
                        }
                    } else {
                        mainActivity2.getClass();
                        UpdateManager.continueUpdate();
                    }
                    return Unit.INSTANCE;
                case 2:
                    MainActivity mainActivity3 = this.context.activity;
                    // Clearing notOpened lets CoverFadeCallback start the fade once the WebView
                    // reports its drawn state.
                    mainActivity3.notOpened = false;
                    View view = mainActivity3.rootLayout;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("room");
                        throw null;
                    }
                    // Both tasks are removed from rootLayout's queue, so neither runs after this
                    // action.
                    view.removeCallbacks(mainActivity3.slowTask);
                    View view2 = mainActivity3.rootLayout;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("room");
                        throw null;
                    }
                    view2.removeCallbacks(mainActivity3.progressTask);
                    WebView webView = mainActivity3.webView;
                    if (webView != null) {
                        // With no WebView, no callback is posted and the cover is left as it is.
                        webView.postVisualStateCallback(0L, new CoverFadeCallback(mainActivity3));
                    }
                    return Unit.INSTANCE;
                default:
                    PageHost updateHost3 = this.context;
                    // Keystore aliases are deleted first, then the DeviceSigner's in-memory keys
                    // are cleared, then the owner file is removed. A KeyStoreException in the
                    // first step stops the later ones.
                    updateHost3.keys.clearKeys();
                    DeviceSigner deviceSigner = updateHost3.signer;
                    deviceSigner.primaryKey = null;
                    deviceSigner.secondaryKey = null;
                    // The result of delete is ignored, so a missing owner file does not cause an
                    // error.
                    updateHost3.store.ownerFile.delete();
                    return Unit.INSTANCE;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
