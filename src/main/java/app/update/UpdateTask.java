/*
 * Runs blocking update work and reports the result back on UpdateManager's main handler. Kind 0
 * fetches the update, and any exception is logged and turned into a FailedDownload with FAILED;
 * the outcome goes to PostedTask kind 6. Every other kind looks up an already-downloaded file and
 * sends it, with the request, to PostedTask kind 5.
 */
package app.update;

import kotlin.Pair;

import java.io.File;

import app.update2.UpdateHelper;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final UpdateInfo request;

    public UpdateTask(UpdateInfo request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                final UpdateInfo updateInfo = this.request;
                DownloadOutcome downloadOutcome;
                try {
                    downloadOutcome = UpdateManager.fetchUpdate(updateInfo);
                } catch (Exception e) {
                    UpdateHelper.logEvent("update_not_downloaded", new Pair("error", e));
                    downloadOutcome = new FailedDownload(InstallFailure.FAILED);
                }
                UpdateManager.mainHandler.post(new PostedTask(updateInfo, 6, downloadOutcome));
                break;
            }
            default: {
                UpdateInfo info = this.request;
                File result = UpdateManager.findReadyFile(info);
                UpdateManager.mainHandler.post(new PostedTask(result, 5, info));
                break;
            }
        }
    }
}
