/*
 * Result of a consent prompt; SignedReplyTask returns its label as the answer.
 */
package app.update;

public enum ConsentOutcome {
    OK("ok"),
    DECLINED("declined"),
    NO_LOCK("no_lock");

    public final String label;

    ConsentOutcome(String str) {
        this.label = str;
    }
}
