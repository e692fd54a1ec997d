/*
 * Check result for a refused manifest or signature; why names the reason.
 */
package app.update;

public final class RejectedState implements CheckOutcome {
    public final String why;

    public RejectedState(String str) {
        this.why = str;
    }
}
