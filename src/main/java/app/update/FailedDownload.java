/*
 * Download outcome for a failure; PostedTask kind 6 logs its reason and moves to FailedState.
 */
package app.update;

public final class FailedDownload implements DownloadOutcome {
    public final InstallFailure failure;

    public FailedDownload(InstallFailure installFailure) {
        this.failure = installFailure;
    }
}
