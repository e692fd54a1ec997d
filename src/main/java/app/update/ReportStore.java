/*
 * Holds the activity and a file named "report" in its cache directory. The text of
 * PNG_NAME_PATTERN allows 1 to 60 word characters or hyphens followed by ".png".
 */
package app.update;

import kotlin.text.Regex;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import me.briveno.corvise.MainActivity;

public final class ReportStore {
    public static final Regex PNG_NAME_PATTERN = new Regex("[\\w-]{1,60}\\.png");
    public final MainActivity activity;
    public final File reportFile;

    public ReportStore(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "context");
        this.activity = mainActivity;
        this.reportFile = new File(mainActivity.getCacheDir(), "report");
    }
}
