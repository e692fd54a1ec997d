/*
 * Download outcome holding the fetched file, which PostedTask kind 6 turns into a ReadyState.
 */
package app.update;

import java.io.File;

public final class DownloadedState implements DownloadOutcome {
    public final File file;

    public DownloadedState(File file2) {
        this.file = file2;
    }
}
