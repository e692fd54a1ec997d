/*
 * Carries out one request from the page, chosen by kind, against the PageHost's activity,
 * stores, sheet folder and device signer, and reads its parameters from the JSON args. Each case
 * reads named fields from args, and a missing or mistyped field makes JSONObject throw. invoke()
 * catches every throwable and rethrows it unchanged through sneakyThrow, so checked exceptions
 * reach the caller as they are. Cases with nothing to report return Unit.INSTANCE. The read, sheet and
 * signing cases return a string, a Boolean or null.
 */
package app.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.window.SplashScreen;
import android.view.HapticFeedbackConstants;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import app.support.KeyStoreManager;
import app.update2.UpdateHelper;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlin.Unit;

import me.briveno.corvise.MainActivity;
import me.briveno.corvise.R;

import org.json.JSONObject;

public final class BridgeTask implements Function0 {
    /**
     * Selects the case in call(). Values 0 to 9 each have their own case, and any other value,
     * negative ones included, falls to the default owner write.
     */
    public final int kind;
    public final PageHost host;
    /**
     * Parameters from the page. Each case reads only the fields it needs and ignores the rest.
     */
    public final JSONObject args;

    public BridgeTask(PageHost host, JSONObject args, int kind) {
        this.kind = kind;
        this.host = host;
        this.args = args;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    PageHost host = this.host;
                    String key = this.args.getString("key");
                    File keyFile = host.store.getPersonFile(key);
                    // A missing file gives null, so the page can tell an unset key from one that
                    // holds a stored value.
                    String stored = keyFile.exists() ? FilesKt.readText(keyFile, Charsets.UTF_8) : null;
                    return stored;
                case 1:
                    PageHost host2 = this.host;
                    JSONObject json = this.args;
                    String key3 = json.getString("key");
                    String value = json.getString("value");
                    // The value is written to the file that getPersonFile maps the key to, so a later
                    // case 0 with the same key reads it back.
                    KeyedFileStore.writeAtomically(host2.store.getPersonFile(key3), value);
                    return Unit.INSTANCE;
                case 2:
                    MainActivity activity = this.host.activity;
                    String kind = this.args.getString("kind");
                    int feedback;
                    // Any kind not listed throws "bad_kind" before any feedback is performed.
                    switch (kind) {
                        case "success":
                            feedback = HapticFeedbackConstants.CONFIRM;
                            break;
                        case "selection":
                            feedback = HapticFeedbackConstants.CLOCK_TICK;
                            break;
                        case "medium":
                            feedback = HapticFeedbackConstants.CONTEXT_CLICK;
                            break;
                        case "error":
                            feedback = HapticFeedbackConstants.REJECT;
                            break;
                        case "heavy":
                            feedback = HapticFeedbackConstants.LONG_PRESS;
                            break;
                        case "light":
                            feedback = HapticFeedbackConstants.KEYBOARD_TAP;
                            break;
                        case "warning":
                            feedback = HapticFeedbackConstants.REJECT;
                            break;
                        default:
                            throw new IllegalArgumentException("bad_kind");
                    }
                    View room = activity.rootLayout;
                    // The feedback is performed on the activity's room view, so it depends on that
                    // view being attached.
                    room.performHapticFeedback(feedback);
                    return Unit.INSTANCE;
                case 3:
                    String color = this.args.getString("color");
                    MainActivity activity2 = this.host.activity;
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException otherwise. That happens before the colour is
                    // applied or saved.
                    int parsedColor = Color.parseColor(color);
                    activity2.applyColour(parsedColor);
                    SharedPreferences.Editor editor = ((SharedPreferences) activity2.prefsHolder.getValue()).edit();
                    editor.putInt("colour", parsedColor);
                    Configuration configuration = activity2.getResources().getConfiguration();
                    // The theme name that is current when the colour is chosen is stored next to
                    // it under "under".
                    editor.putString("under", MainActivity.themeName(configuration));
                    editor.apply();
                    // Activity.getSplashScreen and SplashScreen exist only from API 31.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String tone = UpdateHelper.isLightColor(parsedColor) ? "light" : "dark";
                        SplashScreen splashScreen = activity2.getSplashScreen();
                        Configuration current = activity2.getResources().getConfiguration();
                        // No splash override when the chosen tone already matches the system theme
                        splashScreen.setSplashScreenTheme(tone.equals(MainActivity.themeName(current)) ? 0
                                : tone.equals("light") ? R.style.Theme_Corvise_SplashLight
                                : R.style.Theme_Corvise_SplashDark);
                    }
                    return Unit.INSTANCE;
                case 4:
                    // getBoolean throws if "on" is missing, so the callback is left unchanged in
                    // that case.
                    boolean on = this.args.getBoolean("on");
                    this.host.activity.backCallback.setEnabled(on);
                    return Unit.INSTANCE;
                case 5:
                    Context context = this.host.activity;
                    String text = this.args.getString("text");
                    context.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
                    return Unit.INSTANCE;
                case 6:
                    MainActivity activity3 = this.host.activity;
                    String url = this.args.getString("url");
                    activity3.openLink(url);
                    return Unit.INSTANCE;
                case 7:
                    Activity screen = this.host.activity;
                    boolean on2 = this.args.getBoolean("on");
                    if (on2) {
                        // FLAG_SECURE keeps the window's content out of screenshots and off
                        // non-secure displays until it is cleared.
                        screen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        screen.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                    return Unit.INSTANCE;
                case 8:
                    PageHost host3 = this.host;
                    JSONObject json2 = this.args;
                    int index = json2.getInt("n");
                    int total = json2.getInt("of");
                    String fileName = json2.getString("name");
                    String png = json2.getString("png");
                    ReportStore sheets = host3.reports;
                    // Sheets arrive one per call as piece n of a batch of size "of". For example,
                    // n=0, n=3 with of=2, or of=51 each throw "bad_sheet". The name must also
                    // match ReportStore.PNG_NAME_PATTERN before it is used as a file name in sheetDir.
                    if (1 > index || index > total || total > 50 || !ReportStore.PNG_NAME_PATTERN.matches(fileName)) {
                        throw new IllegalArgumentException("bad_sheet");
                    }
                    File sheetDir = sheets.reportFile;
                    if (index == 1) {
                        // A new batch starts from an empty folder
                        FilesKt.deleteRecursively(sheetDir);
                    }
                    // This recreates the folder after the first piece clears it, and it creates it
                    // on first use.
                    sheetDir.mkdirs();
                    File sheetFile = new File(sheetDir, fileName);
                    // A malformed base64 string throws IllegalArgumentException before the file is
                    // opened, so no partial file is written.
                    byte[] bytes = Base64.getDecoder().decode(png);
                    try (FileOutputStream stream = new FileOutputStream(sheetFile)) {
                        stream.write(bytes);
                    }
                    Intent chooser = null;
                    // Because the check above keeps index at or below total, this holds only for
                    // the final piece.
                    if (index >= total) {
                        File[] files = sheetDir.listFiles();
                        if (files == null) {
                            files = new File[0];
                        }
                        Arrays.sort(files, new FileAgeComparator());
                        List<File> sorted = Arrays.asList(files);
                        // If pieces share a name, they overwrite each other. With of=3 the folder
                        // then holds 2 files and this throws. Since total is at least 1, passing
                        // this check also guarantees uris.get(0) exists.
                        if (sorted.size() != total) {
                            throw new IllegalStateException("sheets_lost");
                        }
                        Context sheetContext = sheets.activity;
                        ArrayList<Uri> uris = new ArrayList<>(sorted.size());
                        for (File sheet : sorted) {
                            // FileProvider.getUriForFile throws IllegalArgumentException unless
                            // this authority is a declared provider whose paths cover sheetDir.
                            uris.add(FileProvider.getUriForFile(sheetContext,
                                    sheetContext.getPackageName() + ".report", sheet));
                        }
                        // One sheet goes out as a single stream extra, and several go out as a
                        // list.
                        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND
                                : Intent.ACTION_SEND_MULTIPLE).setType("image/png");
                        if (uris.size() == 1) {
                            send.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
                        } else {
                            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
                        }
                        // Every shared file goes into the clip so the read grant covers all of them
                        ClipData clipData = ClipData.newRawUri(null, uris.get(0));
                        for (int i = 1; i < uris.size(); i++) {
                            clipData.addItem(new ClipData.Item(uris.get(i)));
                        }
                        send.setClipData(clipData);
                        // The read grant applies to the URIs in the clip data built just above.
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        chooser = Intent.createChooser(send, sheetContext.getString(R.string.share));
                    }
                    Boolean posted = chooser != null
                            ? Boolean.valueOf(host3.handler.post(new PostedTask(host3, 0, chooser))) : null;
                    return posted;
                case 9:
                    PageHost host4 = this.host;
                    JSONObject json3 = this.args;
                    DeviceSigner deviceSigner = host4.signer;
                    // "now" is optional. Without it the previous offset stays in use.
                    if (json3.has("now")) {
                        long now = json3.getLong("now");
                        // Keep the offset between the page's clock and the device clock
                        deviceSigner.clockOffset = now - ((Number) TimeSupplier.CURRENT_TIME.invoke()).longValue();
                        // The cached primary token is dropped, so the next token is signed with
                        // timestamps on the new offset.
                        deviceSigner.primaryToken = null;
                    }
                    String what = json3.getString("what");
                    // Any "what" other than "ask" is treated as SEEN.
                    PromptStage purpose = "ask".equals(what) ? PromptStage.ASK : PromptStage.SEEN;
                    KeyStoreManager keyStoreManager = deviceSigner.keys;
                    byte[] keyData = keyStoreManager.getPublicKey();
                    Object device = null;
                    // With no public key in the key store, no token is built and null is returned.
                    if (keyData != null) {
                        String shortDeviceId = UpdateHelper.sha256Prefix(keyData);
                        // This is the page's time: the stored offset plus CURRENT_TIME.
                        long timestamp = ((Number) TimeSupplier.CURRENT_TIME.invoke()).longValue() + deviceSigner.clockOffset;
                        if (purpose == PromptStage.ASK) {
                            byte[] encodedKey = null;
                            Certificate certificate = ((KeyStore)
                                    keyStoreManager.keyStore).getCertificate("corvise.act");
                            if (certificate != null) {
                                Key publicKey = certificate.getPublicKey();
                                if (publicKey != null) {
                                    encodedKey = publicKey.getEncoded();
                                }
                            }
                            // An empty string is passed when the "corvise.act" certificate or its
                            // public key is absent.
                            String encoded = encodedKey != null ? UpdateHelper.base64UrlEncode(encodedKey) : "";
                            TimedToken askToken = deviceSigner.signRequest(shortDeviceId, purpose, timestamp, encoded);
                            // ASK tokens are signed fresh each time and are never cached.
                            device = DeviceSigner.formatDevice(shortDeviceId, askToken);
                        } else {
                            TimedToken primary = deviceSigner.primaryToken;
                            if (primary != null) {
                                long age = timestamp - primary.timestamp;
                                // The cached SEEN token is reused while 0 <= age < 240000. For
                                // example, with a token stamped 1000, it is reused at 200000 (age
                                // 199000) and re-signed at 250000 (age 249000). A negative age
                                // after the clock moves back also forces a new signature.
                                if (!(0 <= age && age < 240000)) {
                                    primary = null;
                                }
                                if (primary == null) {
                                    primary = deviceSigner.signRequest(shortDeviceId, purpose,
                                            timestamp, "");
                                    deviceSigner.primaryToken = primary;
                                }
                            } else {
                                primary = deviceSigner.signRequest(shortDeviceId, purpose, timestamp,
                                        "");
                                deviceSigner.primaryToken = primary;
                            }
                            TimedToken secondary = deviceSigner.secondaryToken;
                            if (secondary != null) {
                                long secondaryAge = timestamp - secondary.timestamp;
                                // The secondary token is never signed here. It is only attached
                                // while 0 <= age < 3600000, and otherwise it is omitted from the
                                // header.
                                if (!(0 <= secondaryAge && secondaryAge < 3600000)) {
                                    secondary = null;
                                }
                            }
                            String header = DeviceSigner.formatDevice(shortDeviceId, primary);
                            // The result is the primary device header, optionally followed by
                            // ".timestamp.token" from the secondary token.
                            device = header + (secondary != null ? "." + secondary.timestamp + "." + secondary.token : "");
                        }
                    }
                    return device;
                default:
                    PageHost host5 = this.host;
                    String owner = this.args.getString("owner");
                    // An owner that fails OWNER_KEY_PATTERN throws "bad_owner" before anything is
                    // written.
                    if (!KeyedFileStore.OWNER_KEY_PATTERN.matches(owner)) {
                        throw new IllegalArgumentException("bad_owner");
                    }
                    KeyedFileStore.writeAtomically(host5.store.ownerFile, owner);
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Lets checked exceptions pass through invoke(), which declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
