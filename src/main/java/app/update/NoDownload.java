/*
 * Download outcome for a download that was cancelled; PostedTask kind 6 turns it back into an
 * AvailableState. Shared through INSTANCE; any two are equal and print as "NoDownload".
 */
package app.update;

public final class NoDownload implements DownloadOutcome {
    public static final NoDownload INSTANCE = new NoDownload();

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof NoDownload;
    }

    @Override
    public final int hashCode() {
        return -1027382331;
    }

    @Override
    public final String toString() {
        return "NoDownload";
    }
}
