/*
 * Runs one of ten jobs chosen by kind, reading its inputs from the untyped target and payload
 * fields, so the argument order and the casts in run() must agree for every caller. Most branches
 * drive the shared UpdateManager state. Kind 8 fetches and verifies the release manifest and posts
 * a kind 4 task to the main handler, which logs the result and may queue a DeferredAction that
 * comes back as kind 7. Kinds 3, 5, 6 and 9 record install, ready-file and download outcomes,
 * kinds 0 and 2 act on the activity and the web page, and the default branch does nothing.
 */
package app.update;

import kotlin.text.Regex;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Locale;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.internal.WebViewFeatureInternal;

import app.update2.UpdateHelper;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

public final class PostedTask implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 9 have their own case, and any other value falls to
     * the default branch.
     */
    public final int kind;
    /**
     * The cast depends on kind: for kind 2 this is the QuestionReply whose port gets the
     * message, and for kind 8 it is the PublicKey used to verify the manifest.
     */
    public final Object target;
    public final Object payload;

    /**
     * The argument order is target, kind, payload; for example, new PostedTask(reply, 2, json)
     * posts json to reply's port.
     */
    public PostedTask(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PageHost) this.target).activity.startActivity((Intent) this.payload);
                return;
            case 1:
                ((QuestionReply) this.target).respond((Function0) this.payload);
                return;
            case 2:
                {
                    JavaScriptReplyProxy port = ((QuestionReply) this.target).port;
                    String message = (String) this.payload;
                    // The message is posted only when this check passes; otherwise
                    // UnsupportedOperationException is thrown on whatever thread runs this task.
                    if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    port.postMessage(message);
                    return;
                }
            case 3:
                {
                    Pair[] extras = new Pair[1];
                    InstallFailure installFailure = (InstallFailure) this.target;
                    // The enum's reason string, such as "space" for SPACE, is logged under why,
                    // and the new FailedState keeps the release info of the ReadyState.
                    String reason = installFailure.reason;
                    extras[0] = new Pair("why", reason);
                    UpdateHelper.logEvent("update_not_handed", extras);
                    UpdateManager.setState(new FailedState(installFailure, ((ReadyState) this.payload).release));
                    return;
                }
            case 4:
                {
                    CheckOutcome outcome = (CheckOutcome) this.target;
                    UpdateTrigger trigger = (UpdateTrigger) this.payload;
                    UpdateState updateState = UpdateManager.state;
                    // A failed check does not count as an answer, so answered_at is stamped only
                    // for offered, idle and rejected results.
                    boolean failed = outcome instanceof FailedCheck;
                    if (!failed) {
                        SharedPreferences.Editor edit = UpdateManager.getPrefs().edit();
                        edit.putLong("answered_at", System.currentTimeMillis());
                        edit.apply();
                    }
                    if (outcome instanceof OfferedState) {
                        // An offer is ignored while loading or installing, and also when the
                        // current release already has the same code, so repeating a check for the
                        // same version does not reset progress.
                        if (!(updateState instanceof LoadingState) && !(updateState instanceof InstallingState)) {
                            UpdateInfo release = updateState.getRelease();
                            if (release == null || release.code != ((OfferedState) outcome).info.code) {
                                Pair[] extras = new Pair[2];
                                extras[0] = new Pair("code", ((OfferedState) outcome).info.code);
                                // Lowercasing with Locale.ROOT keeps the logged trigger
                                // independent of the device locale.
                                extras[1] = new Pair("trigger", trigger.name().toLowerCase(Locale.ROOT));
                                UpdateHelper.logEvent("update_offered", extras);
                                // The lookup for an already downloaded file runs on the
                                // UpdateManager executor and comes back to the main handler as
                                // kind 7.
                                UpdateManager.downloadExecutor.execute(new DeferredAction(1, outcome));
                            }
                        }
                    } else if (outcome.equals(IdleState.INSTANCE)) {
                        // Idle moves to CurrentState only when no release is known, which leaves
                        // an existing offer in place.
                        if (updateState.getRelease() == null) {
                            UpdateManager.setState(CurrentState.INSTANCE);
                            UpdateManager.downloadExecutor.execute(new SchedulerTask(1));
                        }
                    } else if (outcome instanceof RejectedState) {
                        Pair[] extras = new Pair[1];
                        extras[0] = new Pair("why", ((RejectedState) outcome).why);
                        UpdateHelper.logEvent("update_rejected", extras);
                    } else {
                        // Any CheckOutcome other than the four handled types throws.
                        if (!failed) {
                            throw new NoWhenBranchMatchedException();
                        }
                        Pair[] extras = new Pair[2];
                        extras[0] = new Pair("why", ((FailedCheck) outcome).reason);
                        extras[1] = new Pair("trigger", trigger.name().toLowerCase(Locale.ROOT));
                        UpdateHelper.logEvent("update_check_failed", extras);
                    }
                    return;
                }
            case 5:
                {
                    File file = (File) this.target;
                    UpdateInfo updateInfo = (UpdateInfo) this.payload;
                    // A found file gives ReadyState; a null file gives AvailableState for the same
                    // release.
                    UpdateManager.setState(file != null ? new ReadyState(updateInfo, file) : new AvailableState(updateInfo));
                    return;
                }
            case 6:
                {
                    DownloadOutcome downloadOutcome = (DownloadOutcome) this.payload;
                    // A file gives ReadyState, a failure gives FailedState with its reason logged,
                    // NoDownload goes back to AvailableState, and any other outcome throws.
                    boolean downloaded = downloadOutcome instanceof DownloadedState;
                    UpdateInfo release = (UpdateInfo) this.target;
                    if (downloaded) {
                        Pair[] extras = new Pair[1];
                        extras[0] = new Pair("code", release.code);
                        UpdateHelper.logEvent("update_downloaded", extras);
                        ReadyState readyState = new ReadyState(release, ((DownloadedState) downloadOutcome).file);
                        UpdateManager.setState(readyState);
                        // When UpdateManager.checkRequested is set, installation starts at once
                        // from the new ReadyState.
                        if (UpdateManager.checkRequested) {
                            UpdateManager.startInstall(readyState);
                        }
                    } else if (downloadOutcome instanceof FailedDownload) {
                        Pair[] extras = new Pair[1];
                        InstallFailure failure = ((FailedDownload) downloadOutcome).failure;
                        extras[0] = new Pair("why", failure.reason);
                        UpdateHelper.logEvent("update_not_downloaded", extras);
                        UpdateManager.setState(new FailedState(failure, release));
                    } else {
                        if (!downloadOutcome.equals(NoDownload.INSTANCE)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        UpdateManager.setState(new AvailableState(release));
                    }
                    return;
                }
            case 7:
                {
                    CheckOutcome outcome = (CheckOutcome) this.target;
                    File file = (File) this.payload;
                    UpdateInfo current = UpdateManager.state.getRelease();
                    // The state may have changed while the file lookup ran, so the offer is
                    // applied only if the current release code still differs from the offered one.
                    if (current == null || current.code != ((OfferedState) outcome).info.code) {
                        UpdateManager.setState(file != null ? new ReadyState(((OfferedState) outcome).info, file) : new AvailableState(((OfferedState) outcome).info));
                    }
                    return;
                }
            case 8:
                {
                    PublicKey publicKey = (PublicKey) this.target;
                    CheckOutcome outcome;
                    try {
                        // The manifest is requested with a 262144-byte limit and the signature
                        // with a 1024-byte limit. A null manifest leaves IdleState, and a null
                        // signature gives RejectedState("signature").
                        byte[] manifest = UpdateManager.httpGetBytes("https://app.example/download/android.json", 262144);
                        outcome = IdleState.INSTANCE;
                        if (manifest != null) {
                            byte[] signature = UpdateManager.httpGetBytes("https://app.example/download/android.json.sig", 1024);
                            if (signature == null) {
                                outcome = new RejectedState("signature");
                            } else {
                                Ref.ObjectRef reasonHolder = new Ref.ObjectRef();
                                String signatureText = new String(signature, Charsets.UTF_8);
                                Context context = UpdateManager.appContext;
                                if (context == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("app");
                                    throw null;
                                }
                                String packageName = context.getPackageName();
                                UpdateInfo release = UpdateHelper.verifyManifest(manifest, signatureText, publicKey, packageName, Build.VERSION.SDK_INT, new ActionFunction(1, reasonHolder));
                                // When verifyManifest returns null, the reason read back from
                                // reasonHolder.element, which was handed in through the ActionFunction,
                                // becomes a RejectedState; if that reason is null the result stays
                                // IdleState.
                                if (release != null) {
                                    outcome = new OfferedState(release);
                                } else {
                                    String reason = (String) reasonHolder.element;
                                    if (reason != null) {
                                        outcome = new RejectedState(reason);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Only the exception's simple class name is kept, for example
                        // "UnknownHostException".
                        outcome = new FailedCheck(e.getClass().getSimpleName());
                    } catch (Exception e2) {
                        outcome = new FailedCheck(e2.getClass().getSimpleName());
                    }
                    // The check result goes back to the main handler as kind 4, and this task's
                    // payload is passed on as the trigger.
                    UpdateManager.mainHandler.post(new PostedTask(outcome, 4, this.payload));
                    return;
                }
            case 9:
                {
                    UpdateInfo release = (UpdateInfo) this.target;
                    // The ready-file lookup runs on the current thread, and the SignTask that gets
                    // its result is posted to the main handler.
                    File readyFile = UpdateManager.findReadyFile(release);
                    UpdateManager.mainHandler.post(new SignTask((UpdateState) this.payload, readyFile, release, 1));
                    return;
                }
            default:
                return;
        }
    }
}
