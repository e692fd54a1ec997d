/*
 * Holds shared state for one activity: its task helper, a listener list that can be read while it
 * is being changed, and a ready flag that starts false.
 */
package app.update;

import java.util.concurrent.CopyOnWriteArrayList;

import me.briveno.corvise.MainActivity;

public final class ServiceState {
    public final MainActivity activity;
    public ActivityTask helper;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public boolean ready = false;

    public ServiceState(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
