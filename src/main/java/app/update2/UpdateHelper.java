/*
 * Checks signed update manifests and turns them into UpdateInfo, shows the update notification,
 * installs a downloaded APK, and provides small helpers used along the way. verifyManifest checks
 * an ECDSA signature over a fixed prefix plus the raw manifest bytes, then hands the JSON to
 * parseManifest. parseManifest validates each field through toLongInRange, parseStringList and
 * isNewerVersion, and returns null at the first failure. buildNotification renders either an idle
 * notification or, from a LoadingState, download progress with a cancel action, capping its text
 * with truncateText. installApk copies the file into a PackageInstaller session, closing each
 * stream through closeWithSuppressed and rethrowing checked failures via sneakyThrow. The other
 * static methods keep no state of their own except the per-thread scratch array that isLightColor
 * reuses.
 */
package app.update2;

import kotlin.text.Regex;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;


import app.update.ActionFunction;
import app.update.AvailableState;
import app.update.FailedState;
import app.update.InstallerParams;
import app.update.InstallingState;
import app.update.LoadingState;
import app.update.PrefsSupplier;
import app.update.PromptStage;
import app.update.ReadyState;
import app.update.ReleaseNote;
import app.update.UpdateInfo;
import app.update.UpdateState;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import me.briveno.corvise.InstallReceiver;
import me.briveno.corvise.MainActivity;
import me.briveno.corvise.R;
import me.briveno.corvise.UpdateService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringOps;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.ConditionallySupportedFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

import java.util.Arrays;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;

/**
 * The static methods are independent utilities that need no instance. The abstract methods declare
 * hooks and carry no shared logic in this class.
 */
public abstract class UpdateHelper {
    private static final ThreadLocal XYZ_SCRATCH = new ThreadLocal();

    public abstract boolean canHandle(Object observer, Object change);

    public abstract boolean canMerge(Object observer, Object current, Object next);

    public abstract Intent createIntent(Context context, Serializable destination);

    public abstract ActivityResultContract.SynchronousResult createRequest(Context context, Serializable destination);

    public abstract Object handleIntent(Intent request, int flags);

    public abstract boolean matches(Object observer, Object key, Object value);

    public abstract void onChanged(Object value, Object state);

    public abstract void onThreadFailure(Object thread, Thread exception);

    /**
     * Returns the parsed release only when every check passes. Otherwise it reports one reason
     * through rejectReason ("signature", "malformed", "other_app" or "min_sdk") and returns null.
     * A code of 5 or lower also returns null, but without a reason. The signature is checked
     * before any JSON is parsed, so bytes that fail verification never reach the parser.
     */
    public static UpdateInfo verifyManifest(byte[] manifestBytes, String signatureBase64, PublicKey publicKey, String expectedPackage, int deviceSdk, ActionFunction rejectReason) {
        Intrinsics.checkNotNullParameter(publicKey, "key");
        boolean verified = false;
        try {
            // If the key type is wrong, the signature encoding is bad or the Base64 is invalid, an
            // exception is thrown and swallowed below. verified then stays false, so each of these
            // failures is reported as "signature".
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            // The fixed prefix is fed to the verifier ahead of the manifest bytes, so a valid
            // signature must cover prefix plus manifest. A signature made over the bare manifest
            // bytes does not verify.
            String prefix = "Corvise update manifest v1\n";
            Charset charset = Charsets.UTF_8;
            byte[] bytes = prefix.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            signature.update(bytes);
            signature.update(manifestBytes);
            // The signature text is trimmed and then goes through standard (not URL-safe) Base64
            // decoding. Malformed Base64 throws IllegalArgumentException, which is caught below.
            byte[] signatureBytes = Base64.getDecoder().decode(StringOps.trim(signatureBase64).toString());
            verified = signature.verify(signatureBytes);
        } catch (GeneralSecurityException | IllegalArgumentException unused) {
            // swallowed
        }
        if (!verified) {
            rejectReason.invoke("signature");
            return null;
        }
        UpdateInfo parsed = null;
        try {
            // The manifest is decoded with the same charset as the prefix. A missing required key
            // or a wrong JSON type throws JSONException inside parseManifest. Both that exception
            // and a null result end as "malformed".
            parsed = parseManifest(new JSONObject(new String(manifestBytes, Charsets.UTF_8)));
        } catch (JSONException unused2) {
            // swallowed
        }
        if (parsed == null) {
            rejectReason.invoke("malformed");
            return null;
        }
        // This check comes after parsing because the package id lives inside the signed manifest.
        // A correctly signed manifest for another package is still rejected.
        if (!parsed.app.equals(expectedPackage)) {
            rejectReason.invoke("other_app");
            return null;
        }
        // releases with a code of 5 or lower are ignored without a reason
        if (parsed.code <= 5L) {
            return null;
        }
        // Example: a min_sdk of 26 on a device at SDK 24 is rejected with "min_sdk", while equal
        // values pass.
        if (parsed.minSdk > deviceSdk) {
            rejectReason.invoke("min_sdk");
            return null;
        }
        return parsed;
    }

