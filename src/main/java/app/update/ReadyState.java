/*
 * Value type pairing a release with a file. Two instances are equal only if both fields match, and
 * File equality compares pathnames. getRelease goes through UpdateHelper.releaseOf.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import app.update2.UpdateHelper;

public final class ReadyState implements UpdateState {
    public final File file;
    public final UpdateInfo release;

    public ReadyState(UpdateInfo updateInfo, File file) {
        Intrinsics.checkNotNullParameter(updateInfo, "release");
        Intrinsics.checkNotNullParameter(file, "file");
        this.release = updateInfo;
        this.file = file;
    }

    @Override
    public final UpdateInfo getRelease() {
        return UpdateHelper.releaseOf(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadyState)) {
            return false;
        }
        ReadyState readyState = (ReadyState) obj;
        if (!Intrinsics.areEqual(this.release, readyState.release)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.file, readyState.file)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is release.hashCode() * 31 + file.hashCode(), built from the same two fields
        // that equals checks.
        return this.file.hashCode() + (this.release.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Ready(release=" + this.release + ", file=" + this.file + ")";
    }
}
