/*
 * Check result carrying a verified release that may be offered to the user.
 */
package app.update;

public final class OfferedState implements CheckOutcome {
    public final UpdateInfo info;

    public OfferedState(UpdateInfo updateInfo) {
        this.info = updateInfo;
    }
}