    /**
     * Builds the "updates" channel notification in two shapes. With status null it shows only the
     * channel name as its title and no progress. With a LoadingState it shows the release version,
     * a percentage bar and a cancel action. Both branches run the same builder steps and differ
     * only in title, text, progress and actions.
     */
    public static Notification buildNotification(Context context, LoadingState status) {
        Intrinsics.checkNotNullParameter(context, "context");
        ((NotificationManager) context.getSystemService(NotificationManager.class)).createNotificationChannel(new NotificationChannel("updates", context.getString(R.string.updates_channel), NotificationManager.IMPORTANCE_DEFAULT));
        ArrayList actions = new ArrayList();
        ArrayList invisibleActions = new ArrayList();
        ArrayList contextualActions = new ArrayList();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        // FLAG_ONGOING_EVENT is read back into setOngoing below, which makes the notification
        // ongoing so the user cannot swipe it away.
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        notification.icon = R.drawable.raven_icon;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Tapping the notification opens MainActivity in a new task through an immutable
        // PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
        if (status == null) {
            // In the idle branch the title is the channel name, the text and info are null, and
            // setProgress(0, 0, false) draws no bar.
            CharSequence title = truncateText(context.getString(R.string.updates_channel));
            CharSequence text = null;
            ArrayList people = new ArrayList();
            Bundle compatExtras = new Bundle();
            // Each builder field is read from the blank Notification above. The when time, small
            // icon and ongoing flag come from it, and the other fields keep their defaults.
            Notification.Builder builder = new Notification.Builder(context, "updates").setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(title).setContentText(text).setContentInfo(text).setContentIntent(activity).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
            builder.setLargeIcon((Icon) null);
            builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
            // Each action's IconCompat is converted to a platform Icon by its type code. The
            // action is then built with extras that mirror the builder flags under the
            // "android.support" keys.
            Iterator actionIterator = actions.iterator();
            while (actionIterator.hasNext()) {
                NotificationCompat.Action notificationAction = (NotificationCompat.Action) actionIterator.next();
                IconCompat iconCompat = notificationAction.getIconCompat();
                Icon icon = null;
                if (iconCompat != null) {
                    // Type -1 already wraps a platform Icon and is used as is. Types 1 and 5 hold
                    // a Bitmap; type 2 holds a resource name, with the id in mInt1. Type 3 holds
                    // raw bytes, with offset and length in mInt1 and mInt2, and types 4 and 6 hold
                    // a content URI string. Any other type throws.
                    switch (iconCompat.mType) {
                        case -1:
                            icon = iconCompat.toIcon(context);
                            break;
                        case 1:
                            icon = Icon.createWithBitmap(iconCompat.getBitmap());
                            break;
                        case 2:
                            // The resource package is mString1 when it is set; otherwise it is the
                            // text before the first colon of the stored name. For example, the
                            // name "pkg:drawable/ic" with an empty mString1 yields "pkg".
                            String resPackage = iconCompat.getResPackage();
                            icon = Icon.createWithResource(resPackage, iconCompat.mInt1);
                            break;
                        case 3:
                            icon = iconCompat.toIcon(context);
                            break;
                        case 4:
                            icon = Icon.createWithContentUri(iconCompat.getUri());
                            break;
                        case 5:
                            icon = iconCompat.toIcon(context);
                            break;
                        case 6:
                            Uri uri = null;
                            // Only type 6 reaches this branch, so the URI is parsed from the
                            // stored string.
                            if (iconCompat.mType == -1) {
                                uri = iconCompat.getUri();
                            } else if (iconCompat.mType == 4 || iconCompat.mType == 6) {
                                uri = iconCompat.getUri();
                            }
                            icon = Icon.createWithAdaptiveBitmapContentUri(uri);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    // a wrapped platform icon keeps its own tint
                    if (iconCompat.mType != -1) {
                        ColorStateList colorStateList = iconCompat.mTintList;
                        if (colorStateList != null) {
                            icon.setTintList(colorStateList);
                        }
                        PorterDuff.Mode mode = PorterDuff.Mode.valueOf(iconCompat.toBundle().getString("tint_mode", "SRC_IN"));
                        if (mode != PorterDuff.Mode.SRC_IN) {
                            icon.setTintMode(mode);
                        }
                    }
                }
                Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, notificationAction.title, notificationAction.actionIntent);
                // The action's extras are copied into a new Bundle before the support keys are
                // added, so the action's own Bundle is left as it was.
                Bundle actionExtras = notificationAction.getExtras() != null ? new Bundle(notificationAction.getExtras()) : new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", notificationAction.getAllowGeneratedReplies());
                actionBuilder.setAllowGeneratedReplies(notificationAction.getAllowGeneratedReplies());
                actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
                actionBuilder.setContextual(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    actionBuilder.setAuthenticationRequired(false);
                }
                actionExtras.putBoolean("android.support.action.showsUserInterface", notificationAction.getShowsUserInterface());
                actionBuilder.addExtras(actionExtras);
                builder.addAction(actionBuilder.build());
            }
            // The calls below set every remaining builder field to a default value, so the two
            // branches differ only in the values set earlier.
            builder.setShowWhen(true);
            builder.setLocalOnly(false);
            builder.setGroup(null);
            builder.setSortKey(null);
            builder.setGroupSummary(false);
            builder.setCategory(null);
            builder.setColor(0);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setPublicVersion(null);
            builder.setSound(notification.sound, notification.audioAttributes);
            if (!people.isEmpty()) {
                Iterator personIterator = people.iterator();
                while (personIterator.hasNext()) {
                    builder.addPerson((String) personIterator.next());
                }
            }
            Bundle extras = null;
            if (invisibleActions.size() > 0) {
                Bundle newExtras = new Bundle();
                Bundle carExtender = newExtras.getBundle("android.car.EXTENSIONS");
                if (carExtender == null) {
                    carExtender = new Bundle();
                }
                Bundle carExtenderCopy = new Bundle(carExtender);
                Bundle invisibleBundle = new Bundle();
                for (int i = 0; i < invisibleActions.size(); i++) {
                    String key = Integer.toString(i);
                    NotificationCompat.Action invisibleAction = (NotificationCompat.Action) invisibleActions.get(i);
                    Bundle actionBundle = new Bundle();
                    IconCompat invisibleIcon = invisibleAction.getIconCompat();
                    actionBundle.putInt("icon", invisibleIcon != null ? invisibleIcon.getResId() : 0);
                    actionBundle.putCharSequence("title", invisibleAction.title);
                    actionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
                    Bundle actionExtras = invisibleAction.getExtras() != null ? new Bundle(invisibleAction.getExtras()) : new Bundle();
                    actionExtras.putBoolean("android.support.allowGeneratedReplies", invisibleAction.getAllowGeneratedReplies());
                    actionBundle.putBundle("extras", actionExtras);
                    actionBundle.putParcelableArray("remoteInputs", null);
                    actionBundle.putBoolean("showsUserInterface", invisibleAction.getShowsUserInterface());
                    actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                    invisibleBundle.putBundle(key, actionBundle);
                }
                carExtender.putBundle("invisible_actions", invisibleBundle);
                carExtenderCopy.putBundle("invisible_actions", invisibleBundle);
                newExtras.putBundle("android.car.EXTENSIONS", carExtender);
                compatExtras.putBundle("android.car.EXTENSIONS", carExtenderCopy);
                extras = newExtras;
            }
            builder.setExtras(extras);
            builder.setRemoteInputHistory((CharSequence[]) null);
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setSettingsText(null);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0L);
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // The channel id is a non-empty literal, so sound, defaults, lights and vibration are
            // always cleared here.
            if (!TextUtils.isEmpty("updates")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
            Iterator contextualIterator = contextualActions.iterator();
            if (contextualIterator.hasNext()) {
                contextualIterator.next().getClass();
                throw new ClassCastException();
            }
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
            builder.setVibrate(null);
            builder.setSound(null);
            // Neither the default sound nor the default vibration is requested.
            builder.setDefaults(notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
            // TextUtils.isEmpty(null) is true, so the notification always joins the "silent"
            // group. GROUP_ALERT_SUMMARY means only a group summary alerts, so this member does
            // not alert.
            if (TextUtils.isEmpty(null)) {
                builder.setGroup("silent");
            }
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            Notification built = builder.build();
            Intrinsics.checkNotNullExpressionValue(built, "build(...)");
            return built;
        }
        // The download percentage; for example, done 3,000,000 of bytes 12,000,000 gives 25.
        // parseManifest only accepts bytes of 1 or more, so a release it produced never divides by
        // zero here.
        int progress = (int) ((status.done * 100) / status.release.size);
        // The cancel button sends the action "me.briveno.corvise.UPDATE_CANCEL" to UpdateService
        // through an immutable service PendingIntent.
        Intent cancelIntent = new Intent(context, UpdateService.class).setAction("me.briveno.corvise.UPDATE_CANCEL");
        Intrinsics.checkNotNullExpressionValue(cancelIntent, "setAction(...)");
        PendingIntent service = PendingIntent.getService(context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
        // The title formats the release version into update_loading_title, and the text formats
        // the integer percentage into update_loading. Both pass through truncateText.
        CharSequence title = truncateText(context.getString(R.string.update_loading_title, new Object[]{status.release.version}));
        CharSequence text = truncateText(context.getString(R.string.update_loading, new Object[]{Integer.valueOf(progress)}));
        // This is the only place an action is added, so the loading notification shows exactly one
        // button.
        actions.add(new NotificationCompat.Action(0, context.getString(R.string.update_cancel), service));
        ArrayList people = new ArrayList();
        Bundle compatExtras = new Bundle();
        // setProgress(100, progress, false) draws a determinate bar at the same percentage that
        // the text shows.
        Notification.Builder builder = new Notification.Builder(context, "updates").setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(activity).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(100, progress, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
        Iterator actionIterator = actions.iterator();
        while (actionIterator.hasNext()) {
            NotificationCompat.Action notificationAction = (NotificationCompat.Action) actionIterator.next();
            IconCompat iconCompat = notificationAction.getIconCompat();
            Icon icon = null;
            if (iconCompat != null) {
                switch (iconCompat.mType) {
                    case -1:
                        icon = iconCompat.toIcon(context);
                        break;
                    case 1:
                        icon = Icon.createWithBitmap(iconCompat.getBitmap());
                        break;
                    case 2:
                        String resPackage = iconCompat.getResPackage();
                        icon = Icon.createWithResource(resPackage, iconCompat.mInt1);
                        break;
                    case 3:
                        icon = iconCompat.toIcon(context);
                        break;
                    case 4:
                        icon = Icon.createWithContentUri(iconCompat.getUri());
                        break;
                    case 5:
                        icon = iconCompat.toIcon(context);
                        break;
                    case 6:
                        Uri uri = null;
                        if (iconCompat.mType == -1) {
                            uri = iconCompat.getUri();
                        } else if (iconCompat.mType == 4 || iconCompat.mType == 6) {
                            uri = iconCompat.getUri();
                        }
                        icon = Icon.createWithAdaptiveBitmapContentUri(uri);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown type");
                }
                // a wrapped platform icon keeps its own tint
                if (iconCompat.mType != -1) {
                    ColorStateList colorStateList = iconCompat.mTintList;
                    if (colorStateList != null) {
                        icon.setTintList(colorStateList);
                    }
                    PorterDuff.Mode mode = PorterDuff.Mode.valueOf(iconCompat.toBundle().getString("tint_mode", "SRC_IN"));
                    if (mode != PorterDuff.Mode.SRC_IN) {
                        icon.setTintMode(mode);
                    }
                }
            }
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, notificationAction.title, notificationAction.actionIntent);
            Bundle actionExtras = notificationAction.getExtras() != null ? new Bundle(notificationAction.getExtras()) : new Bundle();
            actionExtras.putBoolean("android.support.allowGeneratedReplies", notificationAction.getAllowGeneratedReplies());
            actionBuilder.setAllowGeneratedReplies(notificationAction.getAllowGeneratedReplies());
            actionExtras.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
            actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
            actionBuilder.setContextual(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                actionBuilder.setAuthenticationRequired(false);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", notificationAction.getShowsUserInterface());
            actionBuilder.addExtras(actionExtras);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(0);
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);
        if (!people.isEmpty()) {
            Iterator personIterator = people.iterator();
            while (personIterator.hasNext()) {
                builder.addPerson((String) personIterator.next());
            }
        }
        Bundle extras = null;
        if (invisibleActions.size() > 0) {
            Bundle newExtras = new Bundle();
            Bundle carExtender = newExtras.getBundle("android.car.EXTENSIONS");
            if (carExtender == null) {
                carExtender = new Bundle();
            }
            Bundle carExtenderCopy = new Bundle(carExtender);
            Bundle invisibleBundle = new Bundle();
            for (int i = 0; i < invisibleActions.size(); i++) {
                String key = Integer.toString(i);
                NotificationCompat.Action invisibleAction = (NotificationCompat.Action) invisibleActions.get(i);
                Bundle actionBundle = new Bundle();
                IconCompat invisibleIcon = invisibleAction.getIconCompat();
                actionBundle.putInt("icon", invisibleIcon != null ? invisibleIcon.getResId() : 0);
                actionBundle.putCharSequence("title", invisibleAction.title);
                actionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
                Bundle actionExtras = invisibleAction.getExtras() != null ? new Bundle(invisibleAction.getExtras()) : new Bundle();
                actionExtras.putBoolean("android.support.allowGeneratedReplies", invisibleAction.getAllowGeneratedReplies());
                actionBundle.putBundle("extras", actionExtras);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", invisibleAction.getShowsUserInterface());
                actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                invisibleBundle.putBundle(key, actionBundle);
            }
            carExtender.putBundle("invisible_actions", invisibleBundle);
            carExtenderCopy.putBundle("invisible_actions", invisibleBundle);
            newExtras.putBundle("android.car.EXTENSIONS", carExtender);
            compatExtras.putBundle("android.car.EXTENSIONS", carExtenderCopy);
            extras = newExtras;
        }
        builder.setExtras(extras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        if (!TextUtils.isEmpty("updates")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        Iterator contextualIterator = contextualActions.iterator();
        if (contextualIterator.hasNext()) {
            contextualIterator.next().getClass();
            throw new ClassCastException();
        }
        builder.setAllowSystemGeneratedContextualActions(true);
        builder.setBubbleMetadata(null);
        builder.setVibrate(null);
        builder.setSound(null);
        builder.setDefaults(notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        if (TextUtils.isEmpty(null)) {
            builder.setGroup("silent");
        }
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        Notification built = builder.build();
        Intrinsics.checkNotNullExpressionValue(built, "build(...)");
        return built;
    }

    /**
     * Returns the empty set for no arguments and an immutable singleton for one. Otherwise it returns a
     * LinkedHashSet that keeps first-seen order and drops repeats, so setOf("a", "b", "a") yields
     * [a, b]. The set is presized through calculateCapacity so filling it does not trigger a
     * resize.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length == 0) {
            return Collections.emptySet();
        }
        if (length == 1) {
            Set singleton = Collections.singleton(elements[0]);
            Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
            return singleton;
        }
        LinkedHashSet set = new LinkedHashSet(calculateCapacity(elements.length));
        int count = elements.length;
        for (int i = 0; i < count; i++) {
            set.add(elements[i]);
        }
        return set;
    }

    /**
     * The six fields are passed in this fixed order with a newline separator and encoded with
     * UTF-8. Reordering or changing any field changes the payload bytes. The timestamp is
     * inserted as decimal text, so 1700 becomes "1700".
     */
    public static final byte[] buildSignedPayload(String nonce, PromptStage promptStage, long timestamp, String body) {
        Intrinsics.checkNotNullParameter(body, "body");
        String valueOf = String.valueOf(timestamp);
        String code = promptStage.code;
        String K = String.join("\n", Arrays.asList(
            "corvise/1",
            "https://app.example",
            nonce,
            code,
            valueOf,
            body
        ));
        Charset charset = Charsets.UTF_8;
        byte[] bytes = K.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        return bytes;
    }

    /**
     * Accepts only a boxed Integer or Long inside the inclusive range [min, max] and returns null
     * for anything else. A JSON value such as 3.0 arrives as a Double and is rejected even though
     * it is whole, and the string "3" is rejected too. Example: 5 with range 1..10 returns 5,
     * while 11 returns null.
     */
    public static Long toLongInRange(Object obj, long min, long max) {
        Number number = obj instanceof Number ? (Number) obj : null;
        if (number == null) {
            return null;
        }
        if (!(number instanceof Integer) && !(number instanceof Long)) {
            return null;
        }
        long longValue = number.longValue();
        if (longValue < min || longValue > max) {
            return null;
        }
        return Long.valueOf(longValue);
    }

    /**
     * From SDK 33 both the POST_NOTIFICATIONS runtime permission and the app-level switch must
     * allow notifications. Below 33 the || short-circuits, so only the switch is checked.
     */
    public static boolean areNotificationsAllowed(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkPermissionGranted(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Uses the URL-safe alphabet with no '=' padding; for example, 32 bytes encode to 43
     * characters.
     */
    public static final String base64UrlEncode(byte[] bytes) {
        String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
        return encodeToString;
    }

    /**
     * The platform limits trace section names to 127 characters and throws on longer ones. A
     * 200-character name is therefore cut to its first 127 characters.
     */
    public static void beginTrace(String str) {
        Trace.beginSection(str.length() > 127 ? str.substring(0, 127) : str);
    }

    /**
     * A null handler yields null rather than a proxy. Otherwise the proxy implements only cls, is
     * defined in this class's loader and routes every call to the handler. Proxy.newProxyInstance
     * requires cls to be an interface.
     */
    public static Object newProxy(Class cls, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return cls.cast(Proxy.newProxyInstance(
            UpdateHelper.class.getClassLoader(),
            new Class[] {cls},
            invocationHandler
        ));
    }

    /**
     * Bounds are checked before ordering. (2, 5, 4) throws IndexOutOfBoundsException because
     * toIndex exceeds size. (3, 1, 4) passes the bounds check but throws IllegalArgumentException.
     * An empty range such as (2, 2, 4) passes both.
     */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED, the platform's permission result codes.
     */
    public static int checkPermissionGranted(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        // Below SDK 33, POST_NOTIFICATIONS is not a runtime permission, so the result follows
        // whether notifications are enabled for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    /**
     * With no pending error, a close failure propagates unchanged. With one, the close failure
     * is attached to error as suppressed so the original error stays primary. It is skipped when both
     * are the same object, because a throwable cannot suppress itself. A null closeable is
     * ignored.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable error) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable != null) {
            if (error == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                if (error != closeError) {
                    Integer num = Build.VERSION.SDK_INT;
                    // Below SDK 19 the suppression is added reflectively, through the method
                    // that addSuppressedMethod finds, and nothing is added if there is none. Otherwise
                    // addSuppressed is called directly.
                    if (num != null && num.intValue() < Build.VERSION_CODES.KITKAT) {
                        Method method = addSuppressedMethod();
                        if (method != null) {
                            method.invoke(error, closeError);
                        }
                    } else {
                        error.addSuppressed(closeError);
                    }
                }
            }
        }
    }

    private static Method addSuppressedMethod() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException unused) {
            return null;
        }
    }

    /**
     * Streams the APK into a full-install PackageInstaller session and commits it. The outcome
     * arrives later as a broadcast to InstallReceiver with the action
     * "me.briveno.corvise.UPDATE_ANSWERED". The steps run in order: create, open, write, fsync, close
     * the stream, notify prefsSupplier, commit, close the session. Checked exceptions escape
     * unwrapped through sneakyThrow.
     */
    public static void installApk(Context context, File apk, String expectedPackage, PrefsSupplier prefsSupplier) throws IOException {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(apk, "apk");
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
            // setAppPackageName ties the session to expectedPackage, so an APK for another package
            // fails to install. The install is marked as user-initiated.
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setAppPackageName(expectedPackage);
            sessionParams.setSize(apk.length());
            sessionParams.setInstallReason(PackageManager.INSTALL_REASON_USER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                InstallerParams.configure(sessionParams);
            }
            int sessionId = packageInstaller.createSession(sessionParams);
            PackageInstaller.Session session;
            try {
                // A session that cannot be opened is abandoned before the error is rethrown, so
                // its id is not left behind.
                session = packageInstaller.openSession(sessionId);
            } catch (IOException e) {
                packageInstaller.abandonSession(sessionId);
                throw e;
            }
            // an I/O failure anywhere in the session abandons it
            try {
                Throwable sessionError = null;
                try {
                    // The full file length is declared up front for the entry "base.apk". The loop
                    // then copies 8 KiB chunks until read returns -1 at end of file.
                    OutputStream output = session.openWrite("base.apk", 0L, apk.length());
                    Throwable writeError = null;
                    try {
                        FileInputStream input = new FileInputStream(apk);
                        Throwable readError = null;
                        try {
                            Intrinsics.checkNotNull(output);
                            byte[] buffer = new byte[8192];
                            int read = input.read(buffer);
                            while (read >= 0) {
                                output.write(buffer, 0, read);
                                read = input.read(buffer);
                            }
                        } catch (Throwable th) {
                            readError = th;
                            throw th;
                        } finally {
                            // Each resource is closed in its own finally block, innermost first:
                            // the file stream, then the session stream, then the session. Each
                            // close failure is attached to any earlier error rather than replacing
                            // it.
                            closeWithSuppressed(input, readError);
                        }
                        // fsync runs while the write stream is still open, so the written bytes
                        // are flushed to the session before the stream closes and the session
                        // commits.
                        session.fsync(output);
                    } catch (Throwable th) {
                        writeError = th;
                        throw th;
                    } finally {
                        closeWithSuppressed(output, writeError);
                    }
                    // Runs only after the APK has been fully written and synced, and before the
                    // commit.
                    prefsSupplier.invoke();
                    Intent action = new Intent(context, InstallReceiver.class).setAction("me.briveno.corvise.UPDATE_ANSWERED");
                    Intrinsics.checkNotNullExpressionValue(action, "setAction(...)");
                    // The session id serves as the request code, so each session gets its own
                    // PendingIntent. It is mutable, because the installer fills the status in.
                    session.commit(PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        action,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    ).getIntentSender());
                } catch (Throwable th) {
                    sessionError = th;
                    throw th;
                } finally {
                    closeWithSuppressed(session, sessionError);
                }
            } catch (IOException e) {
                packageInstaller.abandonSession(sessionId);
                throw e;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * SHA-256 yields 32 bytes, which encode to 43 URL-safe characters. Only the first 22 are kept,
     * which is 132 bits of the digest.
     */
    public static final String sha256Prefix(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        String base64UrlEncode = base64UrlEncode(digest);
        int length = base64UrlEncode.length();
        if (length > 22) {
            length = 22;
        }
        String substring = base64UrlEncode.substring(0, length);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    /**
     * Loads the class through WebView's class loader without initializing it (the false argument),
     * then calls its static createWebViewProviderFactory with no arguments. A missing class or
     * method surfaces as one of the declared reflection exceptions.
     */
    public static InvocationHandler getWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (InvocationHandler) Class.forName(
            "org.chromium.support_lib_glue.SupportLibReflectionUtil",
            false,
            WebView.getWebViewClassLoader()
        ).getDeclaredMethod("createWebViewProviderFactory").invoke(null, new Object[0]);
    }

    /**
     * Validates each field in turn and returns null at the first rejection. Absent keys or wrong
     * JSON types throw JSONException from the get calls instead. The release is returned only when
     * "released" matches releasedPattern and the newest note's label equals the manifest version.
     */
    public static UpdateInfo parseManifest(JSONObject obj) throws JSONException {
        String version = obj.getString("version");
        // The version must pass versionPattern; the same check gates each note's version below.
        boolean versionValid = UpdateInfo.versionPattern.matches(version);
        UpdateInfo result = null;
        if (!versionValid) {
            version = null;
        }
        if (version == null) {
            return null;
        }
        // The code must be an integer from 1 to 2,100,000,000.
        Long code = toLongInRange(obj.get("code"), 1, 2100000000);
        if (code == null) {
            return null;
        }
        long codeValue = code.longValue();
        JSONArray notesArray = obj.getJSONArray("notes");
        Intrinsics.checkNotNullExpressionValue(notesArray, "getJSONArray(...)");
        int length = notesArray.length();
        ArrayList<ReleaseNote> notes = null;
        // The notes array must hold 1 to 40 entries; any other count leaves notes null and the
        // manifest is rejected.
        if (1 <= length && length < 41) {
            notes = new ArrayList<>();
            for (int i = 0; i < notesArray.length(); i++) {
                JSONObject entry = notesArray.getJSONObject(i);
                // Each note needs "ru" and "en" lists that both pass parseStringList and have the
                // same number of lines, so the two languages pair up line by line.
                JSONArray ruArray = entry.getJSONArray("ru");
                Intrinsics.checkNotNullExpressionValue(ruArray, "getJSONArray(...)");
                ArrayList ruLines = parseStringList(ruArray);
                if (ruLines == null) {
                    notes = null;
                    break;
                }
                JSONArray enArray = entry.getJSONArray("en");
                Intrinsics.checkNotNullExpressionValue(enArray, "getJSONArray(...)");
                ArrayList enLines = parseStringList(enArray);
                if (enLines == null || ruLines.size() != enLines.size()) {
                    notes = null;
                    break;
                }
                String noteVersion = entry.getString("version");
                if (!UpdateInfo.versionPattern.matches(noteVersion)) {
                    noteVersion = null;
                }
                if (noteVersion == null) {
                    notes = null;
                    break;
                }
                notes.add(new ReleaseNote(noteVersion, ruLines, enLines));
            }
            // notes must be ordered from the newest version to the oldest
            if (notes != null) {
                // isNewerVersion is strict, so two notes with equal versions also fail. For
                // example, labels 2.1.0, 2.0.3, 1.9.9 pass, while 2.0.0 followed by 2.1.0 rejects
                // the manifest.
                for (int i = 0; i + 1 < notes.size(); i++) {
                    if (!isNewerVersion(notes.get(i).version, notes.get(i + 1).version)) {
                        notes = null;
                        break;
                    }
                }
            }
        }
        if (notes == null) {
            return null;
        }
        long minCode = 0;
        // min_code is optional and defaults to 0; when present it must lie between 0 and code
        // inclusive.
        if (obj.has("min_code")) {
            Long minCodeValue = toLongInRange(obj.get("min_code"), 0, codeValue);
            if (minCodeValue == null) {
                return null;
            }
            minCode = minCodeValue.longValue();
        }
        // The app id must pass appPattern; verifyManifest then compares it with the expected
        // package.
        String app = obj.getString("app");
        if (!UpdateInfo.appPattern.matches(app)) {
            app = null;
        }
        if (app == null) {
            return null;
        }
        String file = obj.getString("file");
        // The file name is fixed by the version: version 2.3.1 requires exactly
        // "corvise-2.3.1.apk".
        if (!Intrinsics.areEqual(file, "corvise-" + version + ".apk")) {
            file = null;
        }
        if (file == null) {
            return null;
        }
        // The size must be between 1 and 67,108,864 bytes, which is 64 MiB.
        Long bytes = toLongInRange(obj.get("bytes"), 1, 67108864);
        if (bytes == null) {
            return null;
        }
        long size = bytes.longValue();
        // The hash text must pass sha256Pattern.
        String sha256 = obj.getString("sha256");
        if (!UpdateInfo.sha256Pattern.matches(sha256)) {
            sha256 = null;
        }
        if (sha256 == null) {
            return null;
        }
        // min_sdk must be between 21 and 99; verifyManifest compares it with the device SDK
        // afterwards.
        Long minSdk = toLongInRange(obj.get("min_sdk"), 21, 99);
        if (minSdk == null) {
            return null;
        }
        UpdateInfo release = new UpdateInfo(
            app,
            version,
            codeValue,
            file,
            size,
            sha256,
            (int) minSdk.longValue(),
            minCode,
            notes
        );
        // The UpdateInfo is built before this check, but result stays null unless "released"
        // matches releasedPattern and the first note's label equals the version.
        Regex releasedPattern = UpdateInfo.releasedPattern;
        String released = obj.getString("released");
        Intrinsics.checkNotNullExpressionValue(released, "getString(...)");
        if (releasedPattern.matches(released)) {
            if (notes.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            if (notes.get(0).version.equals(version)) {
                result = release;
            }
        }
        return result;
    }

    /**
     * Returns the Java class of kClass, swapping a primitive class for its
     * wrapper. For example, int becomes Integer and void becomes Void, while non-primitive classes
     * come back unchanged.
     */
    public static final Class toBoxedClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class clazzA = JvmClassMappingKt.getJavaClass(kClass);
        if (!clazzA.isPrimitive()) {
            return clazzA;
        }
        switch (clazzA.getName()) {
            case "boolean":
                return Boolean.class;
            case "byte":
                return Byte.class;
            case "char":
                return Character.class;
            case "double":
                return Double.class;
            case "float":
                return Float.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "short":
                return Short.class;
            case "void":
                return Void.class;
            default:
                return clazzA;
        }
    }

    /**
     * Returns the release carried by the five release-bearing states; any other state, including
     * null, yields null.
     */
    public static UpdateInfo releaseOf(UpdateState updateState) {
        if (updateState instanceof AvailableState) {
            return ((AvailableState) updateState).release;
        }
        if (updateState instanceof LoadingState) {
            return ((LoadingState) updateState).release;
        }
        if (updateState instanceof ReadyState) {
            return ((ReadyState) updateState).release;
        }
        if (updateState instanceof InstallingState) {
            return ((InstallingState) updateState).release;
        }
        if (updateState instanceof FailedState) {
            return ((FailedState) updateState).release;
        }
        return null;
    }

    /**
     * Collects every ApiFeature whose public name equals featureName and returns true as soon as
     * one match is supported. An unknown name throws RuntimeException instead of returning false.
     */
    public static boolean hasFeature(String featureName) {
        boolean supported = false;
        // Reading one feature loads WebViewFeatureInternal, which builds the set of features.
        ApiFeature defaultFeature = WebViewFeatureInternal.VISUAL_STATE_CALLBACK;
        Collection collection = ApiFeature.values();
        HashSet set = new HashSet<>();
        for (ConditionallySupportedFeature feature : (Collection<ConditionallySupportedFeature>) collection) {
            if (((ApiFeature) feature).getPublicFeatureName().equals(featureName)) {
                set.add(feature);
            }
        }
        if (set.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(featureName));
        }
        for (ConditionallySupportedFeature feature : (HashSet<ConditionallySupportedFeature>) set) {
            ApiFeature matched = (ApiFeature) feature;
            boolean frameworkSupported;
            // The framework check comes first; when it gives false, the WebView APK decides.
            frameworkSupported = matched.isSupportedByFramework();
            if (frameworkSupported || matched.isSupportedByWebView()) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Converts the sRGB color to CIE XYZ and treats it as light when the luminance Y exceeds 50 on
     * a 0 to 100 scale; alpha is ignored. For example, white gives Y 100 (light), while mid grey
     * 0x808080 gives about 21.6 (dark).
     */
    public static final boolean isLightColor(int color) {
        ThreadLocal scratch = XYZ_SCRATCH;
        // The per-thread array from XYZ_SCRATCH is reused across calls, so only the first call on each
        // thread allocates it.
        double[] xyz = (double[]) scratch.get();
        if (xyz == null) {
            xyz = new double[3];
            scratch.set(xyz);
        }
        int iRed = Color.red(color);
        int iGreen = Color.green(color);
        int iBlue = Color.blue(color);
        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }
        double red = iRed / 255.0d;
        // Each channel is linearized with the sRGB transfer curve. Values below 0.04045 are
        // divided by 12.92, and larger values become ((c + 0.055) / 1.055) raised to 2.4.
        double redLinear = red < 0.04045d ? red / 12.92d : Math.pow((red + 0.055d) / 1.055d, 2.4d);
        double green = iGreen / 255.0d;
        double greenLinear = green < 0.04045d ? green / 12.92d : Math.pow((green + 0.055d) / 1.055d, 2.4d);
        double blue = iBlue / 255.0d;
        double blueLinear = blue < 0.04045d ? blue / 12.92d : Math.pow((blue + 0.055d) / 1.055d, 2.4d);
        xyz[0] = (0.1805d * blueLinear + (0.3576d * greenLinear + 0.4124d * redLinear)) * 100.0d;
        xyz[1] = (0.0722d * blueLinear + (0.7152d * greenLinear + 0.2126d * redLinear)) * 100.0d;
        xyz[2] = (blueLinear * 0.9505d + (greenLinear * 0.1192d + redLinear * 0.0193d)) * 100.0d;
        // Only xyz[1], the Y component, decides the result.
        return xyz[1] / 100.0d > 0.5d;
    }

    /**
     * Returns true only when both strings match versionPattern and version is strictly greater at
     * the first capture group, among groups 1 to 3, where the two differ; the groups are compared
     * as integers. For example, 1.10.0 against 1.9.3 is true because 10 > 9. Equal versions, or a
     * string that does not match, give false.
     */
    public static boolean isNewerVersion(String version, String current) {
        Regex versionPattern = UpdateInfo.versionPattern;
        MatchResult versionMatch = versionPattern.matchEntire(version);
        if (versionMatch == null) {
            return false;
        }
        List groups = versionMatch.getGroupValues();
        MatchResult currentMatch = versionPattern.matchEntire(current);
        if (currentMatch != null) {
            List groups2 = currentMatch.getGroupValues();
            for (int i = 1; i < 4; i++) {
                if (Integer.parseInt((String) groups.get(i)) != Integer.parseInt((String) groups2.get(i))) {
                    return Integer.parseInt((String) groups.get(i)) > Integer.parseInt((String) groups2.get(i));
                }
            }
        }
        return false;
    }

    /**
     * Caps text at 5120 characters, so a 6000-character string keeps its first 5120. A null input
     * returns null.
     */
    public static CharSequence truncateText(String text) {
        if (text == null) {
            return null;
        }
        if (text.length() <= 5120) {
            return text;
        }
        return text.subSequence(0, 5120);
    }

    /**
     * Accepts 1 to 8 strings, each 1 to 240 characters long. A string is rejected if notePattern
     * finds a match anywhere in it, not only when the whole string matches. One bad entry makes
     * the whole list null.
     */
    public static ArrayList parseStringList(JSONArray array) throws JSONException {
        int length = array.length();
        if (!(1 <= length && length < 9)) {
            return null;
        }
        ArrayList lines = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            String line = array.getString(i);
            Intrinsics.checkNotNull(line);
            if (line.length() > 0 && line.length() <= 240) {
                Regex notePattern = UpdateInfo.notePattern;
                notePattern.getClass();
                if (notePattern.toPattern().matcher(line).find()) {
                    line = null;
                }
            } else {
                line = null;
            }
            if (line == null) {
                return null;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Returns an immutable one-element list; the element may be null.
     */
    public static List singletonList(Object obj) {
        List listSingletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(listSingletonList, "singletonList(...)");
        return listSingletonList;
    }

    /**
     * Returns a hash capacity that holds the given number of elements at load factor 0.75 without
     * resizing. For example, 2 gives 3, 3 gives 3 / 0.75 + 1 = 5, and 12 gives 17. Counts from
     * 2^30 upward give Integer.MAX_VALUE.
     */
    public static int calculateCapacity(int elements) {
        if (elements < 0) {
            return elements;
        }
        if (elements < 3) {
            return elements + 1;
        }
        return elements < 1073741824 ? (int) ((elements / 0.75f) + 1.0f) : Integer.MAX_VALUE;
    }

    /**
     * Builds one JSON object holding "event" plus each extra's first as key and second as value,
     * then logs it at warn level under the tag "corvise". A Throwable value is replaced by its simple class
     * name, so an IOException logs as "IOException" with no message or stack trace. A null value
     * leaves its key out. A JSONException from put is rethrown unchecked.
     */
    public static final void logEvent(String event, Pair... extras) {
        try {
            JSONObject json = new JSONObject().put("event", event);
            for (Pair extra : extras) {
                String key = (String) extra.getFirst();
                Object value = extra.getSecond();
                if (value instanceof Throwable) {
                    value = value.getClass().getSimpleName();
                }
                json.put(key, value);
            }
            Log.w("corvise", json.toString());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The cast to T is erased, so the original checked exception is thrown unchanged, without
     * wrapping. The RuntimeException return type lets callers write throw sneakyThrow(th), so the
     * compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
