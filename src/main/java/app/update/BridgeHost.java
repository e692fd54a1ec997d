/*
 * Pairs a QuestionReply with its PageHost so that BiometricAuthTask can hand both to its
 * callback as one object.
 */
package app.update;

public final class BridgeHost {
    public final QuestionReply bridge;
    public final PageHost host;

    public BridgeHost(QuestionReply questionReply, PageHost updateHost) {
        this.bridge = questionReply;
        this.host = updateHost;
    }
}
