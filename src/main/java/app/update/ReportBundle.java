/*
 * Groups a label with two lists, files and notes, which are stored as the caller passed them.
 */
package app.update;

import java.util.ArrayList;

public final class ReportBundle {
    public final ArrayList files;
    public final String label;
    public final ArrayList notes;

    public ReportBundle(String label, ArrayList files, ArrayList notes) {
        this.label = label;
        this.files = files;
        this.notes = notes;
    }
}
