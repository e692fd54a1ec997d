/*
 * The notes of one version, line by line in Russian and English.
 */
package app.update;

import java.util.List;

public final class ReleaseNote {
    public final String version;
    public final List<String> ru;
    public final List<String> en;

    public ReleaseNote(String version, List<String> ru, List<String> en) {
        this.version = version;
        this.ru = ru;
        this.en = en;
    }
}
