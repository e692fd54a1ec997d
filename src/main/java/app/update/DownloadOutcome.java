/*
 * Result of a download: PostedTask kind 6 accepts DownloadedState, FailedDownload or NoDownload.
 */
package app.update;

public interface DownloadOutcome {
}
