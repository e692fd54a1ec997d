/*
 * One release as the signed manifest describes it: UpdateHelper.parseManifest builds it from the
 * checked fields, and the update states carry it from the offer to the install.
 */
package app.update;

import java.util.List;

import kotlin.text.Regex;

public final class UpdateInfo {
    public static final Regex versionPattern = new Regex("(\\d{1,4})\\.(\\d{1,4})\\.(\\d{1,4})");
    public static final Regex appPattern = new Regex("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+");
    public static final Regex sha256Pattern = new Regex("[0-9a-f]{64}");
    public static final Regex releasedPattern = new Regex("\\d{4}-\\d{2}-\\d{2}");
    // Control characters and markup are refused anywhere in a note line.
    public static final Regex notePattern = new Regex("[\\p{Cntrl}<>]");
    public final String app;
    public final String version;
    public final long code;
    public final String fileName;
    public final long size;
    public final String sha256;
    public final int minSdk;
    public final long minVersionCode;
    public final List<ReleaseNote> news;

    public UpdateInfo(String app, String version, long code, String fileName, long size, String sha256, int minSdk, long minVersionCode, List<ReleaseNote> news) {
        this.app = app;
        this.version = version;
        this.code = code;
        this.fileName = fileName;
        this.size = size;
        this.sha256 = sha256;
        this.minSdk = minSdk;
        this.minVersionCode = minVersionCode;
        this.news = news;
    }
}
