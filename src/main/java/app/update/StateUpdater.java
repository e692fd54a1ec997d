/*
 * Refreshes the LoadingState with a new time, but only while the state is still loading this exact
 * UpdateInfo instance. The check compares references, so an equal but different info object is
 * ignored.
 */
package app.update;

public final class StateUpdater implements Runnable {
    public final UpdateInfo info;
    public final long time;

    public StateUpdater(UpdateInfo updateInfo, long j) {
        this.info = updateInfo;
        this.time = j;
    }

    @Override
    public final void run() {
        UpdateInfo updateInfo = this.info;
        long j = this.time;
        if ((UpdateManager.state instanceof LoadingState) && UpdateManager.state.getRelease() == updateInfo) {
            UpdateState updateState = UpdateManager.state;
            UpdateManager.setState(new LoadingState(updateInfo, j));
        }
    }
}
