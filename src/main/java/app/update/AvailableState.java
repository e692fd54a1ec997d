/*
 * Value type marking that a release is available. getRelease goes through UpdateHelper.releaseOf.
 * equals, hashCode and toString rest on the release alone, so two instances holding equal releases
 * compare equal.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import app.update2.UpdateHelper;

public final class AvailableState implements UpdateState {
    public final UpdateInfo release;

    public AvailableState(UpdateInfo updateInfo) {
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
        if (!(obj instanceof AvailableState)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.release, ((AvailableState) obj).release)) {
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
        return "Available(release=" + this.release + ")";
    }
}
