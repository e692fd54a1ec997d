/*
 * Result of a download: UpdateTask2 kind 6 accepts DownloadedState, FailedDownload or NoDownload.
 */
package app.update;

public interface DownloadOutcome {
}
