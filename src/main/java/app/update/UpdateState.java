/*
 * Common type of the update states; each one is asked for its release through getRelease.
 */
package app.update;

public interface UpdateState {
    UpdateInfo getRelease();
}
