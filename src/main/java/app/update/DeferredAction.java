/*
 * Runs deferred steps chosen by kind: hiding the cover, looking up a downloaded file for an offer,
 * and handing a ready file to the installer. The file lookup reports back to the main handler as
 * PostedTask kind 7, and a failed install reports back as kind 3.
 */
package app.update;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.io.IOException;

import app.update2.UpdateHelper;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object payload;

    public DeferredAction(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final void run() {
        InstallFailure installFailure = null;
        switch (this.kind) {
            case 0:
                ((CoverView) this.payload).setVisibility(View.GONE);
                return;
            case 1:
                {
                    CheckOutcome offered = (CheckOutcome) this.payload;
                    // This runs off the main thread; the kind 7 follow-up re-checks the state
                    // before it applies the file.
                    File file = UpdateManager.findReadyFile(((OfferedState) offered).info);
                    UpdateManager.mainHandler.post(new PostedTask(offered, 7, file));
                    return;
                }
            case 2:
                {
                    ReadyState readyState = (ReadyState) this.payload;
                    try {
                        Context context = UpdateManager.appContext;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        File file = readyState.file;
                        String packageName = context.getPackageName();
                        // PrefsSupplier(0) is passed to installApk, and calling its invoke() commits
                        // installing=true.
                        UpdateHelper.installApk(context, file, packageName, new PrefsSupplier(0));
                    } catch (IOException e) {
                        UpdateHelper.logEvent("update_not_handed", new Pair("error", e));
                        installFailure = InstallFailure.SPACE;
                    } catch (SecurityException e2) {
                        UpdateHelper.logEvent("update_not_handed", new Pair("error", e2));
                        installFailure = InstallFailure.BLOCKED;
                    } catch (Exception e3) {
                        UpdateHelper.logEvent("update_not_handed", new Pair("error", e3));
                        installFailure = InstallFailure.FAILED;
                    }
                    // A successful hand-off posts nothing here; only a failure changes the state,
                    // through kind 3.
                    if (installFailure != null) {
                        UpdateManager.mainHandler.post(new PostedTask(installFailure, 3, readyState));
                    }
                    return;
                }
            default:
                return;
        }
    }
}
