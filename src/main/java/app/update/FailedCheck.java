/*
 * Check result for a release check that threw; reason holds the exception's simple class name.
 */
package app.update;

public final class FailedCheck implements CheckOutcome {
    public final String reason;

    public FailedCheck(String str) {
        this.reason = str;
    }
}
