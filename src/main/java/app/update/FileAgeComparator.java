/*
 * Orders files by last-modified time, oldest first. A file that does not exist reads as time 0, so
 * it sorts ahead of all existing files.
 */
package app.update;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Comparable firstTime = Long.valueOf(((File) first).lastModified());
        Long secondTime = Long.valueOf(((File) second).lastModified());
        if (firstTime == secondTime) {
            return 0;
        }
        return firstTime.compareTo(secondTime);
    }
}
