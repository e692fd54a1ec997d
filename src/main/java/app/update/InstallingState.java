/*
 * Value type marking that a release is being installed. getRelease goes through
 * UpdateHelper.releaseOf. equals, hashCode and toString rest on the release alone, so two
 * instances holding equal releases compare equal.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import app.update2.UpdateHelper;

public final class InstallingState implements UpdateState {
    public final UpdateInfo release;

    public InstallingState(UpdateInfo updateInfo) {
        Intrinsics.checkNotNullParameter(updateInfo, "release");
        this.release = updateInfo;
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
        if (!(obj instanceof InstallingState)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.release, ((InstallingState) obj).release)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.release.hashCode();
    }

    @Override
    public final String toString() {
        return "Installing(release=" + this.release + ")";
    }
}
