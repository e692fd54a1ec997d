/*
 * Value type for a release in progress. done is compared by UpdateStateHandler against
 * release.size to spot the final step. equals and hashCode cover both release and done. getRelease
 * goes through UpdateHelper.releaseOf.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import app.update2.UpdateHelper;

public final class LoadingState implements UpdateState {
    public final long done;
    public final UpdateInfo release;

    public LoadingState(UpdateInfo updateInfo, long done) {
        Intrinsics.checkNotNullParameter(updateInfo, "release");
        this.release = updateInfo;
        this.done = done;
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
        if (!(obj instanceof LoadingState)) {
            return false;
        }
        LoadingState loadingState = (LoadingState) obj;
        if (!Intrinsics.areEqual(this.release, loadingState.release)) {
            return false;
        }
        if (this.done != loadingState.done) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int iHashCode = this.release.hashCode() * 31;
        long doneValue = this.done;
        // The long is folded as Long.hashCode does, by XORing its high and low 32 bits. For
        // example, done 5 adds 5 to release.hashCode() * 31.
        return ((int) (doneValue ^ (doneValue >>> 32))) + iHashCode;
    }

    @Override
    public final String toString() {
        return "Loading(release=" + this.release + ", done=" + this.done + ")";
    }
}
