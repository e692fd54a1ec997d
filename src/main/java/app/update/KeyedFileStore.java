/*
 * Lays out per-key files under a root directory, grouped by an owner segment taken from the root's
 * "owner" file. getPersonFile checks the key and builds the path, and writeAtomically writes text
 * through a temporary sibling file. No state changes after construction.
 */
package app.update;

import kotlin.text.Regex;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import app.update2.UpdateHelper;

public final class KeyedFileStore {
    public static final Object LOCK = new Object();
    public static final Regex KEY_PATTERN = new Regex("[\\w-]{1,64}");
    public static final Regex OWNER_KEY_PATTERN = new Regex("[\\w-]{22}");
    public final File root;
    public final File ownerFile;

    public KeyedFileStore(File file) {
        this.root = file;
        this.ownerFile = new File(file, "owner");
    }

    // Writes to a sibling ".new" file first, then renames it over the target.
    public static void writeAtomically(File file, String str) throws IOException, IllegalAccessException, InvocationTargetException {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        File file2 = new File(file.getPath() + ".new");
        FileOutputStream fileOutputStream = new FileOutputStream(file2);
        try {
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fileOutputStream.write(bytes);
            // Syncing the file descriptor pushes the bytes to storage before the rename, so the
            // renamed file is not left without its data after a power loss.
            fileOutputStream.getFD().sync();
        } catch (Throwable th) {
            // The first failure is rethrown. In the finally block the stream is still closed, and
            // the failure is passed to closeWithSuppressed.
            try {
                throw th;
            } finally {
                UpdateHelper.closeWithSuppressed(fileOutputStream, th);
            }
        }
        UpdateHelper.closeWithSuppressed(fileOutputStream, null);
        // renameTo returns false rather than throwing, so a failed rename becomes an
        // IllegalStateException. In that case the ".new" file is left in place.
        if (!file2.renameTo(file)) {
            throw new IllegalStateException("not_written");
        }
    }

    public final File getPersonFile(String str) throws IOException, IllegalAccessException, InvocationTargetException {
        // A key that KEY_PATTERN rejects never reaches the path-building step. It ends in an
        // IllegalArgumentException with the message "bad_key".
        if (KEY_PATTERN.matches(str)) {
            File file = this.ownerFile;
            // With no owner file the path is root/people/nobody/<key>. Otherwise the middle
            // segment is the text of the owner file.
            return new File(new File(this.root, "people/".concat(file.exists() ? FilesKt.readText(file, Charsets.UTF_8) : "nobody")), str);
        }
        throw new IllegalArgumentException("bad_key".toString());
    }
}
