/*
 * Handles two broadcasts for the app's self-update flow: the package installer's status callback
 * ("me.briveno.corvise.UPDATE_ANSWERED") and the platform's MY_PACKAGE_REPLACED event. For the status
 * callback it turns the installer status code into one of three results: a confirmation intent to
 * launch, a success marker, or an InstallFailure. It then launches the confirmation, queues a
 * retry task, or records the failure in UpdateManager state. For the replaced event it checks the
 * "installing" flag in the "update" preferences, clears it, logs the install and, if notifications
 * are allowed, posts an "updated" notification built field by field with Notification.Builder.
 * Both branches share that "installing" flag, and UpdateManager.init must run before UpdateManager
 * state or helpers are touched.
 */
package me.briveno.corvise;

import app.update.FailedState;
import app.update.IntentHolder;
import app.update.InstallFailure;
import app.update.NoStatus;
import app.update.FailureHolder;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateTask;

import app.update2.UpdateHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.content.pm.PackageInstaller;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.IntentCompat;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

public final class InstallReceiver extends BroadcastReceiver {
    /**
     * Returns true when the intent resolves to no activity at all, or to an activity in another
     * package. It returns false only when the resolved activity belongs to this app, so a
     * confirmation intent pointing back into the app is rejected.
     */
    private static boolean opensOtherApp(Context context, Intent target) {
        ComponentName component = target.resolveActivity(context.getPackageManager());
        return component == null || !context.getPackageName().equals(component.getPackageName());
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        UpdateInfo releaseInfo;
        // Runs before the action is inspected, because both branches rely on UpdateManager's
        // state, executor and activity starter.
        UpdateManager.init(context);
        String action = intent.getAction();
        if (action != null) {
            Object installResult;
            IconCompat iconCompat;
            PendingIntent pendingIntent;
            // The hash code only narrows the match, and each case still checks equals() to rule
            // out a collision. A null action, or any action other than the two handled ones,
            // leaves the receiver doing nothing.
            switch (action.hashCode()) {
                case 1404489077:
                    if (action.equals("me.briveno.corvise.UPDATE_ANSWERED")) {
                        // Read before the status is handled so the same release can be passed to a
                        // retry task or to FailedState. It may be null: the retry is then skipped
                        // and FailedState receives null.
                        releaseInfo = UpdateManager.state.getRelease();
                        // A missing status extra defaults to STATUS_FAILURE, which ends as
                        // InstallFailure.FAILED.
                        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
                        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            InstallFailure installFailure;
                            if (status != PackageInstaller.STATUS_SUCCESS) {
                                // Maps failure codes to InstallFailure values. Any other failure
                                // code falls through both defaults to FAILED.
                                switch (status) {
                                    case PackageInstaller.STATUS_FAILURE_ABORTED:
                                        installFailure = InstallFailure.DECLINED;
                                        break;
                                    case PackageInstaller.STATUS_FAILURE_INVALID:
                                        installFailure = InstallFailure.INVALID;
                                        break;
                                    case PackageInstaller.STATUS_FAILURE_CONFLICT:
                                        installFailure = InstallFailure.CONFLICT;
                                        break;
                                    case PackageInstaller.STATUS_FAILURE_STORAGE:
                                        installFailure = InstallFailure.SPACE;
                                        break;
                                    case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                                        installFailure = InstallFailure.INCOMPATIBLE;
                                        break;
                                    default:
                                        switch (status) {
                                            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                                                installFailure = InstallFailure.BLOCKED;
                                                break;
                                            default:
                                                installFailure = InstallFailure.FAILED;
                                                break;
                                        }
                                }
                                // Wraps the failure so the dispatch below can read its error and
                                // reason.
                                installResult = new FailureHolder(installFailure);
                            } else {
                                // Success yields the NoStatus marker, which the dispatch below
                                // ignores. Completion is only reported when MY_PACKAGE_REPLACED
                                // arrives.
                                installResult = NoStatus.INSTANCE;
                            }
                        } else {
                            Object parcelableExtra;
                            // From API level 34 the confirmation intent is fetched through a
                            // separate helper. Below that, the untyped extra is kept only if it
                            // really is an Intent, so a missing or differently typed extra becomes
                            // null.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                parcelableExtra = IntentCompat.getParcelableExtra(intent, "android.intent.extra.INTENT", Intent.class);
                            } else {
                                parcelableExtra = intent.getParcelableExtra("android.intent.extra.INTENT");
                                if (!(parcelableExtra instanceof Intent)) {
                                    parcelableExtra = null;
                                }
                            }
                            // A null extra, or one resolving into this app's own package, leaves
                            // installResult null. The dispatch below then launches nothing and
                            // changes no state.
                            if (parcelableExtra != null && opensOtherApp(context, (Intent) parcelableExtra)) {
                                Intent confirmIntent = (Intent) parcelableExtra;
                                // Removing every URI grant flag means that launching this intent
                                // hands the target no read, write, persistable or prefix URI
                                // permission from this app.
                                confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                                installResult = new IntentHolder(confirmIntent);
                            } else {
                                installResult = null;
                            }
                        }
                        // Dispatch on the result kind. IntentHolder is launched, NoStatus and null
                        // are ignored, and FailureHolder records a failure; any other object
                        // reaches the throw.
                        if (installResult instanceof IntentHolder) {
                            try {
                                UpdateManager.startActivityFromContext(((IntentHolder) installResult).intent);
                            } catch (ActivityNotFoundException notFound) {
                                UpdateHelper.logEvent("update_question_not_shown", new Pair("error", notFound));
                                if (releaseInfo != null) {
                                    UpdateManager.downloadExecutor.execute(new UpdateTask(releaseInfo, 1));
                                }
                            }
                        } else if (!Objects.equals(installResult, NoStatus.INSTANCE) && installResult != null) {
                            if (installResult instanceof FailureHolder) {
                                // Removing "installing" before publishing the failure means a
                                // later MY_PACKAGE_REPLACED will not report this attempt as
                                // installed, because that branch requires the flag. apply() writes
                                // asynchronously.
                                SharedPreferences sharedPreferences = context.getSharedPreferences("update", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.remove("installing");
                                editor.apply();
                                FailureHolder failedStatus = (FailureHolder) installResult;
                                UpdateHelper.logEvent("update_not_installed", new Pair("why", failedStatus.failure.reason));
                                // Publishes the failure together with the release so UpdateManager
                                // state reflects the failed attempt.
                                UpdateManager.setState(new FailedState(failedStatus.failure, releaseInfo));
                            } else {
                                throw new NoWhenBranchMatchedException();
                            }
                        }
                    }
                    break;
                case 1737074039:
                    // Acts only when the "installing" flag is true. An absent flag reads as false,
                    // so a package replacement the update flow did not mark produces no log and no
                    // notification.
                    if (action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                        SharedPreferences updatePrefs = context.getSharedPreferences("update", Context.MODE_PRIVATE);
                        if (updatePrefs.getBoolean("installing", false)) {
                            // The flag is cleared first, so a repeated broadcast for the same
                            // install finds it false and does not log or notify again.
                            SharedPreferences.Editor editor = updatePrefs.edit();
                            editor.remove("installing");
                            editor.apply();
                            UpdateHelper.logEvent("update_installed", new Pair("code", Integer.valueOf(5)));
                            // When notifications are not allowed, only the flag removal and the
                            // "update_installed" log take effect.
                            if (UpdateHelper.areNotificationsAllowed(context)) {
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
                                // The channel id "updates" must match the id given to
                                // Notification.Builder below. Creating it on every install does
                                // not duplicate it, because the platform keeps a single channel
                                // per id.
                                notificationManager.createNotificationChannel(new NotificationChannel("updates", context.getString(R.string.updates_channel), NotificationManager.IMPORTANCE_DEFAULT));
                                ArrayList actions = new ArrayList();
                                ArrayList contextualActions = new ArrayList();
                                ArrayList invisibleActions = new ArrayList();
                                // A bare Notification serves as a template of default values. Its
                                // fields (when, icon, iconLevel, flags, sound and so on) are
                                // copied into the builder below, so anything not set here reaches
                                // the builder as zero or null.
                                Notification notification = new Notification();
                                notification.when = System.currentTimeMillis();
                                notification.audioStreamType = Notification.STREAM_DEFAULT;
                                ArrayList people = new ArrayList();
                                notification.icon = R.drawable.raven_icon;
                                // The title is formatted with the literal "1.3.1". Both texts pass
                                // through UpdateHelper.truncateText before use.
                                CharSequence contentTitle = UpdateHelper.truncateText(context.getString(R.string.updated_title, new Object[]{"1.3.1"}));
                                CharSequence contentText = UpdateHelper.truncateText(context.getString(R.string.updated_text));
                                // Tapping the notification fires this PendingIntent (request code
                                // 0), which starts MainActivity.
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent activity = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
                                // Setting FLAG_AUTO_CANCEL is what makes setAutoCancel below
                                // receive true. The other flags stay clear, so ongoing,
                                // only-alert-once and full-screen all receive false.
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                Bundle bundle = new Bundle();
                                Notification.Builder builder = new Notification.Builder(context, "updates");
                                builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(activity).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
                                builder.setLargeIcon((Icon) null);
                                builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
                                // Converts each queued action into a platform Notification.Action:
                                // it converts the IconCompat to an Icon, copies the extras, sets
                                // the action options and adds the result to the builder.
                                Iterator it = actions.iterator();
                                while (it.hasNext()) {
                                    NotificationCompat.Action notificationAction = (NotificationCompat.Action) it.next();
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    iconCompat = notificationAction.getIconCompat();
                                    Icon icon;
                                    toIcon:
                                    {
                                        // The IconCompat type chooses the Icon factory: 1 bitmap,
                                        // 2 resource, 3 byte data, 4 content URI string, 5
                                        // adaptive bitmap, 6 adaptive bitmap from a content URI.
                                        // Any other type throws IllegalArgumentException, and a
                                        // null IconCompat gives a null icon.
                                        if (iconCompat != null) {
                                            int type = iconCompat.mType;
                                            switch (type) {
                                                case -1:
                                                    // already a platform Icon, used without applying the tint
                                                    icon = iconCompat.toIcon(context);
                                                    break toIcon;
                                                case 1:
                                                    icon = Icon.createWithBitmap(iconCompat.getBitmap());
                                                    break;
                                                case 2:
                                                    String resPackage;
                                                    if (type == -1) {
                                                        resPackage = iconCompat.getResPackage();
                                                    } else {
                                                        if (type != 2) {
                                                            throw new IllegalStateException("called getResPackage() on " + iconCompat);
                                                        }
                                                        // The resource package is mString1 when it is non-empty.
                                                        // Otherwise it is the text in b before the first
                                                        // colon, for example "pkg" from "pkg:drawable/icon".
                                                        String packageName = iconCompat.mString1;
                                                        resPackage = packageName != null && !TextUtils.isEmpty(packageName) ? iconCompat.mString1
                                                                : iconCompat.getResPackage();
                                                    }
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
                                                    Uri uri;
                                                    if (type == -1) {
                                                        uri = iconCompat.getUri();
                                                    } else {
                                                        if (type != 4 && type != 6) {
                                                            throw new IllegalStateException("called getUri() on " + iconCompat);
                                                        }
                                                        // The URI is parsed from the stored string, since
                                                        // type 6 keeps its location as a String in b.
                                                        uri = iconCompat.getUri();
                                                    }
                                                    icon = Icon.createWithAdaptiveBitmapContentUri(uri);
                                                    break;
                                                default:
                                                    throw new IllegalArgumentException("Unknown type");
                                            }
                                            // Tint list and tint mode are applied to every freshly
                                            // created Icon. The mode is set only when it differs
                                            // from IconCompat.k.
                                            ColorStateList tintList = iconCompat.mTintList;
                                            if (tintList != null) {
                                                icon.setTintList(tintList);
                                            }
                                            PorterDuff.Mode mode = PorterDuff.Mode.valueOf(iconCompat.toBundle().getString("tint_mode", "SRC_IN"));
                                            if (mode != PorterDuff.Mode.SRC_IN) {
                                                icon.setTintMode(mode);
                                            }
                                        } else {
                                            icon = null;
                                        }
                                    }
                                    CharSequence charSequence = notificationAction.title;
                                    pendingIntent = notificationAction.actionIntent;
                                    Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, charSequence, pendingIntent);
                                    Bundle actionExtras = notificationAction.getExtras();
                                    // Copying the extras into a new Bundle keeps the puts below
                                    // from altering the action's own bundle.
                                    Bundle bundle2 = actionExtras != null ? new Bundle(actionExtras) : new Bundle();
                                    boolean allowGeneratedReplies = notificationAction.getAllowGeneratedReplies();
                                    // Each option is set on the builder and also stored in the
                                    // extras under an "android.support" key, so both hold the same
                                    // value.
                                    bundle2.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
                                    actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
                                    bundle2.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                                    actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
                                    actionBuilder.setContextual(false);
                                    // From API level 31 the action builder passes through one more
                                    // helper before extras are attached.
                                    if (sdkInt >= Build.VERSION_CODES.S) {
                                        actionBuilder.setAuthenticationRequired(false);
                                    }
                                    bundle2.putBoolean("android.support.action.showsUserInterface", notificationAction.getShowsUserInterface());
                                    actionBuilder.addExtras(bundle2);
                                    builder.addAction(actionBuilder.build());
                                }
                                // The remaining setters give explicit values: shown timestamp, not
                                // local-only, no group, sort key, category, color, public version
                                // or shortcut.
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
                                // Each entry of people is added as a person string; an empty list
                                // adds none.
                                if (!people.isEmpty()) {
                                    Iterator it2 = people.iterator();
                                    while (it2.hasNext()) {
                                        builder.addPerson((String) it2.next());
                                    }
                                }
                                Bundle builderExtras;
                                // Invisible actions are stored under "android.car.EXTENSIONS", in
                                // a nested "invisible_actions" bundle keyed by index strings "0",
                                // "1" and so on. Each entry records icon, title, intent, extras,
                                // remote inputs, UI flag and semantic action.
                                if (invisibleActions.size() > 0) {
                                    builderExtras = new Bundle();
                                    Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
                                    if (carExtensions == null) {
                                        carExtensions = new Bundle();
                                    }
                                    Bundle carExtensionsCopy = new Bundle(carExtensions);
                                    Bundle invisibleActionsBundle = new Bundle();
                                    for (int index = 0; index < invisibleActions.size(); index++) {
                                        String key = Integer.toString(index);
                                        NotificationCompat.Action invisibleAction = (NotificationCompat.Action) invisibleActions.get(index);
                                        Bundle actionBundle = new Bundle();
                                        iconCompat = invisibleAction.getIconCompat();
                                        // The icon is stored as an int, taken from iconCompat.getResId(),
                                        // or 0 when the action has no icon.
                                        actionBundle.putInt("icon", iconCompat != null ? iconCompat.getResId() : 0);
                                        actionBundle.putCharSequence("title", invisibleAction.title);
                                        actionBundle.putParcelable("actionIntent", invisibleAction.actionIntent);
                                        Bundle actionExtras = invisibleAction.getExtras();
                                        Bundle extrasCopy = actionExtras != null ? new Bundle(actionExtras) : new Bundle();
                                        extrasCopy.putBoolean("android.support.allowGeneratedReplies", invisibleAction.getAllowGeneratedReplies());
                                        actionBundle.putBundle("extras", extrasCopy);
                                        actionBundle.putParcelableArray("remoteInputs", null);
                                        actionBundle.putBoolean("showsUserInterface", invisibleAction.getShowsUserInterface());
                                        actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                                        invisibleActionsBundle.putBundle(key, actionBundle);
                                    }
                                    carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
                                    carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
                                    builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
                                    // The car extensions bundle goes into the builder extras, and
                                    // a separate copy is placed in the local bundle.
                                    bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
                                } else {
                                    builderExtras = null;
                                }
                                // builderExtras is null when there are no invisible actions.
                                builder.setExtras(builderExtras);
                                builder.setRemoteInputHistory((CharSequence[]) null);
                                builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
                                builder.setSettingsText(null);
                                builder.setShortcutId(null);
                                builder.setTimeoutAfter(0);
                                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
                                // The channel id literal is non-empty, so this branch always runs.
                                // It clears sound, defaults, lights and vibration on the builder,
                                // which leaves alerting to the "updates" channel.
                                if (!TextUtils.isEmpty("updates")) {
                                    builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
                                }
                                Iterator it3 = contextualActions.iterator();
                                if (it3.hasNext()) {
                                    it3.next().getClass();
                                    throw new ClassCastException();
                                }
                                builder.setAllowSystemGeneratedContextualActions(true);
                                builder.setBubbleMetadata(null);
                                Notification builtNotification = builder.build();
                                try {
                                    // The built notification is posted with id 2.
                                    // break then leaves the switch whether posting succeeds or
                                    // not.
                                    NotificationManagerCompat.from(context).notify(2, builtNotification);
                                    break;
                                } catch (SecurityException refused) {
                                    UpdateHelper.logEvent("notice_refused", new Pair("error", refused));
                                    break;
                                }
                            }
                        }
                    }
                    // Exits the switch after the replaced-package branch, whether or not the flag
                    // was set.
                    break;
            }
        }
    }
}
