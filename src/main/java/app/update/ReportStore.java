/*
 * Holds the activity and a file named "report" in its cache directory. The text of
 * PNG_NAME_PATTERN allows 1 to 60 word characters or hyphens followed by ".png".
 */
package app.update;

import java.io.File;

import me.briveno.corvise.MainActivity;

public final class ReportStore {
    public static final F.i_2 PNG_NAME_PATTERN = new F.i_2("[\\w-]{1,60}\\.png");
    public final MainActivity activity;
    public final File reportFile;

    public ReportStore(MainActivity mainActivity) {
        F.Intrinsics.e(mainActivity, "context");
        this.activity = mainActivity;
        this.reportFile = new File(mainActivity.getCacheDir(), "report");
    }
}
