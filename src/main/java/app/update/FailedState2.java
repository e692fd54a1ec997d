/*
 * Check result for a release check that threw; reason holds the exception's simple class name.
 */
package app.update;

public final class FailedState2 implements UpdateState2 {
    public final String reason;

    public FailedState2(String str) {
        this.reason = str;
    }
}
